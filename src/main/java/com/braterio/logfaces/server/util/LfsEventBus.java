package com.braterio.logfaces.server.util;

/**
 * The server's event bus under the name the database parts and the desktop client use.
 */
public final class LfsEventBus {

	private LfsEventBus() {
	}

	public static EventBus getInstance() {
		return EventBus.getInstance();
	}
}
