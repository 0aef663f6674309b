/*
 * Builds one Receivers table row from a Receiver, turning its type, protocol and configuration
 * into display strings. The constructor fills every field once, and its switch on receiver type
 * decides how the binding address and protocol label are written. compareTo treats all rows as
 * equal.
 */
package com.braterio.logfaces.server.admin.models;

import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.Receiver;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Represents a table row for Receivers tab
 */
public class ReceiverModel implements Comparable<ReceiverModel> {

    private Object id;
    private boolean active;
    private String type;
    private String protocol;
    private String binding;
    private String description;

    public ReceiverModel(Receiver r) {
        XmlProperties config = r.getConfig();
        // Fields get placeholders first; id, type and protocol are then overwritten from the
        // receiver, so the "-" protocol is replaced at once.
        id = "";
        type = "";
        protocol = "-";
        binding = "";
        description = "";
        id = r.getId();
        active = r.isActive();
        type = r.getType().name();
        protocol = r.getProtocol().name();
        // The description is HTML-escaped here, so toString also returns escaped text.
        setDescription(StringEscapeUtils.escapeHtml4(config.getString("description")));
        switch (r.getType()) {
            case dropzone:
                // Drop zones show their configured location as the binding.
                setBinding(config.getString("location"));
                setProtocol(r.getProtocol().name());
                break;
            case servlet:
                // Servlet receivers always show http, and the format defaults to json. For
                // example, path "app" reads "/receivers/app" with "http (json)".
                setBinding(String.format("/receivers/%s", config.getString("path")));
                setProtocol(String.format("%s (%s)", Protocol.http.name(), config.getString("format", "json")));
                break;
            case log4j:
                String host = config.getString("host");
                setProtocol(String.format("%s (%s)", r.getProtocol().name(), config.getString("format", "xml")));
                // The any-address host is shown as localhost, e.g. any-address with port 514 gives
                // "localhost:514".
                setBinding(String.format("%s:%d",
                        "any-address".equals(host) ? "localhost" : host,
                        config.getInt("port")));
                break;
            case syslog:
                // Reuses the host variable declared in the log4j case, which is in scope across
                // the whole switch.
                host = config.getString("host");
                setBinding(String.format("%s:%d",
                        "any-address".equals(host) ? "localhost" : host,
                        config.getInt("port")));
                setProtocol(r.getProtocol().name());
                break;
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getBinding() {
        return binding;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String toString() {
        return description;
    }

    /**
     * Returning 0 for every pair makes a stable sort such as Collections.sort keep the list in its
     * original order.
     */
    @Override
    public int compareTo(ReceiverModel receiverModel) {
        // all receivers are treated as equal
        return 0;
    }
}
