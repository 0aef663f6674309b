package com.braterio.logfaces.server.core;

import java.util.Map;

/**
 * Filters log events.
 */
public interface LogEventFilter extends XmlPersistable {

    /**
     * Filter name.
     * @return the filter name
     */
    String getName();

    boolean isEnabled();

    /**
     * Readiness is reported separately from the enabled flag set through setEnabled.
     */
    boolean isReady();

    void setEnabled(boolean e);

    /**
     * Filter properties.
     * @return the properties
     */
    Map getProperties();

    void setProperties(Map properties);

    /**
     * Filter limit.
     * @return the limit
     */
    int getLimit();

    void setLimit(int limit);

    /**
     * Evaluates the log event.
     * @param e the log event
     * @return whether the log event is accepted
     */
    boolean accepts(LogEvent e);

    void clear();

}
