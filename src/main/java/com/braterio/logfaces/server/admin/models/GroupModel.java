package com.braterio.logfaces.server.admin.models;

/**
 * A user group mapped to criteria, as the security tab lists it: its name, its index (the id the
 * group page and the JSON API take), and a note with its icon telling what the group may see.
 */
public class GroupModel
{
    private String name;
    private int id;
    private String note = "";
    private String icon = "";

    public GroupModel(String name, int id)
    {
        this.name = name;
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public int getId()
    {
        return id;
    }

    public String getNote()
    {
        return note;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setNote(String note, String icon)
    {
        this.note = note;
        this.icon = icon;
    }
}
