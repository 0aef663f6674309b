package com.braterio.logfaces.api;

import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Listens for query results that are delivered asynchronously
 */
public interface LogFacesQueryListener {
	
	/**
	 * queue of all matching events. The range can be specified
	 * using the page size criteria. If not, all events are 
	 * returned as one chunk
	 * 
	 * @param events
	 */
	public void handleQueryResults(List<LoggingEvent> events);
}
