/*
 * Sends trigger notifications for a context and reports when each context last fired.
 */
package com.braterio.logfaces.server.trigger;

public abstract interface TriggerDispatcher {
    public abstract void fire(String context);

    public abstract long getLastFired(String context);

    public abstract void clearHistory();
}
