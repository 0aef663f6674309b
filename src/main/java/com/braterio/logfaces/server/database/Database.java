package com.braterio.logfaces.server.database;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Storage behind the engine: a relational database through Hibernate, MongoDB or BigQuery.
 * DatabaseManager creates the one the configuration names and hands it to the rest of the server.
 */
public interface Database {

	/** opens the storage; throws when it can not be reached */
	void connect();

	/** closes the storage; normal is false when it is stopped for recovery */
	void stop(boolean normal);

	void restart();

	/** drops and creates the storage anew */
	void reinitialize();

	void runMaintenance();

	/** stores the events (LogEvent) in one go */
	void importEvents(List events);

	/** removes every stored event and repository entry */
	void dropData();

	DatabaseType getDialect();

	boolean isConnected();

	/** the size on disk can be measured */
	boolean isSupported();

	/** queries may use regular expressions */
	boolean isReadOnly();

	/** a lost connection can be recovered by connecting again */
	boolean isRecoverable();

	boolean hasFixedCapacity();

	boolean supportsRetention();

	long countDocuments(boolean refresh);

	long getDiskSize(boolean refresh);

	Map getProperties();

	void applyHostNames(Collection<String> names);

	/**
	 * removes the repository entries (RepositoryEntryVO) and, with removeEvents, their events
	 *
	 * @return number of events removed
	 */
	int removeEntries(List entries, boolean removeEvents);

	/** writes what the storage tells of itself into the given place */
	void export(File file, boolean verbose);
}
