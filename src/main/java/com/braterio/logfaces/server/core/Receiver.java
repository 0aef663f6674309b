package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.conf.XmlProperties;

/**
 * Inbound endpoint of one type and protocol, configured by its "receiver.N.*" properties.
 */
public interface Receiver extends Runnable {

	Object getId();

	ReceiverType getType();

	Protocol getProtocol();

	XmlProperties getConfig();

	/**
	 * Takes a copy of the properties; starts, stops or restarts to follow their "enabled" flag.
	 */
	void configure(XmlProperties config) throws Exception;

	void start() throws Exception;

	void stop(boolean force);

	boolean isRunning();

	/**
	 * Number of applications currently connected.
	 */
	int getBacklog();

	/**
	 * Largest number of applications allowed to connect at once.
	 */
	void setLimit(int limit);

	default XmlProperties getProperties() {
		return getConfig();
	}

	default void setProperties(XmlProperties config) throws Exception {
		configure(config);
	}

	default boolean isEnabled() {
		return getConfig() != null && getConfig().getBoolean("enabled", false);
	}

	default boolean isActive() {
		return isRunning();
	}
}
