/*
 * Serializable, cloneable log event whose timestamp, domain and host are the only writable fields.
 */
package com.braterio.logfaces.server.core;

import java.io.Serializable;
import java.util.Map;

/**
 * Internal interface for log events.
 *
 */
public interface LogEvent extends Serializable, Cloneable {
		
	Object getId();
	
	public long getLoggerTimeStamp();
	public void setLoggerTimeStamp(long aLoggerTimeStamp);

	/**
	 * LogEventFactory fills this from one shared counter that wraps to 0 rather than reaching
	 * Long.MAX_VALUE.
	 */
	public long getSequenceNumber();

	/**
	 * For syslog input, this holds a log4j Level.toInt() value.
	 */
	public int getLoggerLevel();
			
	public String getDomainName();
	public void setDomainName(final String aDomainName);
	
	public String getHostName();
	public void setHostName(String aHostName);

	public String getLoggerName();
	
	public String getMessage();

	public String getThrowableInfo();
		
	public Map<String,String> getProperties();
	

	/**
	 * Narrows Object.clone to a public method returning LogEvent.
	 */
	LogEvent clone();
	String resolve(String s);
}
