/*
 * Serves as the common base for repository tree nodes: subclasses supply the name, parent,
 * children and the handling of entries. It adds ordering by exact, case-sensitive name and a
 * case-insensitive substring filter. It extends PlatformObject so that Eclipse adapter lookup can
 * reach RepositoryAdapterFactory.
 */
package com.braterio.logfaces.client.model;

import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import org.eclipse.core.runtime.PlatformObject;

public abstract class RepositoryElement extends PlatformObject implements
    Comparable<RepositoryElement> {

	public abstract String getName();

	public abstract RepositoryElement getParent();

	public abstract void addEntry(RepositoryEntryVO entry);

	public abstract void deleteChild(RepositoryElement child);

	public abstract void deleteMe();

	public abstract RepositoryElement[] getEntries();

	protected abstract void fireContextChanged();

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(RepositoryElement another) {
		return getName().compareTo(another.getName());
	}

	/**
	 * Checks if the element name contains the filter string, ignoring case.
	 *
	 * @param filter
	 *            The filter string.
	 * @return boolean
	 */
	public boolean match(String filter) {
		// A null or whitespace-only filter matches every element.
		if (!StringUtils.hasText(filter)) {
			return true;
		}
		// Example: "Svc" matches "com.x.svcImpl" because both sides are lowercased.
		final String f = filter.toLowerCase();
		if (getName().toLowerCase().indexOf(f) != -1) {
			return true;
		}
		return false;
	}
}
