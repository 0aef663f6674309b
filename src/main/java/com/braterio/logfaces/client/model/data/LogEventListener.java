package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.server.core.LogEvent;

/**
 * Observes messages for handling individually. 
 */
public interface LogEventListener {
    /**
     * Called with one log event at a time, not a batch.
     */
    public void handleLogEvent( LogEvent logEvent );
}
