package com.braterio.logfaces.api;

import org.apache.log4j.spi.LoggingEvent;

/**
 * interface for listening to view events
 */
public interface LogFacesViewListener {

	/**
	 * Perspective calls this once per polled event through a NotifierTask, in the order the server
	 * returned the events.
	 */
	void handleEvent(final LoggingEvent loggingEvent);
}
