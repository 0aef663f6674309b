package com.braterio.logfaces.server.core;

/**
 * Takes events in through handleEvent and passes them on to the detectors registered with it.
 */
public interface EventSink {

	void addListener(Detector listener);

	void removeListener(Detector listener);

	void handleEvent(LogEvent event);
}
