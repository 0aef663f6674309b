package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.core.LogEvent;

/**
 * A sink that log events are appended to.
 */
public interface LogSink {
    /**
     * The order of open, append and close is left to implementations.
     */
    public void open();
    public void close();
    public void append(LogEvent event);
    public long size();
}
