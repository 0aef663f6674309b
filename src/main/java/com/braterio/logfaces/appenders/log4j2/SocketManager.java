package com.braterio.logfaces.appenders.log4j2;

import org.apache.logging.log4j.core.LogEvent;

/**
 * A socket manager used in a custom Log4j2 LogFaces appender 
 */
public interface SocketManager {
	
	public void start();
	
	public void stop();
	
	public boolean send(LogEvent event);
	
	public boolean isOperational();
}
