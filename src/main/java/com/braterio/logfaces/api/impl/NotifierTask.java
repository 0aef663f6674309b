/*
 * Runnable that delivers one polled batch of events to a single view listener, converting each
 * LoggingEventVO to a log4j LoggingEvent in the collection's iteration order.
 */
package com.braterio.logfaces.api.impl;

import com.braterio.logfaces.api.LogFacesViewListener;
import com.braterio.logfaces.api.utils.Utils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Collection;

/**
 * task that serves as a worker for the perspective notifier
 */
public class NotifierTask implements Runnable {

	public NotifierTask(Collection<LogEvent> events,
			LogFacesViewListener perspectiveListener) {
		this.events = events;
		this.listener = perspectiveListener;
	}

	public void run() {
		for (LogEvent event : events) {
			// Events of any other LogEvent type are skipped without notice.
			if (event instanceof LoggingEventVO) {
				listener.handleEvent(Utils.toLoggingEvent((LoggingEventVO) event));
			}
		}
	}

	private Collection<LogEvent> events;

	private LogFacesViewListener listener;
}
