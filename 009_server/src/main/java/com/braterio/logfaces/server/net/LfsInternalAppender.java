/*
 * Log4j appender that stamps each event with an application marker and this host's name, then
 * hands it to the shared LogEventRouter. activateOptions must run before append, since it is the
 * only place the router is obtained.
 */
package com.braterio.logfaces.server.net;

import com.braterio.logfaces.server.LogEventRouter;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Receives event from Log4j and sends to LogEventRouter. It is used by
 * internal Logging.
 */
public class LfsInternalAppender extends AppenderSkeleton {

    private String hostName = "localhost";

    private LogEventRouter router;

    public LfsInternalAppender() {
        super(true);
    }

    public LfsInternalAppender(boolean isactive) {
        super(isactive);
    }

    @Override
    public void activateOptions() {
        try {
            router = LogEventRouter.getInstance();
            // If the host name cannot be resolved, the exception is swallowed and hostName stays
            // "localhost"; the router is already set by then.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException lfe) {
        }
    }

    @Override
    public synchronized void append(LoggingEvent event) {
        try {
            event.setProperty("application", "LFS");
            event.setProperty("hostname", hostName);
            // Any failure, including a null router when activateOptions never ran, is dropped
            // here, so the event is lost and nothing reaches the caller.
            router.handleLogEvent(event);
        } catch (Exception ep) {
            // ignore
        }
    }

    /**
     * Events are forwarded as LoggingEvent objects, not formatted text, so no layout is used.
     */
    public boolean requiresLayout() {
        return false;
    }

    public synchronized void close() {
    }

}
