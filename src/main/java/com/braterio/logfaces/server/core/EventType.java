package com.braterio.logfaces.server.core;

/**
 * Comments give the context each type carries in LfsEvent; the numbered codes apply to
 * DB_RECOVERY.
 */
public enum EventType {
	// context << 0: req, 1: ok, 2: failed >>
	DB_RECOVERY, // <int ctx>
	CFG_COMMITTED, // <void ctx>
	DB_HANDLER_RESTARTED, // <void ctx>
	STATS_RESET, // <void ctx>
	MONGO_PARTITION, // <void ctx>
	NEWDAY, // <void ctx>
	ADMIN_DB_GEN,
	ADMIN_DB_MONGO,
	ADMIN_DB_CRITERIA,
	PATTERNS_CHANGE,
	HEARTBEAT, // <void ctx>
	PAIRING_CHANGED, // <int ctx>
	PLUGIN_ADDED,
	PLUGIN_REMOVED, // <int ctx>
	PLUGIN_UPDATED, // <int ctx>
	ENV_CHANGED, // <void ctx>
	PINS // <String ctx>
}
