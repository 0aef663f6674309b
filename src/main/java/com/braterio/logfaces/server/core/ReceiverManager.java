/*
 * Declares how a server's receivers are handled as one group: start, stop and restart, a backlog
 * summed over them, a shared connection limit, lookup and removal by id, and creation from
 * receiver properties, which can throw the Java reflection exceptions.
 */
package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.conf.XmlProperties;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Holds the receivers of a server instance and keeps their configuration.
 */
public interface ReceiverManager {

	void start();

	void stop();

	void restart();

	boolean isStarted();

	void persistConfig();

	int totalBacklog();

	/**
	 * Receiver.setLimit takes the largest number of applications allowed to connect at once.
	 */
	void throttle(int limit);

	List<Receiver> getReceivers();

	Receiver addReceiver(XmlProperties receiverCfg)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;

	Receiver createReceiver(XmlProperties receiverCfg)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;

	Receiver removeReceiver(Object id);

	Receiver findReceiver(Object id);

	List loadReceiverConfigs();
}
