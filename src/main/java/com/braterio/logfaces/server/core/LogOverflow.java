package com.braterio.logfaces.server.core;

/**
 * Log Overflow mechanism
 *
 */
public interface LogOverflow extends Initializable
{
	/**
	 * Stores log event.
	 * @param logEvent 
	 */
	public void put(LogEvent logEvent);
	
	/**
	 * Returns the overflow size.
	 * @return
	 */
	public long getSize();
	
	/**
	 * Sets destination that will receive log events released from the overflow.
	 * @param logEventProducer
	 */
	public void setDestination(LogEventProducer logEventProducer);
	
	/**
	 * Returns destination that will receive log events released from the overflow.
	 * @return
	 */
	public LogEventProducer getDestination();
}
