/*
 * Contract for an event store's physical storage: lifecycle, batch inserts and deletes, counting,
 * maintenance and indexing, connection and read-only state, and location. DatabaseManager2 starts
 * it with init or close, stops it with shutdown, and picks query sessions by getType.
 */
package com.braterio.logfaces.server.database;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface DatabaseStorage {

	void init();
	void close();
	void shutdown(boolean lock);
	void flush();
	boolean isAvailable();
	boolean isReadOnly();
	
	void compact();
	void rebuildIndexes();
	void insertEvents(List events);
	int insertBatch(List events, boolean background);
	void deleteEvents(Collection collection);
	long countEvents(boolean all);
	void startMaintenance();
	void stopMaintenance();
	long sizeOf(boolean total);
	boolean isConnectionLost();
	boolean isIndexed();
	boolean isSupported();
	boolean isClosed();

	void setReadOnly(boolean b);
	boolean hasData();
	boolean isEmptyStore();
	boolean isBusy();
	DbDialect getType();
	Map getProperties();
	String getLocation();
	void setLocation(String dbFolder);

	void importFile(File f, boolean v);
}
