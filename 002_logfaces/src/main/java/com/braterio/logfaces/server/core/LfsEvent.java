/*
 * Carries a server notification made of a TYPE and an optional context object. The static
 * factories build the common events: DB_RECOVERY uses context 0, 1 or 2 for request, OK and
 * failed; PAIRING_CHANGED carries the number of pairs; the rest carry no context. Readers test the
 * kind with is and read a numeric context with getInt.
 */
package com.braterio.logfaces.server.core;

public class LfsEvent {
	public enum TYPE {
		DB_RECOVERY,
		CFG_COMMITTED,
		MONGO_RESTARTED,
		STATS_RESET,
		MONGO_PARTITION,
		NEWDAY,
		ADMIN_DB_GEN,
		ADMIN_DB_MONGO,
		ADMIN_DB_CRITERIA,
		PATTERNS_CHANGE,
		HEARTBEAT,
		PAIRING_CHANGED,
	}
	
	public static LfsEvent databaseRecoveryRequest() {
		return new LfsEvent(TYPE .DB_RECOVERY, 0);
	}

	public static LfsEvent databaseRecoveryOK() {
		return new LfsEvent(TYPE .DB_RECOVERY, 1);
	}
	
	public static LfsEvent databaseRecoveryFailed() {
		return new LfsEvent(TYPE.DB_RECOVERY, 2);
	}
	
	public static LfsEvent cfgCommitted() {
		return new LfsEvent(TYPE.CFG_COMMITTED);
	}
	
	public static LfsEvent statsReset() {
		return new LfsEvent(TYPE.STATS_RESET);
	}
	
	public static LfsEvent mongoRestarted() {
		return new LfsEvent(TYPE.MONGO_RESTARTED);
	}

	public static LfsEvent mongoPartition() {
		return new LfsEvent(TYPE.MONGO_PARTITION);
	}
	
	public static LfsEvent newDay() {
		return new LfsEvent(TYPE.NEWDAY);
	}
	
	public static LfsEvent heartBeat() {
		return new LfsEvent(TYPE.HEARTBEAT);
	}
	
	public static LfsEvent pairingChanged(int nofPairs) {
		return new LfsEvent(TYPE.PAIRING_CHANGED, nofPairs);
	}
	
	private TYPE type;
	private Object context;
	
	public LfsEvent(TYPE type, Object context) {
		this.type = type;
		this.context = context;
	}
	
	public LfsEvent(TYPE type) {
		this.type = type;
	}
	
	public LfsEvent.TYPE getType() {
		return type;
	}
	
	public void setType(LfsEvent.TYPE type) {
		this.type = type;
	}
	
	public Object getContext() {
		return context;
	}
	
	/**
	 * Casts the context to Integer. If no context was set, as with the one-argument constructor,
	 * it returns Integer.MIN_VALUE. A context of any other type throws ClassCastException.
	 */
	public int getInt() {
		return context != null ? (Integer)context : Integer.MIN_VALUE;
	}

	
	public void setContext(Object context) {
		this.context = context;
	}

	/**
	 * Compares through this.type, so it needs a non-null type.
	 */
	public boolean is(LfsEvent.TYPE type) {
		return this.type.equals(type);
	}
}
