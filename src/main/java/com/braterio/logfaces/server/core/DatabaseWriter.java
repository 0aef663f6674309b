package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.conf.XmlProperties;

import java.util.Collection;

/**
 * Writes events to a destination (a storage table, a file).
 */
public interface DatabaseWriter {

	void start();

	void stop();

	void restart();

	boolean isRunning();

	XmlProperties getConfig();

	void setConfig(XmlProperties config);

	void write(LogEvent event);

	void write(Collection events);

	void flush();

	/** events written since start */
	long getEventCount();

	/** events taken but not written yet */
	Collection getPendingEvents();

	/** time of the last event written, 0 when none */
	long getLastEventTime();
}
