package com.braterio.logfaces.server.util;

/**
 * The server's event bus under the name the REST API sessions use.
 */
public final class EventHub {

	private EventHub() {
	}

	public static EventBus getInstance() {
		return EventBus.getInstance();
	}
}
