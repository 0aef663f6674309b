/*
 * Carries one server event as a type plus an optional context object, built mostly through the
 * static factories. Plugin, prompt and pairing factories put an int id in the context, and pins
 * puts a String there. The three database recovery factories share DB_RECOVERY and tell request,
 * success and failure apart by context 0, 1 and 2.
 */
package com.braterio.logfaces.server.core;

public class LfsEvent {

	private LfsEventType type;
	private Object context;

	public static LfsEvent pins(String event) {
		return new LfsEvent(LfsEventType.PINS, event);
	}

	public static LfsEvent promptRemoved(int id) {
		return new LfsEvent(LfsEventType.PROMPT_REMOVED, id);
	}

	public static LfsEvent pluginRemoved(int id) {
		return new LfsEvent(LfsEventType.PLUGIN_REMOVED, id);
	}

	public static LfsEvent pluginUpdated(int id) {
		return new LfsEvent(LfsEventType.PLUGIN_UPDATED, id);
	}

	public static LfsEvent databaseRecoveryRequest() {
		return new LfsEvent(LfsEventType.DB_RECOVERY, 0);
	}

	public static LfsEvent databaseRecoveryOK() {
		return new LfsEvent(LfsEventType.DB_RECOVERY, 1);
	}

	public static LfsEvent databaseRecoveryFailed() {
		return new LfsEvent(LfsEventType.DB_RECOVERY, 2);
	}

	public static LfsEvent cfgCommitted() {
		return new LfsEvent(LfsEventType.CFG_COMMITTED);
	}
	
	public static LfsEvent statsReset() {
		return new LfsEvent(LfsEventType.STATS_RESET);
	}

	public static LfsEvent dbHandlerRestarted() {
		return new LfsEvent(LfsEventType.DB_HANDLER_RESTARTED);
	}
	
	public static LfsEvent mongoPartition() {
		return new LfsEvent(LfsEventType.MONGO_PARTITION);
	}
	
	public static LfsEvent newDay() {
		return new LfsEvent(LfsEventType.NEWDAY);
	}
	
	public static LfsEvent heartBeat() {
		return new LfsEvent(LfsEventType.HEARTBEAT);
	}
	
	public static LfsEvent pairingChanged(int id) {
		return new LfsEvent(LfsEventType.PAIRING_CHANGED, id);
	}
	
	public static LfsEvent environmentChanged() {
		return new LfsEvent(LfsEventType.ENV_CHANGED);
	}
	
	public LfsEvent(LfsEventType type, Object context) {
		this.type = type;
		this.context = context;
	}

	/**
	 * The context stays null, which getInt reports as Integer.MIN_VALUE.
	 */
	public LfsEvent(LfsEventType type) {
		this.type = type;
	}

	public LfsEventType getType() {
		return type;
	}

	public void setType(LfsEventType type) {
		this.type = type;

	}

	public Object getContext() {
		return context;
	}

	public int getInt() {
		// Example: pluginRemoved(5) gives 5 and heartBeat() gives Integer.MIN_VALUE; a non-Integer
		// context such as the pins String throws ClassCastException.
		return context != null ? (Integer) context : Integer.MIN_VALUE;
	}
	
	public void setContext(Object context) {
		this.context = context;
	}

	public boolean is(LfsEventType eventType) {
		return type.equals(eventType);
	}
}
