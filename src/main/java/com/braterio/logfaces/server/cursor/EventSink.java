package com.braterio.logfaces.server.cursor;

import java.util.Collection;

/**
 * Receiver of collected events; this implementation ignores them.
 */
public class EventSink {

    /**
     * Events passed here are discarded.
     */
    public synchronized void accept( Collection newEvents ) {
    }

    /**
     * Always reports 0 whatever the timestamp.
     */
    protected int sizeOf(long timestamp ){
    	return 0;
    }
}
