/*
 * A host leaf that keeps only its name and passes adding entries, deleting itself and change
 * events up to its parent hosts model.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.RepositoryEntryVO;

/**
 * One host node under the hosts model; a leaf named by the host.
 */
public class RepositoryHostModel extends RepositoryElement {

	private RepositoryHostsModel parent;
	private String name;

	public RepositoryHostModel(RepositoryHostsModel parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public RepositoryElement getParent() {
		return parent;
	}

	@Override
	public void addEntry(RepositoryEntryVO entry) {
		// Entries are recorded by the parent, not by this node.
		parent.addEntry(entry);
	}

	@Override
	public void deleteChild(RepositoryElement child) {
	}

	@Override
	public void deleteMe() {
		parent.deleteChild(this);
	}

	@Override
	public RepositoryElement[] getEntries() {
		// Returns null, not an empty array; the tree gets a host's empty children from its adapter
		// instead.
		return null;
	}

	@Override
	protected void fireContextChanged() {
		parent.fireContextChanged();
	}

	@Override
	public String toString() {
		return name;
	}
}
