/*
 * Wraps a counter value object and its perspective settings as a node in a context tree whose
 * parent is always the CountersModel singleton. The constructor gives the counter an id from
 * PersistentCounter and the name from the settings, and links the settings to the same parent.
 * Change notifications and renames are forwarded so the counter and the settings stay in step.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.client.prefs.PersistentCounter;
import com.braterio.logfaces.server.vo.CounterVO;

public class CounterModel extends ContextElement
{
    private ContextElement parent;
    private CounterVO counter;
    private PerspectiveVO settings;

    public CounterModel(PerspectiveVO settings)
    {
        counter = new CounterVO(PersistentCounter.getInstance().getRandomInt());
        counter.setName(settings.getName());
        parent = CountersModel.getInstance();
        this.settings = settings;
        this.settings.setParent(parent);
    }

    @Override
    protected void fireContextChanged()
    {
        // Change events are not handled here; they bubble up to the shared parent.
        parent.fireContextChanged();
    }

    @Override
    public String getName()
    {
        return counter.getName();
    }

    public int getID()
    {
        return counter.getId();
    }

    public int getValue()
    {
        return counter.getValue();
    }

    @Override
    public ContextElement getParent()
    {
        return parent;
    }

    public CounterVO getCounter()
    {
        return counter;
    }

    public PerspectiveVO getSettings()
    {
        return settings;
    }

    public void setSettings(PerspectiveVO settings)
    {
        this.settings = settings;
    }

    public void setName(String name)
    {
        counter.setName(name);
        settings.setName(name);
    }
}
