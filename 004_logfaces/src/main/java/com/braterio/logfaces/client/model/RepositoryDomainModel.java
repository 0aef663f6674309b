package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Represents a domain in the model case.
 * 
 */
public class RepositoryDomainModel extends RepositoryElement
{
    // The domain name.
    String name = null;

    // The parent element.
    RepositoryElement parent = null;

    // The packages inside this domain.
    TreeMap packages = new TreeMap();

    // The loggers inside this domain.
    TreeMap loggers = new TreeMap();

    /**
     * Get a string representation.
     * 
     * @return A string.
     */
    public String toString()
    {
        // Returns the short domain name, which may be null if the entry had no domain name.
        return name;
    }

    /**
     * Constructor.
     * 
     * @param name
     *            The domain name.
     * @param parent
     *            The parent element.
     */
    public RepositoryDomainModel(String name, RepositoryElement parent)
    {
        this.name = name;
        this.parent = parent;
    }

    /**
     * Fire the context has changed.
     */
    protected void fireContextChanged()
    {
        // Notifications travel up to the root model, which alone holds listeners, so parent must
        // be non-null.
        parent.fireContextChanged();
    }

    /**
     * Get the name of the domain.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#getName()
    public String getName()
    {
        return name;
    }

    /**
     * Get the parent element.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#getParent()
    public RepositoryElement getParent()
    {
        return parent;
    }

    /**
     * Add an entry to the repository element.
     * 
     * @param entry
     *            A vo entry.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#addEntry(com.braterio.logfaces.server.vo.RepositoryEntryVO)
    public void addEntry(RepositoryEntryVO entry)
    {
        // Try to get the last index of a '.' in the logger name.
        int pos = entry.getLoggerName().lastIndexOf('.');

        // If we didn't find one, then we add a Logger and just return.
        if (pos == -1)
        {
            // A dotless logger name, e.g. "Main", becomes a logger directly under the domain.
            RepositoryLoggerModel logger = (RepositoryLoggerModel) loggers.get(entry.getLoggerName());

            if (logger == null)
            {
                // Records the size before the put so a new logger raises a change event.
                int size = loggers.size();

                logger = new RepositoryLoggerModel(entry.getLoggerName(), this);
                logger.addEntry(entry);
                loggers.put(entry.getLoggerName(), logger);

                if (loggers.size() != size)
                    fireContextChanged();
            }

            // An entry for a logger name already present is dropped; the logger keeps its first
            // entry.
            return;
        }

        // Size taken before the lookup, so an event fires only when a new package is added.
        int size = packages.size();
        // E.g. "a.b.C" gives pos 3 and package "a.b"; the package keeps the short name "C".
        String packageName = entry.getLoggerName().substring(0, pos);
        RepositoryPackageModel pack = (RepositoryPackageModel) packages.get(packageName);

        if (pack == null)
            pack = new RepositoryPackageModel(packageName, this);

        // For a new package, events raised inside addEntry reach listeners before the package is
        // put into the map.
        pack.addEntry(entry);
        // For an existing package this stores the same object again and leaves the size unchanged.
        packages.put(packageName, pack);

        if (packages.size() != size)
            fireContextChanged();
    }

    /**
     * Delete an element added to this domain.
     * 
     * @param child
     *            The child element.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#deleteChild(com.braterio.logfaces.client.model.RepositoryElement)
    public void deleteChild(RepositoryElement child)
    {
        // Try to remove a package or logger from the elements.
        if (child instanceof RepositoryPackageModel)
            packages.values().remove(child);

        // Removal is by value and fires no change event.
        if (child instanceof RepositoryLoggerModel)
            loggers.values().remove(child);
    }

    /**
     * Delete myself in the tree.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#deleteMe()
    public void deleteMe()
    {
        // Empties the children first, then detaches from the parent; no change event is fired.
        packages.clear();
        loggers.clear();
        parent.deleteChild(this);
    }

    /**
     * Get the entries from this model.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#getEntries()
    public RepositoryElement[] getEntries()
    {
        // A TreeSet ordered by compareTo, i.e. by name, with packages and loggers mixed.
        TreeSet elements = new TreeSet();

        // Add the packages and loggers.
        elements.addAll(packages.values());
        elements.addAll(loggers.values());

        return (RepositoryElement[]) elements.toArray(new RepositoryElement[loggers.size()
                + packages.size()]);

    }

    /**
     * Get the loggers associated with this model.
     * 
     * @return A set of loggers.
     */
    public Set getLoggers()
    {
        // Collects loggers from every package plus the dotless loggers held directly by this
        // domain.
        HashSet set = new HashSet();
        Iterator iter = packages.values().iterator();

        // Get all loggers that have been added to the packages.
        while (iter.hasNext())
            set.addAll(((RepositoryPackageModel) iter.next()).getLoggers());

        // Get all loggers from the loggers map.
        set.addAll(loggers.values());

        return set;
    }
}
