/*
 * A perspective for the in-process session that hands each log4j LoggingEvent it dispatches to a
 * single listener, which can be replaced at any time, and it takes its settings when it is built.
 */
package com.braterio.logfaces.client.embedded;

import com.braterio.logfaces.server.net.LogEventListener;
import com.braterio.logfaces.server.perspectives.LogPerspective;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import org.apache.log4j.spi.LoggingEvent;

public class EmbeddedPerspective extends LogPerspective {

    private LogEventListener listener;

    public EmbeddedPerspective(String name, PerspectiveSettingsVO settings) {
        super(name);
        setSettings(settings);
    }

    /**
     * This method shares the object lock with setListener, so a delivery sees either the old or
     * the new listener and never a swap halfway through; events of other types, or events that
     * arrive with no listener set, are dropped.
     */
    protected synchronized void dispatchEvent(Object event) {
        if ((event instanceof LoggingEvent) && (listener != null)) {
            listener.handleLogEvent((LoggingEvent)event);
        }
    }

    public synchronized void setListener(LogEventListener listener) {
        this.listener = listener;
    }

}
