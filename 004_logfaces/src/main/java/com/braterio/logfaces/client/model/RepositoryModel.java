package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.ListenerList;

/**
 * Represents a root element in the repository tree.
 * 
 * This is really sort of a singleton at the moment...
 * 
 */
public class RepositoryModel extends RepositoryElement
{
    // The domains.
    private Map domains = new TreeMap();

    // The hosts.
    private Set hosts = new HashSet();

    // The listeners.
    private ListenerList listeners = new ListenerList();

    // The instance.
    private static RepositoryModel instance = null;

    /**
     * Dummy constructor.
     */
    private RepositoryModel()
    {
        // Nothing...
    }

    /**
     * @return Returns the instance.
     */
    public static RepositoryModel getInstance()
    {
        // Created on the first call and returned on every later one.
        if (instance == null)
            instance = new RepositoryModel();

        return instance;
    }

    /**
     * Get the hosts associated with this model.
     * 
     * @return A string array of hosts.
     */
    public String[] getHosts()
    {
        // Host names in no particular order, without duplicates.
        return (String[]) hosts.toArray(new String[hosts.size()]);
    }

    /**
     * Get the domains for this repository model.
     * 
     * @return An array of domains for this model.
     */
    public RepositoryDomainModel[] getDomains()
    {
        // Values come in TreeMap order of domain name.
        if (domains != null)
            return (RepositoryDomainModel[]) domains.values().toArray(
                    new RepositoryDomainModel[domains.size()]);

        return new RepositoryDomainModel[0];
    }

    /**
     * Get the loggers associated with this model.
     * 
     * @return A set of loggers.
     */
    public Set getLoggers()
    {
        // The union of the loggers of all domains, in no particular order.
        HashSet loggers = new HashSet();

        Iterator iter = domains.values().iterator();

        while (iter.hasNext())
        {
            RepositoryDomainModel domainModel = (RepositoryDomainModel) iter.next();
            loggers.addAll(domainModel.getLoggers());
        }

        return loggers;
    }

    /**
     * Get the RepositoryEntryVO data associated with this model.
     * 
     * @return The set of repository entries.
     */
    public Set<RepositoryEntryVO> getRepositoryData()
    {
        // One RepositoryEntryVO per logger, namely the entry that logger keeps.
        HashSet repository = new HashSet();

        Iterator iter = domains.values().iterator();

        while (iter.hasNext())
        {
            RepositoryDomainModel domainModel = (RepositoryDomainModel) iter.next();

            Set loggers = domainModel.getLoggers();

            Iterator iterLogger = loggers.iterator();
            while (iterLogger.hasNext())
            {
                RepositoryLoggerModel loggerModel = (RepositoryLoggerModel) iterLogger.next();
                repository.add(loggerModel.getRepositoryEntry());
            }
        }

        return repository;
    }

    /**
     * Get the name of this root element.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#getName()
    public String getName()
    {
        // The root has no name. The adapter labels it "root" instead.
        return null;
    }

    /**
     * Get the parent of this root element.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#getParent()
    public RepositoryElement getParent()
    {
        // The root is the top of the tree.
        return null;
    }

    /**
     * Add a context listener to this model.
     * 
     * @param listener
     *            The IContextListener.
     */
    public void addContextListener(IContextListener listener)
    {
        // Eclipse's ListenerList does not add the same listener twice.
        listeners.add(listener);
    }

    /**
     * Remove the context listener from this model.
     * 
     * @param listener
     *            The IContextListener.
     */
    public void removeContextListener(IContextListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Fire the context changed method.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#fireContextChanged()
    protected void fireContextChanged()
    {
        // Iterates over a snapshot, so listeners may add or remove listeners while being notified.
        Object[] listenersArr = listeners.getListeners();

        // Call the context changed method for every listener.
        for (int i = 0; i < listenersArr.length; i++)
            ((IContextListener) listenersArr[i]).contextChanged();

    }

    /**
     * Add an entry to the model.
     * 
     * @param entry
     *            A RepositoryEntryVO.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#addEntry(com.braterio.logfaces.server.vo.RepositoryEntryVO)
    public void addEntry(RepositoryEntryVO entry)
    {

        // Size recorded first so an event fires only for a new domain.
        int size = domains.size();
        String domainName = entry.getDomainName();
        // TreeMap with natural ordering needs a non-null domain name.
        RepositoryDomainModel domain = (RepositoryDomainModel) domains.get(domainName);

        // If the domain doesn't exist yet then create one.
        if (domain == null)
            domain = new RepositoryDomainModel(domainName, this);

        // A new domain receives its first entry, and fires its own events, before it is put into
        // the map.
        domain.addEntry(entry);
        domains.put(domainName, domain);

        // A new host alone raises no change event.
        hosts.add(entry.getHostName());

        if (size != domains.size())
            fireContextChanged();
    }

    /**
     * Get the repository element entries.
     * 
     * @return An array of repository elements.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#getEntries()
    public RepositoryElement[] getEntries()
    {
        return (RepositoryDomainModel[]) domains.values().toArray(
                new RepositoryDomainModel[domains.size()]);
    }

    /**
     * Clear this model.
     */
    public void clear()
    {
        // Drops all domains and hosts and fires exactly one change event.
        domains.clear();
        hosts.clear();

        fireContextChanged();
    }

    /**
     * Delete a child element.
     * 
     * @param child
     *            A repository element.
     */
    public void deleteChild(RepositoryElement child)
    {
        // Removes the domain by value; no change event is fired.
        domains.values().remove(child);
    }

    /**
     * Delete me from my parent.
     */
    // @see com.braterio.logfaces.client.model.RepositoryElement#deleteMe()
    public void deleteMe()
    {
        // Empties the tree without notifying listeners, unlike clear.
        domains.clear();
        hosts.clear();
    }
}
