package com.braterio.logfaces.api;

/**
 * Callback that notifies about disconnection from the remote server
 */
public interface LogFacesConnectionListener {

	/**
	 * notify after successful reconnection
	 */
	public void connected();

	/**
	 * notify when connection is gone
	 */
	public void disconnected();
}
