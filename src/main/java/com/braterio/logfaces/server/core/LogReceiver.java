package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.conf.Options;

/**
 * Receives log events from the outside, e.g. on a socket or from dropped files. It is set up from
 * its options, started by activateOptions and runs on its own thread until shut down.
 */
public interface LogReceiver extends Runnable {

	Object getId();

	void setOptions(Options options) throws Exception;

	Options getOptions();

	ReceiverType getType();

	Protocol getProtocol();

	void activateOptions() throws Exception;

	boolean isActive();

	void shutdown(boolean permanent);

	int getNumberOfConnections();

	int getMaxConnections();

	void setMaxConnections(int maxConnections);
}
