/*
 * Turns a ServerChannel into one row of receiver display text. The constructor reads the id,
 * running state, server kind, protocol, binding and HTML-escaped description once from the channel
 * and its ComponentConfig. The setters only overwrite those values afterwards.
 */
package com.braterio.logfaces.server.admin.models;

import com.braterio.logfaces.server.conf.ComponentConfig;
import com.braterio.logfaces.server.core.ServerChannel;
import com.braterio.logfaces.server.core.TransportType;

import org.apache.commons.lang3.StringEscapeUtils;

public class ReceiverModel implements Comparable
{
    private Object id = "";
    private boolean active;
    private String type = "";
    private String protocol = "-";
    private String binding = "";
    private String description = "";

    public ReceiverModel(ServerChannel channel)
    {
        ComponentConfig config = channel.getConfig();

        id = channel.getHandle();
        active = channel.isRunning();
        type = channel.getServer().name();
        protocol = channel.getType().name();

        // Escaped once here, so getDescription and toString both return the escaped text.
        setDescription(StringEscapeUtils.escapeHtml4(config.getString("description")));

        // A server kind with no case below keeps an empty binding and the transport name set above
        // as its protocol.
        switch(channel.getServer())
        {
            case dropzone:
                setBinding(config.getString("location"));
                setProtocol(channel.getType().name());
                break;

            // A servlet receiver shows its URL path and the http transport with its format, which
            // defaults to json: path "app" gives "/receivers/app" and "http (json)".
            case servlet:
                setBinding(String.format("/receivers/%s", config.getString("path")));
                setProtocol(String.format("%s (%s)", TransportType.http.name(), config.getString("format", "json")));
                break;

            // The wildcard host "any-address" is shown as localhost, so that host with port 4560
            // gives "localhost:4560"; the format in the protocol label defaults to xml.
            case log4j:
            {
                String host = config.getString("host");
                setProtocol(String.format("%s (%s)", channel.getType().name(), config.getString("format", "xml")));
                setBinding(String.format("%s:%d", "any-address".equals(host) ? "localhost" : host, config.getInt("port")));
                break;
            }

            case syslog:
            {
                String host = config.getString("host");
                setBinding(String.format("%s:%d", "any-address".equals(host) ? "localhost" : host, config.getInt("port")));
                setProtocol(channel.getType().name());
                break;
            }
        }
    }

    /**
     * Every pair of receivers compares as equal, so a stable sort such as Collections.sort leaves
     * them in their given order.
     */
    public int compareTo(ReceiverModel o)
    {
        return 0;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public String getBinding()
    {
        return binding;
    }

    public void setBinding(String binding)
    {
        this.binding = binding;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Object getId()
    {
        return id;
    }

    public void setId(Object id)
    {
        this.id = id;
    }

    @Override
    public String toString()
    {
        return description;
    }

    /**
     * Casts before delegating, so comparing with anything that is not a ReceiverModel throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o)
    {
        return compareTo((ReceiverModel)o);
    }
}
