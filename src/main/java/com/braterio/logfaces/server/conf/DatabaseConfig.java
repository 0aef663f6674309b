package com.braterio.logfaces.server.conf;

import com.braterio.logfaces.server.core.CollectionType;

/**
 * Storage layout of a document database: the names of its databases and collections, and how
 * events are kept (regular, capped, TTL or partitioned by days).
 */
public interface DatabaseConfig {

	/** prefix of the databases holding one partition each */
	String PARTITION_PREFIX = LogfacesConfig.appDirName;

	/** database holding the repository when events are partitioned */
	String ADMIN_DATABASE = LogfacesConfig.repoDirName;

	/** collection of the log events */
	String EVENTS_COLLECTION = LogfacesConfig.logDirName;

	/** collection of the repository entries */
	String ADMIN_COLLECTION = LogfacesConfig.repoName;

	String getDatabaseName();

	int getPartitionSize();

	CollectionType getStorageMode();
}
