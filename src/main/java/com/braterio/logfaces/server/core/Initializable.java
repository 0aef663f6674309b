package com.braterio.logfaces.server.core;

/**
 * A part that loads its state before use and can be reloaded or let go.
 */
public interface Initializable {

	void initialize() throws Exception;

	boolean isInitialized();

	void restart() throws Exception;

	void terminate();
}
