package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.conf.Options;

import java.util.Collection;

/**
 * Log File Writer associated with specific logging source.
 */
public interface LogFileWriter extends Initializable
{	
	/**
	 * Returns options associated with this log file writer.
	 * @return
	 */
	public Options getOptions();
	
	/**
	 * Sets options to this log file writer.
	 * @param options
	 */
	public void setOptions(Options options);

	/**
	 * Writes log event to the underlying source.
	 * @param event
	 */
	public void write(LogEvent event);
	
	/**
	 * Writes log events to the underlying source.
	 * @param events
	 */
	public void write(Collection<LogEvent> events);
	
	/**
	 * Returns number of log events written to this log file writer.
	 * @return
	 */
	public int count();	
}
