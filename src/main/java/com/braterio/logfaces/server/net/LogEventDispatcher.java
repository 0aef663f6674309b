package com.braterio.logfaces.server.net;

import org.apache.log4j.spi.LoggingEvent;

/**
 * API that enables transferring {@link org.apache.log4j.spi.LoggingEvent} to {@link com.braterio.logfaces.server.Router}.
 * 
 */
public interface LogEventDispatcher {

	public void handleLogEvent(LoggingEvent event);
	
}
