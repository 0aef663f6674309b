package com.braterio.logfaces.server.core;

/**
 * Keeps the events a consumer cannot take right now and hands them to its target once it can.
 */
public interface OverflowHandler {

	void start();

	void stop();

	boolean isActive();

	void enqueue(LogEvent event);

	/**
	 * Number of events waiting.
	 */
	long getSize();

	/**
	 * Bytes the waiting events take on disk.
	 */
	long getDiskUsage();

	void purge();

	EventSink getTarget();

	void setTarget(EventSink target);
}
