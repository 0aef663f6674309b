package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.RepositoryEntryVO;

/**
 * A model representing a logger in the model case.
 * 
 */
public class RepositoryLoggerModel extends RepositoryElement
{
    // The name of the logger.
    String name = null;

    // The full name of the logger.
    String fullName = null;

    // The name of the domain.
    String domainName = null;

    // The parent element.
    RepositoryElement parent = null;

    // The repository entry used to construct the model element.
    RepositoryEntryVO repositoryEntry = null;

    // The string representation.
    public String toString()
    {
        // Shows the full dotted logger name, which stays null until addEntry is called.
        return fullName;
    }

    /**
     * Constructer.
     * 
     * @param name
     *            The logger name.
     * @param parent
     *            The parent element.
     */
    public RepositoryLoggerModel(String name, RepositoryElement parent)
    {
        // Under a package this is the part after the last '.'. Under a domain it is the whole
        // dotless name.
        this.name = name;
        this.parent = parent;
    }

    /**
     * Fire the context has changed.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#fireContextChanged()
    protected void fireContextChanged()
    {
        parent.fireContextChanged();
    }

    /**
     * Get the name of the logger element.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#getName()
    public String getName()
    {
        return name;
    }

    /**
     * Get the parent of the logger element.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#getParent()
    public RepositoryElement getParent()
    {
        return parent;
    }

    /**
     * Add an entry.
     * 
     * @param entry
     *            The entry VO.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#addEntry(com.braterio.logfaces.server.vo.RepositoryEntryVO)
    public void addEntry(RepositoryEntryVO entry)
    {
        // Each call replaces the stored entry, domain name and full name.
        this.repositoryEntry = entry;
        this.domainName = entry.getDomainName();
        this.fullName = entry.getLoggerName();

        // Always notifies up the chain, so parent must already be set.
        fireContextChanged();
    }

    /**
     * Get the domain name of this logger.
     * 
     * @return The domain name.
     */
    public String getDomainName()
    {
        return domainName;
    }

    /**
     * Get the full name of this logger.
     * 
     * @return The full name.
     */
    public String getFullName()
    {
        return fullName;
    }

    /**
     * Get this model's entries.
     * 
     * @return The entries.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#getEntries()
    public RepositoryElement[] getEntries()
    {
        // Returns null, not an empty array. Loggers have no children.
        return null;
    }

    /**
     * Delete a child element.
     * 
     * @param child
     *            The child element.
     */
    public void deleteChild(RepositoryElement child)
    {
        // No children to remove...
    }

    /**
     * Delete this element.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#deleteMe()
    public void deleteMe()
    {
        // Removes this logger from its parent's map; no change event is fired.
        parent.deleteChild(this);
    }

    /**
     * Get the repository entry.
     * 
     * @return The repository entry vo.
     */
    public RepositoryEntryVO getRepositoryEntry()
    {
        // Null until addEntry has been called.
        return this.repositoryEntry;
    }
}
