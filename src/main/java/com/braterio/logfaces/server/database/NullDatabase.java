/*
 * A DatabaseStorage that stores nothing: each action method does nothing, counts and sizes are 0,
 * each status flag is false, and the type is UNKNOWN. Callers get a working object with no backend
 * behind it.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NullDatabase implements DatabaseStorage {

	@Override
	public void init() {
	}

	@Override
	public void close() {
	}

	@Override
	public void shutdown(boolean reopen) {
	}

	@Override
	public void flush() {
	}

	@Override
	public boolean isAvailable() {
		// Reported as unavailable, yet isClosed and isConnectionLost both return false.
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public void compact() {
	}

	@Override
	public void rebuildIndexes() {
	}

	@Override
	public void insertEvents(List events) {
	}

	@Override
	public int insertBatch(List batch, boolean force) {
		// Reports 0 events inserted whatever the batch or force flag.
		return 0;
	}

	@Override
	public void deleteEvents(Collection ids) {
	}

	@Override
	public long countEvents(boolean estimate) {
		// 0 whether or not an estimate is requested.
		return 0;
	}

	@Override
	public void startMaintenance() {
	}

	@Override
	public void stopMaintenance() {
	}

	@Override
	public long sizeOf(boolean autocommit) {
		return 0;
	}

	@Override
	public boolean isConnectionLost() {
		return false;
	}

	@Override
	public boolean isIndexed() {
		return false;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public void setReadOnly(boolean flag) {
	}

	@Override
	public boolean hasData() {
		return false;
	}
	
	@Override
	public boolean isEmptyStore() {
		return false;
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public DbDialect getType() {
		return DbDialect.UNKNOWN;
	}

	@Override
	public Map getProperties() {
		// A new empty map on each call, so a caller that changes it affects no other caller.
		return Maps.newHashMap();
	}

	@Override
	public String getLocation() {
		// Always null, because setLocation discards its argument.
		return null;
	}

	@Override
	public void setLocation(String location) {
	}

	@Override
	public void importFile(File file, boolean withall) {
	}

}
