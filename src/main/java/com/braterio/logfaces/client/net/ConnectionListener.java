package com.braterio.logfaces.client.net;

/**
 * Callbacks run on the thread that changes the connection, which can be the keep-alive thread.
 */
public interface ConnectionListener {

	/**
	 * Fired when connection to Lfs is established
	 */
	public void connected();

	/**
	 * Fired when connection to Lfs is lost
	 */
	public void disconnected();
}
