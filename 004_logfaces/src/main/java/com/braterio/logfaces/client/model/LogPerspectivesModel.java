package com.braterio.logfaces.client.model;

import java.util.TreeMap;

import org.eclipse.core.runtime.ListenerList;

/**
 * Singleton root for perspectives, keyed and sorted by name.
 */
public class LogPerspectivesModel extends ContextElement
{
    private TreeMap perpectives = new TreeMap();
    private ListenerList listeners = new ListenerList();

    private static LogPerspectivesModel instance = null;

    private LogPerspectivesModel()
    {
    }

    /**
     * @return instance of this model
     */
    public static LogPerspectivesModel getInstance()
    {
        // Created on the first call.
        if (instance == null)
        {
            instance = new LogPerspectivesModel();
        }
        return instance;
    }

    public String getName()
    {
        return "root";
    }

    public ContextElement getParent()
    {
        return null;
    }

    /**
     * Get perspectives entries
     * 
     * @return perspectives entries
     */
    public ContextElement[] getEntries()
    {
        if (this.perpectives != null)
        {
            return (ContextElement[])perpectives.values().toArray(new ContextElement[perpectives.size()]);
        }
        return new ContextElement[0];
    }

    /**
     * Add perspective
     * 
     * @param perspective
     */
    public void addPerspective(PerspectiveVO perspective)
    {
        // A perspective with the same name replaces the existing one. Listeners are notified every
        // time.
        this.perpectives.put(perspective.getName(), perspective);
        this.fireContextChanged();
    }

    /**
     * Get perspective
     * 
     * @param name - name
     * 
     * @return perspective
     */
    public PerspectiveVO getPerspective(String name)
    {
        return (PerspectiveVO)this.perpectives.get(name);
    }

    /**
     * Remove perspective
     * 
     * @param name
     */
    public void removePerspective(String name)
    {
        // Listeners are notified even when no perspective had that name.
        this.perpectives.remove(name);
        this.fireContextChanged();
    }

    /**
     * Removes all perspectives
     */
    public void removeAll()
    {
        this.perpectives.clear();
        this.fireContextChanged();
    }

    /**
     * Check if perspective with that name already exists
     * 
     * @param name
     * 
     * @return true if such perspective exists
     */
    public boolean hasPerspective(String name)
    {
        if (this.perpectives.get(name) != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Add change listener
     * 
     * @param listener
     */
    public void addContextListener(IContextListener listener)
    {
        this.listeners.add(listener);
    }

    /**
     * Remove change listener
     * 
     * @param listener
     */
    public void removeContextListener(IContextListener listener)
    {
        this.listeners.remove(listener);
    }

    /**
     * Fire change event
     */
    protected void fireContextChanged()
    {
        // getListeners returns an array, so a listener may add or remove listeners during
        // notification. Listeners run on the caller's thread.
        Object[] listeners = this.listeners.getListeners();
        for (int i = 0; i < listeners.length; i++)
        {
            IContextListener listener = (IContextListener)listeners[i];
            listener.contextChanged();
        }
    }

}
