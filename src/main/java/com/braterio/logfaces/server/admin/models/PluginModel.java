/*
 * Carries one plugin's id, name, argument list and in-use flag, all set at construction. Only the
 * used flag can change later.
 */
package com.braterio.logfaces.server.admin.models;

import com.google.common.collect.Lists;

import java.util.List;

public class PluginModel
{
    private int id;
    private String name = "";
    private boolean used;
    private List args;

    public PluginModel(int id, String name)
    {
        // Starts with an empty argument list and marked as unused.
        this(id, name, Lists.newArrayList(), false);
    }

    public PluginModel(int id, String name, List args, boolean used)
    {
        this.id = id;
        this.name = name;
        this.args = args;
        this.used = used;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public List getArgs()
    {
        return args;
    }

    public boolean isUsed()
    {
        return used;
    }

    public void setUsed(boolean used)
    {
        this.used = used;
    }
}
