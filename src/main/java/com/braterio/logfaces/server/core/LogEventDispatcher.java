package com.braterio.logfaces.server.core;

/**
 * Dispatches log events to a target.
 */
public interface LogEventDispatcher extends Lifecycle {

    /**
     * Submit the {@code LogEvent} to be dispatched to the target.
     *
     * @param event the log event to dispatch
     */
    void submit(LogEvent event);

    /**
     * Counters for submitted events: those sent to the target and those that failed.
     */
    public long getSent();

    public long getFailed();

    public void setTarget(LogEventSource target);

    public LogEventSource getTarget();

    public void start();

    public void stop2();
}
