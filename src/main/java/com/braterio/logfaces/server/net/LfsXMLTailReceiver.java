package com.braterio.logfaces.server.net;


import org.apache.log4j.spi.LoggingEvent;

public class LfsXMLTailReceiver extends TailReceiver {

	LogEventDispatcher dispatcher;

	/** 
	 * Sets the current dispatcher object 
	 */
	public synchronized void setDispatcher(LogEventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * Simple dispatch; 
	 */
	synchronized public void doPost(LoggingEvent event) {
		if (isPaused() || dispatcher == null) {
			return;
		}

		// just dispatch event
		dispatcher.handleLogEvent(event);
	}
}
