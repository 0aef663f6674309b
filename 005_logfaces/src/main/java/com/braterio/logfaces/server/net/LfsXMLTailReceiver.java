package com.braterio.logfaces.server.net;

import com.braterio.logfaces.tail.TailReceiver;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Receives events from a log file tailing nodes and sends them to the LFS dispatcher.
 * 
 */
public class LfsXMLTailReceiver extends TailReceiver {

	LogEventDispatcher dispatcher;

	public synchronized void setDispatcher(LogEventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public synchronized void doPost(LoggingEvent event) {
		if (!isPaused() && dispatcher != null){
			dispatcher.handleLogEvent(event);
		}
	}

}
