/*
 * Supplies Eclipse workbench adapters so that the plugin's model objects can be shown in tree
 * viewers. getAdapter picks one of nine anonymous IWorkbenchAdapter instances by the runtime class
 * of the object. Each adapter casts its argument to that class and reads the parent, name and
 * children from it. Container models (perspectives, queries, counters, components) take their
 * children from their entries. Perspective, query, counter and package leaves return an empty
 * array. The adapters hold no per-object state, so a single instance serves every object of its
 * type.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.client.utils.Utils;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ContextAdapterFactory implements IAdapterFactory {
	/**
	 * Root of the perspectives tree: it has no parent and a fixed label, and its children are the
	 * entries of the LogPerspectivesModel passed in. Any other argument fails the cast with a
	 * ClassCastException.
	 */
	private IWorkbenchAdapter perspectivesAdapter = new IWorkbenchAdapter() {
		public Object getParent(Object o) {
			return null;
		}

		public String getLabel(Object o) {
			return "root-p";
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/domain.gif");
		}

		public Object[] getChildren(Object o) {
			LogPerspectivesModel model = (LogPerspectivesModel) o;
			return model.getEntries();
		}
	};

	/**
	 * Adapter for a single perspective, a leaf that reports its own parent and name.
	 */
	private IWorkbenchAdapter perspAdapter = new IWorkbenchAdapter() {
		public Object getParent(Object o) {
			PerspectiveVO model = (PerspectiveVO) o;
			return model.getParent();
		}

		public String getLabel(Object o) {
			PerspectiveVO model = (PerspectiveVO) o;
			return model.getName();
		}

		public ImageDescriptor getImageDescriptor(Object o) {
			final PerspectiveVO model = (PerspectiveVO) o;
			// Perspectives whose criteria Utils.isParametrized reports as parametrized get the red
			// filter icon; all others get the plain one.
			boolean parametrized = Utils.isParametrized(model.getCriteria());
			String image = parametrized ? "icons/filter-red.gif" : "icons/filter.gif";
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", image);
		}

		public Object[] getChildren(Object o) {
			return new Object[0];
		}
	};

	/**
	 * Root of the query tree, laid out like the perspectives root but listing QueryModel entries.
	 */
	private IWorkbenchAdapter queryModelAdapter = new IWorkbenchAdapter() {
		public Object getParent(Object o) {
			return null;
		}

		public String getLabel(Object o) {
			return "root-p";
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/domain.gif");
		}

		public Object[] getChildren(Object o) {
			QueryModel model = (QueryModel) o;
			return model.getEntries();
		}
	};

	private IWorkbenchAdapter queryAdapter = new IWorkbenchAdapter() {
		public Object getParent(Object o) {
			QueryVO model = (QueryVO) o;
			return model.getParent();
		}

		public String getLabel(Object o) {
			QueryVO model = (QueryVO) o;
			return model.getName();
		}

		public ImageDescriptor getImageDescriptor(Object o) {
			final QueryVO model = (QueryVO) o;
			// A pinned query shows the flag icon even when its criteria are parametrized, because
			// the pin check comes first. Only unpinned queries are tested for parameters.
			if (model.isPin()) {
				return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/flag.png");
			} else if (Utils.isParametrized(model.getCriteria())) {
				return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/query-red.gif");
			} else {
				return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/query.gif");
			}
		}

		public Object[] getChildren(Object o) {
			return new Object[0];
		}
	};

	/**
	 * Root of the counters tree; it differs from the other roots only in its empty label and in
	 * listing CountersModel entries.
	 */
	private IWorkbenchAdapter dashboardAdapter = new IWorkbenchAdapter() {
		public Object getParent(Object o) {
			return null;
		}

		public String getLabel(Object o) {
			return "";
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/domain.gif");
		}

		public Object[] getChildren(Object o) {
			CountersModel model = (CountersModel) o;
			return model.getEntries();
		}
	};

	private IWorkbenchAdapter counterAdapter = new IWorkbenchAdapter() {
		public Object getParent(Object o) {
			CounterModel model = (CounterModel) o;
			return model.getParent();
		}

		public String getLabel(Object o) {
			CounterModel model = (CounterModel) o;
			return model.getName();
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/counter.gif");
		}

		public Object[] getChildren(Object o) {
			return new Object[0];
		}
	};

	/**
	 * Unlike the other roots, the components container reports a parent of its own and lists its
	 * components as children.
	 */
	private IWorkbenchAdapter componentsAdapter = new IWorkbenchAdapter() {
		public Object getParent(Object o) {
			ComponentsModel model = (ComponentsModel) o;
			return model.getParent();
		}

		public String getLabel(Object o) {
			ComponentsModel model = (ComponentsModel) o;
			return model.getName();
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/domain.gif");
		}

		public Object[] getChildren(Object o) {
			ComponentsModel m = (ComponentsModel) o;
			return m.getComponents();
		}
	};

	/**
	 * A component sits at the middle level: it has a parent above it and its packages as children.
	 */
	private IWorkbenchAdapter componentAdapter = new IWorkbenchAdapter() {
		public Object getParent(Object o) {
			ComponentModel model = (ComponentModel) o;
			return model.getParent();
		}

		public String getLabel(Object o) {
			ComponentModel model = (ComponentModel) o;
			return model.getName();
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/component.gif");
		}

		public Object[] getChildren(Object o) {
			ComponentModel m = (ComponentModel) o;
			return m.getPackages();
		}
	};

	private IWorkbenchAdapter componentPackageAdapter = new IWorkbenchAdapter() {
		public Object getParent(Object o) {
			ComponentPackageModel model = (ComponentPackageModel) o;
			return model.getParent();
		}

		public String getLabel(Object o) {
			ComponentPackageModel model = (ComponentPackageModel) o;
			return model.getName();
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "/icons/package_obj.gif");
		}

		public Object[] getChildren(Object o) {
			return new Object[0];
		}
	};

	/**
	 * Each check requires adapterType to be IWorkbenchAdapter and tests the object's class in
	 * order, returning the first matching adapter. An object that matches two checks gets the
	 * earlier one. Any other adapter type or object class yields null, which Eclipse treats as no
	 * adapter available.
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof LogPerspectivesModel) {
			return perspectivesAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof PerspectiveVO) {
			return perspAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof QueryModel) {
			return queryModelAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof QueryVO) {
			return queryAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof CountersModel) {
			return dashboardAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof CounterModel) {
			return counterAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof ComponentsModel) {
			return componentsAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof ComponentModel) {
			return componentAdapter;
		}
		if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof ComponentPackageModel) {
			return componentPackageAdapter;
		}
		return null;
	}

	/**
	 * Declares IWorkbenchAdapter as the only type this factory produces, matching the checks in
	 * getAdapter.
	 */
	@SuppressWarnings("unchecked")
	public Class[] getAdapterList() {
		return new Class[] {IWorkbenchAdapter.class};
	}
}
