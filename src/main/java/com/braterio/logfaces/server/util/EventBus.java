package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;

/**
 * The server's one event bus. Parts register themselves and receive, in their {@code @Subscribe}
 * methods, the events posted by others (heartbeat, new day, database recovery, configuration and
 * pattern changes, pairing...). Events are delivered on the posting thread.
 */
public class EventBus {

	private static final EventBus instance = new EventBus();

	private final com.google.common.eventbus.EventBus bus = new com.google.common.eventbus.EventBus("lfs");

	private EventBus() {
	}

	public static EventBus getInstance() {
		return instance;
	}

	public void register(Object subscriber) {
		bus.register(subscriber);
	}

	public void unregister(Object subscriber) {
		bus.unregister(subscriber);
	}

	public void post(Object event) {
		bus.post(event);
	}

	/**
	 * Posts an event of the given type with no context.
	 */
	public void post(LfsEventType type) {
		post(new LfsEvent(type));
	}
}
