/*
 * Adapts a server log perspective for in-process use, with the router as producer, and passes
 * dispatched events to at most one listener.
 */
package com.braterio.logfaces.client.embedded;

import com.braterio.logfaces.client.model.data.LogEventListener;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.perspectives.LogPerspective;
import com.braterio.logfaces.server.receivers.Router;

public class EmbeddedPerspective 
	extends LogPerspective {
	
	private LogEventListener listener;

	public EmbeddedPerspective(String name, CriteriaFilter criteria) {
		super(name);
		this.setCriteria(criteria);
		this.producer = Router.getInstance();
	}
	
	/**
	 * Shares a lock with setListener; with no listener set, the event is dropped.
	 */
	public synchronized void dispatchEvent(LogEvent event) {
		if (listener != null) {
			listener.handleLogEvent(event);
		}
	}

	public synchronized void setListener(LogEventListener listener) {
		this.listener = listener;
	}
	
}
