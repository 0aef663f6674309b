/*
 * Carries one server event: an EventType plus an optional context value. The static factories fix
 * which context goes with each type, such as the plugin id for PLUGIN_REMOVED and PLUGIN_UPDATED
 * or the string for PINS. Receivers read the context back through getContext or getInt.
 */
package com.braterio.logfaces.server.core;

public class LfsEvent {
	public static LfsEvent pins(String s) {
		return new LfsEvent(EventType.PINS, s);
	}

	public static LfsEvent pluginRemoved(int id) {
		return new LfsEvent(EventType.PLUGIN_REMOVED, id);
	}

	public static LfsEvent pluginUpdated(int id) {
		return new LfsEvent(EventType.PLUGIN_UPDATED, id);
	}

	/**
	 * DB_RECOVERY encodes its stage in the int context: 0 for this request, 1 for success in
	 * databaseRecoveryOK, 2 for failure.
	 */
	public static LfsEvent databaseRecoveryRequest() {
		return new LfsEvent(EventType.DB_RECOVERY, 0);
	}

	public static LfsEvent databaseRecoveryOK() {
		return new LfsEvent(EventType.DB_RECOVERY, 1);
	}

	public static LfsEvent databaseRecoveryFailed() {
		return new LfsEvent(EventType.DB_RECOVERY, 2);
	}

	public static LfsEvent cfgCommitted() {
		return new LfsEvent(EventType.CFG_COMMITTED);
	}

	public static LfsEvent statsReset() {
		return new LfsEvent(EventType.STATS_RESET);
	}

	public static LfsEvent dbHandlerRestarted() {
		return new LfsEvent(EventType.DB_HANDLER_RESTARTED);
	}

	public static LfsEvent mongoPartition() {
		return new LfsEvent(EventType.MONGO_PARTITION);
	}

	public static LfsEvent newDay() {
		return new LfsEvent(EventType.NEWDAY);
	}

	public static LfsEvent heartBeat() {
		return new LfsEvent(EventType.HEARTBEAT);
	}

	public static LfsEvent pairingChanged(int pending) {
		return new LfsEvent(EventType.PAIRING_CHANGED, pending);
	}

	public static LfsEvent environmentChanged() {
		return new LfsEvent(EventType.ENV_CHANGED);
	}

	public LfsEvent(EventType type, Object ctx) {
		this.type = type;
		context = ctx;
	}

	public LfsEvent(EventType type) {
		this.type = type;
	}

	private EventType type;
	private Object context;

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public Object getContext() {
		return context;
	}

	/**
	 * Unboxes an Integer context; with no context it returns Integer.MIN_VALUE, so check for that
	 * value before use. A String context such as PINS fails the cast.
	 */
	public int getInt() {
		return context != null ? (int) context : Integer.MIN_VALUE;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	public boolean is(EventType t) {
		return type.equals(t);
	}
}
