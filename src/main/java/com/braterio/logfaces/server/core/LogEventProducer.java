package com.braterio.logfaces.server.core;

/**
 * Hands the log events it makes or receives to the consumers listening to it.
 */
public interface LogEventProducer {

	void addListener(LogEventConsumer consumer);

	void removeListener(LogEventConsumer consumer);

	void dispatchEvent(LogEvent event);
}
