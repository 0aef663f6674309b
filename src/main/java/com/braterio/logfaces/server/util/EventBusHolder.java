package com.braterio.logfaces.server.util;

/**
 * The server's event bus under the name the pairing parts use.
 */
public final class EventBusHolder {

	private EventBusHolder() {
	}

	public static EventBus getBus() {
		return EventBus.getInstance();
	}
}
