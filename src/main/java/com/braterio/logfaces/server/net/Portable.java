/*
 * Port and dispatcher setters for receivers that forward events to dispatchers.
 */
package com.braterio.logfaces.server.net;

public interface Portable {

	public void setPort(int port);
	public void setDispatcher(LogEventDispatcher dispatcher);
	
}
