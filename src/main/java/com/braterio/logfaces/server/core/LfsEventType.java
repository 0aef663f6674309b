/*
 * Kinds of server event that LfsEvent carries, matched through its getType and is methods.
 */
package com.braterio.logfaces.server.core;

public enum LfsEventType {
	DB_RECOVERY, CFG_COMMITTED, DB_HANDLER_RESTARTED, STATS_RESET, MONGO_PARTITION, NEWDAY, ADMIN_DB_GEN, ADMIN_DB_MONGO, ADMIN_DB_CRITERIA, PATTERNS_CHANGE, HEARTBEAT, PAIRING_CHANGED, PLUGIN_ADDED, PLUGIN_REMOVED, PLUGIN_UPDATED, ENV_CHANGED, PINS, PROMPT_REMOVED
}
