package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import org.eclipse.core.runtime.PlatformObject;

/**
 * An abstract base class the repository elements implement.
 * 
 */
public abstract class RepositoryElement extends PlatformObject implements Comparable
{
    /**
     * Get the name of the repository element.
     * 
     * @return The name.
     */
    public abstract String getName();

    /**
     * Get the parent repository element.
     * 
     * @return The parent repository element.
     */
    public abstract RepositoryElement getParent();

    /**
     * Add an entry to the repository.
     * 
     * @param entry
     *            A repository entry.
     */
    public abstract void addEntry(RepositoryEntryVO entry);

    /**
     * Delete the child element from the repository.
     * 
     * @param child
     *            The child element.
     */
    public abstract void deleteChild(RepositoryElement child);

    /**
     * If appropriate, delete this element instance.
     */
    public abstract void deleteMe();

    /**
     * Get the entries associated with this element.
     * 
     * @return An array of repostiory element entries.
     */
    public abstract RepositoryElement[] getEntries();

    /**
     * Fire the context changed.
     */
    protected abstract void fireContextChanged();

    /**
     * Compare to a given object.
     */
    // @see Comparable#compareTo(java.lang.Object)
    public int compareTo(Object o)
    {
        // Orders elements by name, and both names must be non-null. Any other kind of object sorts
        // after this element.
        if (o instanceof RepositoryElement)
            return this.getName().compareTo(((RepositoryElement) o).getName());

        return -1;
    }
}
