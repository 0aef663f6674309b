package com.braterio.logfaces.server.net;

/**
 * Common contract for network receivers. activateOptions starts run() as the receive loop on its
 * own thread, and shutdown stops it.
 */
public interface LfsReceiver extends Runnable {

	public abstract void setName(String name);

	public abstract String getName();

	public abstract void activateOptions();

	public abstract void shutdown();

	public abstract boolean isActive();

	public abstract int getPort();

	public abstract void setPort(int port);

	public abstract void setHost(String host);

	public abstract String getHost();

	public abstract void setSsl(boolean ssl);

	public abstract boolean isSsl();

	public abstract boolean isPaused();

	public abstract void setPaused(final boolean paused);

	public abstract void setDispatcher(LogEventDispatcher dispatcher);

	/**
	 * Number of active connections.
	 *
	 * @return number of active connections, 0 if not supported.
	 */
	public abstract int getNumberOfConnections();

	/**
	 * Gets limit on the number of active connections.
	 *
	 * @return maximum number of connections.
	 */
	public abstract int getMaxConnections();

	/**
	 * Sets limit on the number of active connections.
	 */
	public abstract void setMaxConnections(int maxConnections);

}
