/*
 * Supplies Eclipse workbench adapters, meaning label, icon, parent and children, for the nodes of
 * the repository tree: the root model, domains, packages, loggers, the hosts container and single
 * hosts. getAdapter returns one of six adapter instances held by the factory, chosen by the node's
 * class. The root, domain and hosts adapters filter their children by a case-insensitive substring
 * taken from the preferences "REPO_DOMAIN_FILTER", "REPO_PACKAGE_FILTER" and "HOST_FILTER". The
 * filter is read on every getChildren call, so a changed preference applies the next time the tree
 * asks for children. Loggers and hosts are leaves.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.client.Application;
import org.springframework.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class RepositoryAdapterFactory implements IAdapterFactory {
	/**
	 * The root node has no parent and the fixed label "root".
	 */
	private IWorkbenchAdapter rootAdapter = new IWorkbenchAdapter() {

		public Object getParent(Object o) {
			return null;
		}

		public String getLabel(Object o) {
			return "root";
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return AbstractUIPlugin.imageDescriptorFromPlugin(
			    "com.braterio.logfaces.client.plugin", "icons/domain.gif");
		}

		public Object[] getChildren(Object o) {
			// The default "" means no filtering.
			final String filter = Application.getPrefs().get("REPO_DOMAIN_FILTER",
			    "");
			if (!StringUtils.hasText(filter)) {
				// With a blank filter, every entry the model reports is shown.
				return ((RepositoryModel) o).getEntries();
			}
			final List<RepositoryElement> list = new ArrayList<RepositoryElement>();
			// With a filter, only matching domains are returned: filter "Pay" keeps a domain named
			// "payments".
			for (final RepositoryDomainModel domain : ((RepositoryModel) o)
			    .getDomains()) {
				if (domain.match(filter)) {
					list.add(domain);
				}
			}
			return list
			    .toArray(new RepositoryDomainModel[list.size()]);
		}
	};

	private IWorkbenchAdapter domainAdapter = new IWorkbenchAdapter() {

		public Object getParent(Object o) {
			return ((RepositoryDomainModel) o).getParent();
		}

		public String getLabel(Object o) {
			return ((RepositoryDomainModel) o).getName();
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return AbstractUIPlugin.imageDescriptorFromPlugin(
			    "com.braterio.logfaces.client.plugin", "icons/domain.gif");
		}

		public Object[] getChildren(Object o) {
			// The package filter is applied here, one level down, to a domain's children.
			final String filter = Application.getPrefs().get("REPO_PACKAGE_FILTER",
			    "");
			if (!StringUtils.hasText(filter)) {
				return ((RepositoryDomainModel) o).getEntries();
			}
			final List<RepositoryElement> list = new ArrayList<RepositoryElement>();
			// Only packages are tested, so loggers held directly by the domain (dotless names) are
			// dropped whenever a package filter is set.
			for (final RepositoryPackageModel pack : ((RepositoryDomainModel) o)
			    .getPackages()) {
				if (pack.match(filter)) {
					list.add(pack);
				}
			}
			return list
			    .toArray(new RepositoryPackageModel[list.size()]);
		}
	};

	private IWorkbenchAdapter packageAdapter = new IWorkbenchAdapter() {

		public Object getParent(Object o) {
			return ((RepositoryPackageModel) o).getParent();
		}

		public String getLabel(Object o) {
			return ((RepositoryPackageModel) o).getName();
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return AbstractUIPlugin.imageDescriptorFromPlugin(
			    "com.braterio.logfaces.client.plugin", "/icons/package_obj.gif");
		}

		public Object[] getChildren(Object o) {
			// Package children are never filtered.
			return ((RepositoryPackageModel) o).getEntries();
		}
	};

	private IWorkbenchAdapter loggerAdapter = new IWorkbenchAdapter() {

		public Object getParent(Object o) {
			return ((RepositoryLoggerModel) o).getParent();
		}

		public String getLabel(Object o) {
			return ((RepositoryLoggerModel) o).getName();
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return AbstractUIPlugin.imageDescriptorFromPlugin(
			    "com.braterio.logfaces.client.plugin", "icons/class.gif");
		}

		public Object[] getChildren(Object o) {
			// Loggers are leaves.
			return new Object[0];
		}
	};

	private IWorkbenchAdapter hostsAdapter = new IWorkbenchAdapter() {

		public Object getParent(Object o) {
			return ((RepositoryHostsModel)o).getParent();
		}

		public String getLabel(Object o) {
			// The hosts container shows an empty label and no image.
			return "";
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return null;
		}

		public Object[] getChildren(Object o) {
			RepositoryHostsModel model = (RepositoryHostsModel)o;
			final String filter = Application.getPrefs().get("HOST_FILTER", "");
			if (!StringUtils.hasText(filter)) {
				return model.getEntries();
			}			
			final List<RepositoryElement> list = new ArrayList<RepositoryElement>();
			// Each host is kept when its name contains the filter, ignoring case. The result
			// follows the container's set order.
			for (RepositoryElement host : model.getEntries()) {
				if (host.match(filter)) {
					list.add(host);
				}
			}
			return list.toArray(new RepositoryElement[list.size()]);
		}
	};

	private IWorkbenchAdapter hostAdapter = new IWorkbenchAdapter() {

		public Object getParent(Object o) {
			return ((RepositoryHostModel)o).getParent();
		}

		public String getLabel(Object o) {
			return ((RepositoryHostModel)o).getName();
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return AbstractUIPlugin.imageDescriptorFromPlugin(
			    "com.braterio.logfaces.client.plugin", "icons/host.gif");
		}

		public Object[] getChildren(Object o) {
			return new Object[0];
		}
	};

	/**
	 * The type test is by identity and the checks run in order, so the first class that matches
	 * decides. Any other type or object gives null, meaning no adapter.
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {

		if (adapterType == IWorkbenchAdapter.class
		    && adaptableObject instanceof RepositoryModel) {
			return rootAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class
		    && adaptableObject instanceof RepositoryDomainModel) {
			return domainAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class
		    && adaptableObject instanceof RepositoryPackageModel) {
			return packageAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class
		    && adaptableObject instanceof RepositoryLoggerModel) {
			return loggerAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class
		    && adaptableObject instanceof RepositoryHostsModel) {
			return hostsAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class
		    && adaptableObject instanceof RepositoryHostModel) {
			return hostAdapter;
		}
		return null;
	}

	public Class[] getAdapterList() {
		// IWorkbenchAdapter is the only adapter type this factory offers.
		return new Class[] { IWorkbenchAdapter.class };
	}
}
