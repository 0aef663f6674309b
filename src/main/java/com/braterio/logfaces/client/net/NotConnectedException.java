package com.braterio.logfaces.client.net;

/**
 * Allows to throw exceptions when not connected to LFS
 * 
 */
public class NotConnectedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is always this fixed text, whatever the cause.
	 */
	public String getMessage() {
		return "Not connected to server";
	}

}
