package com.braterio.logfaces.client.model;

import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.ListenerList;

/**
 * Model of the queries, keyed by query name. This class is a singleton.
 */
public class QueryModel extends ContextElement {
    private ListenerList listeners;

    private static QueryModel instance;
    /**
     * Raw map of query name to QueryVO. Keys sort in case-sensitive String order, which fixes the
     * order of getEntries and getQueryIndex.
     */
    private TreeMap queries = new TreeMap();

    /**
     * Private singleton constructor
     */
    private QueryModel() {
        listeners = new ListenerList();
    }

    /**
     * Get an instance
     * 
     * @return a QueryModel
     */
    public static QueryModel getInstance() {
        // Created on the first call, and every later call returns the same instance.
        if (instance == null) {
            instance = new QueryModel();
        }
        return instance;
    }

    /**
     * Will return the string 'root'
     * 
     * @see com.braterio.logfaces.client.model.ContextElement#getName()
     */
    public String getName() {
        return "root";
    }

    /**
     * Will return null
     */
    public ContextElement getParent() {
        return null;
    }

    /**
     * @return the registered queries, ordered by name
     */
    public ContextElement[] getEntries() {
        if (queries != null) {
            return (ContextElement[]) queries.values().toArray(new ContextElement[queries.size()]);
        }
        return new ContextElement[0];
    }

    /**
     * Add a query to be displayed. The addition will trigger the contextChanged
     * system.
     * 
     * @param query
     *            to add
     * @see com.braterio.logfaces.client.model.QueryModel#fireContextChanged()
     */
    public void addQuery(QueryVO query) {
        // A query with an existing name replaces the earlier one.
        queries.put(query.getName(), query);
        fireContextChanged();
    }

    /**
     * @param name
     * @return the query registered with this given name
     */
    public QueryVO getQuery(String name) {
        return (QueryVO) queries.get(name);
    }

    /**
     * @param query
     * @return the index of the query matching the provided query
     */
    public int getQueryIndex(QueryVO query) {
         // Returns the position, in sorted name order as in getEntries, of the first name equal to
         // the query's name ignoring case, or -1 when none matches.
         int index = 0;
         for (String name : (Set<String>) queries.keySet()) {
             if (name.equalsIgnoreCase(query.getName())) {
                 return index;
             }
             index++;
         }
         return -1;
    }

    /**
     * Remove a query. This action will trigger the contextChanged system.
     * 
     * @param name
     *            of the query to remove
     * @return the QueryVO that was removed
     * @see com.braterio.logfaces.client.model.QueryModel#fireContextChanged()
     */
    public QueryVO removeQuery(String name) {
        // Listeners are notified even when no query had that name, and the result is then null.
        QueryVO q = (QueryVO) queries.remove(name);
        fireContextChanged();
        return q;
    }

    /**
     * Removes all queries. This action will trigger the contextChanged system.
     */
    public void removeAll() {
        queries.clear();
        fireContextChanged();
    }

    /**
     * Add a listener
     * 
     * @param listener
     */
    public void addContextListener(IContextListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a listener
     * 
     * @param listener
     */
    public void removeContextListener(IContextListener listener) {
        listeners.remove(listener);
    }

    /*
     * (non-Javadoc)
     * @see com.braterio.logfaces.client.model.ContextElement#fireContextChanged()
     */
    protected void fireContextChanged() {
        // getListeners returns an array copy, so a listener may add or remove listeners while
        // being notified.
        Object[] ls = listeners.getListeners();
        for (int i = 0; i < ls.length; i++) {
            ((IContextListener) ls[i]).contextChanged();
        }
    }
}
