package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * A model representing a package repository element.
 * 
 */
public class RepositoryPackageModel extends RepositoryElement
{
    // The name of the package.
    String name = null;

    // The parent repository element.
    RepositoryElement parent = null;

    // The loggers in this package.
    TreeMap loggers = new TreeMap();

    // The string representation.
    public String toString()
    {
        return name;
    }

    /**
     * Constructor.
     * 
     * @param name
     *            The name of the package.
     * @param parent
     *            The parent reporsitory element.
     */
    public RepositoryPackageModel(String name, RepositoryElement parent)
    {
        this.name = name;
        this.parent = parent;
    }

    /**
     * Fire the context changed.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#fireContextChanged()
    protected void fireContextChanged()
    {
        parent.fireContextChanged();
    }

    /**
     * Get the name of this element.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#getName()
    public String getName()
    {
        return name;
    }

    /**
     * Get the parent repository element.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#getParent()
    public RepositoryElement getParent()
    {
        return parent;
    }

    /**
     * Add a repository entry to this repository element.
     * 
     * @param entry
     *            A repository enty vo.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#addEntry(com.braterio.logfaces.server.vo.RepositoryEntryVO)
    public void addEntry(RepositoryEntryVO entry)
    {
        // Size recorded before the lookup so only a new logger raises an event here.
        int size = loggers.size();
        // E.g. "a.b.C" gives pos 3 and logger name "C". A dotless name is kept whole.
        int pos = entry.getLoggerName().lastIndexOf('.');

        String loggerName = entry.getLoggerName();

        if (pos != -1)
            loggerName = entry.getLoggerName().substring(pos + 1);

        RepositoryLoggerModel log = (RepositoryLoggerModel) loggers.get(loggerName);

        // An existing logger keeps its first entry; later entries with the same name are not
        // passed to it.
        if (log == null)
        {
            log = new RepositoryLoggerModel(loggerName, this);
            // Runs before the put below, so events from it reach listeners before the logger is in
            // the map.
            log.addEntry(entry);
        }

        loggers.put(loggerName, log);

        // A new logger notifies listeners twice: once from its own addEntry and once here.
        if (size != loggers.size())
            fireContextChanged();
    }

    /**
     * Get the entries represent by this repository element.
     * 
     * @return The entries.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#getEntries()
    public RepositoryElement[] getEntries()
    {
        return (RepositoryLoggerModel[]) loggers.values().toArray(
                new RepositoryLoggerModel[loggers.size()]);
    }

    /**
     * Get the domain name associated with this element.
     * 
     * @return The domain name.
     */
    public String getDomainName()
    {
        // The domain name is the parent's name, not stored separately.
        return parent.getName();
    }

    /**
     * Get the logger names associated with this repository element.
     * 
     * @return A string array of full logger names.
     */
    public String[] getLoggerNames()
    {
        // Full dotted names, deduplicated and in no particular order.
        HashSet names = new HashSet();
        Iterator iter = loggers.values().iterator();

        while (iter.hasNext())
        {
            RepositoryLoggerModel loggerElement = (RepositoryLoggerModel) iter.next();
            names.add(loggerElement.getFullName());
        }

        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * Get the loggers associated with this model.
     * 
     * @return A set of loggers.
     */
    public Set getLoggers()
    {
        // A new set, so changes by the caller do not touch the map.
        return new HashSet(loggers.values());
    }

    /**
     * Delete a child element.
     * 
     * @param child
     *            A child repository element.
     */
    public void deleteChild(RepositoryElement child)
    {
        // Removes the logger by value; no change event is fired.
        loggers.values().remove(child);
    }

    /**
     * Delete this element.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#deleteMe()
    public void deleteMe()
    {
        // Empties the loggers, then detaches from the domain; no change event is fired.
        loggers.clear();
        parent.deleteChild(this);
    }
}
