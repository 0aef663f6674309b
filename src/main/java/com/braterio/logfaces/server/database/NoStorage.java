/*
 * Stands in as the Database when no storage is configured. Writes are dropped after a log line,
 * every query of size, count or capability answers zero or false, and the lifecycle calls do
 * nothing.
 */
package com.braterio.logfaces.server.database;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The storage when none is configured: events are routed to the live views only, nothing is kept.
 */
public class NoStorage implements Database {

	private Logger log = LogManager.getLogger(getClass());

	@Override
	public void connect() {
		// Opens nothing, so later calls never fail for lack of a connection.
		log.info("no storage configured, running in router mode");
	}

	@Override
	public void stop(boolean normal) {
	}

	@Override
	public void restart() {
	}

	@Override
	public void reinitialize() {
	}

	@Override
	public void runMaintenance() {
		log.info("no storage configured, nothing to maintain");
	}

	@Override
	public void importEvents(List events) {
		// The events are only counted for the log line and then dropped.
		log.info("no storage configured, {} events not stored", events.size());
	}

	@Override
	public void dropData() {
	}

	@Override
	public DatabaseType getDialect() {
		// UNKNOWN is the value that DatabaseType.isEnabled reports as no storage configured.
		return DatabaseType.UNKNOWN;
	}

	@Override
	public boolean isConnected() {
		// Stays false even after connect, since nothing is ever opened.
		return false;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean isRecoverable() {
		return false;
	}

	@Override
	public boolean hasFixedCapacity() {
		return false;
	}

	@Override
	public boolean supportsRetention() {
		return false;
	}

	@Override
	public long countDocuments(boolean refresh) {
		return 0;
	}

	@Override
	public long getDiskSize(boolean refresh) {
		return 0;
	}

	@Override
	public Map getProperties() {
		// Each call returns a new empty map, so entries a caller adds are not kept.
		return new HashMap();
	}

	@Override
	public void applyHostNames(Collection<String> names) {
	}

	@Override
	public int removeEntries(List entries, boolean removeEvents) {
		return 0;
	}

	@Override
	public void export(File file, boolean verbose) {
	}
}
