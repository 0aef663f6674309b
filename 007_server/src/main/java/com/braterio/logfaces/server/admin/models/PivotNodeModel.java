/*
 * Holds a filter or plugin node's name, argument map, enabled and internal flags and pid for
 * display. It is filled from a LogEventFilter or a PluginDescriptor, and a null source in either
 * constructor leaves the same defaults as the no-argument constructor.
 */
package com.braterio.logfaces.server.admin.models;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.LogEventFilter;
import com.braterio.logfaces.server.plugins.PluginDescriptor;

import java.util.List;
import java.util.Map;

public class PivotNodeModel
{
    private String name = "";
    private Map<String,String> args = Maps.newLinkedHashMap();
    private boolean enabled = false;
    private boolean internal = true;
    private int pid = -1;

    public PivotNodeModel()
    {

    }

    /**
     * Takes all five fields from the filter and keeps the map returned by getArgs as this node's
     * map.
     */
    public PivotNodeModel(LogEventFilter filter)
    {
        name = filter != null ? filter.getName() : "";
        args = filter != null ? filter.getArgs() : Maps.newLinkedHashMap();
        enabled = filter != null ? filter.isEnabled() : false;
        internal = filter != null ? filter.isInternal() : true;
        pid = filter != null ? filter.getPid() : -1;
    }

    /**
     * A descriptor node always starts disabled and internal whatever the descriptor holds; only
     * the name, the pid and the argument names come from it.
     */
    public PivotNodeModel(PluginDescriptor descriptor)
    {
        name = descriptor != null ? descriptor.getName() : "";
        enabled = false;
        internal = true;
        pid = descriptor != null ? descriptor.getPid() : -1;
        this.setArgs(descriptor != null ? descriptor.getArgs() : Lists.<String>newArrayList());
    }

    public String getName()
    {
        return name;
    }

    public Map getArgs()
    {
        return args;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isInternal()
    {
        return internal;
    }

    public void setInternal(boolean internal)
    {
        this.internal = internal;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setArgs(Map args)
    {
        this.args = args;
    }

    /**
     * Rebuilds the map from argument names in list order, each mapped to an empty string:
     * ["host","port","host"] gives {host=, port=}, because a repeated name overwrites its own key.
     * A null list leaves an empty map, and a non-String element throws ClassCastException.
     */
    public void setArgs(List list)
    {
        this.args = Maps.newLinkedHashMap();
        if(list == null)
            return;

        for(Object n : list)
        {
            String name = (String)n;
            this.args.put(name,"");
        }
    }

    public int getPid()
    {
        return pid;
    }

    public void setPid(int pid)
    {
        this.pid = pid;
    }
}
