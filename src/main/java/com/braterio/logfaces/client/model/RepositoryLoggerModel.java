package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.RepositoryEntryVO;

/**
 * BO Representing one logger. 
 */
public class RepositoryLoggerModel extends RepositoryElement {
	/**
	 * name is the constructor argument, and fullName is the entry's logger name. toString returns
	 * null until addEntry is called.
	 */
	String name;
	String fullName;
	String domainName;
	RepositoryElement parent;
	RepositoryEntryVO repositoryEntry;

	public String toString() {
		return fullName;
	}

	/**
	 * Creates new logger model
	 */
	public RepositoryLoggerModel(String name, RepositoryElement parent) {
		this.name = name;
		this.parent = parent;
	}

	protected void fireContextChanged() {
		parent.fireContextChanged();
	}
	
	public String getName() {
		return name;
	}

	public RepositoryElement getParent() {
		return parent;
	}

	/**
	 * A later entry replaces the earlier one. The change is reported through the parent.
	 */
	public void addEntry(RepositoryEntryVO entry) {
		this.repositoryEntry = entry;
		this.domainName = entry.getDomainName();
		this.fullName = entry.getLoggerName();
		fireContextChanged();
	}

	public void deleteChild(RepositoryElement child) {		
		// Entry has no childs (is leaf)
	}

	public void deleteMe() {
		parent.deleteChild(this);
	}
	
	/**
	 * A leaf returns null here, not an empty array.
	 */
	public RepositoryElement[] getEntries() {
		return null;
	}

	/**
	 * Returns domain name of the repository entry
	 */
	public String getDomainName() {
		return domainName;
	}
	
	/**
	 * Package name is name of her parent
	 */
	public String getPackageName() {
		// For a logger held directly by a domain, this returns the domain's name.
		if (parent != null) {
			return parent.getName();
		} else {
			return "";
		}
	}
	
	public String getFullName() {
		return fullName;
	}
	
	/**
	 * Returns RepositoryEntryVO representing this model
	 */
	public RepositoryEntryVO getRepositoryEntry() {
		return repositoryEntry;
	}


}
