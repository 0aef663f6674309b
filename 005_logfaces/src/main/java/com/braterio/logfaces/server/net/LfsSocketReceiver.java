package com.braterio.logfaces.server.net;

import org.apache.log4j.net.SocketReceiver;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Receives logging requests from a remote host, and sends them to the dispatcher of this LFS node.
 * 
 */
public class LfsSocketReceiver extends SocketReceiver implements Portable {

	LogEventDispatcher dispatcher;

	public void activateOptions() {
		super.activateOptions();
	}

	public void shutdown() {
		super.shutdown();
	}

	/**
	 * Sets the port number for this receiver to listen for incoming
	 * connections.
	 */
	public void setPort(int port) {
		super.setPort(port);
	}

	@Override
	public synchronized void setDispatcher(LogEventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public synchronized void doPost(LoggingEvent event) {
		if (!isPaused() && dispatcher != null){
			dispatcher.handleLogEvent(event);
		}
	}

}
