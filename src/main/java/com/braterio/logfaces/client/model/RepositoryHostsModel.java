/*
 * Holds the host nodes under a parent element, adding them from plain names or from repository
 * entries. Names are trimmed, blank ones are skipped, and a change event goes to the parent only
 * when the TreeSet reports an actual addition. deleteChild and deleteMe do nothing, and the name
 * is always "".
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class RepositoryHostsModel extends RepositoryElement {

	/**
	 * Order and duplicate detection follow RepositoryHostModel's ordering.
	 */
	private Set<RepositoryHostModel> hosts = new TreeSet<RepositoryHostModel>();
	private RepositoryElement parent;

	public RepositoryHostsModel(RepositoryElement model) {
		this.parent = model;
	}

	@Override
	public void deleteChild(RepositoryElement child) {
	}

	@Override
	public void deleteMe() {
	}

	@Override
	protected void fireContextChanged() {
		parent.fireContextChanged();
	}

	@Override
	public RepositoryElement[] getEntries() {
		return hosts.toArray(new RepositoryElement[hosts.size()]);
	}

	@Override
	public String getName() {
		return ""; //$NON-NLS-1$
	}

	@Override
	public RepositoryElement getParent() {
		return parent;
	}

	public Collection<String> getHostNames() {
		// Returns the host names sorted and without duplicates.
		Set<String> ret = new TreeSet<String>();
		for (RepositoryHostModel host : hosts) {
			ret.add(host.getName());
		}
		return ret;
	}

	public void clear() {
		hosts.clear();
	}

	public void addHost(String host) {
		// " web01 " is stored as "web01", while a name of only spaces is ignored.
		host = host.trim();
		if (host.length() == 0 ) {
			return;
		}
		// A host the set already holds fires no event.
		if (hosts.add(new RepositoryHostModel(this, host))) {
			fireContextChanged();
		}

	}

	@Override
	public void addEntry(final RepositoryEntryVO entry) {
		if (entry == null) {
			return;
		}
		// Applies the same trim, blank and duplicate rules as addHost, using the entry's host
		// name.
		String host = entry.getHostName().trim();
		if (host.length() == 0) {
			return;
		}

		if (hosts.add(new RepositoryHostModel(this, host))) {
			fireContextChanged();
		}

	}
}
