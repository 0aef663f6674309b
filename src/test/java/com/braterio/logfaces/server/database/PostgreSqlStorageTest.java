/*
 * Runs the shared SQL storage life cycle against a PostgreSQL server, started once for the class
 * and stopped after it.
 */
package com.braterio.logfaces.server.database;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The storage on a PostgreSQL server. */
class PostgreSqlStorageTest extends ExternalSqlStorage {

	@BeforeAll
	static void start() throws Exception {
		// "analyze lfs_log" becomes conf/maintenance.sql, so the life cycle's runMaintenance runs
		// it and must report no error.
		start("postgresql", "jdbc:postgresql://127.0.0.1:5432/lfs", "hibernate-postgree.properties", "lfs-postgree.sql",
				"analyze lfs_log\n");
	}

	@AfterAll
	static void end() throws Exception {
		stop();
	}

	@Test
	void storesCountsQueriesMaintainsAndDrops() throws Exception {
		runLifeCycle(DatabaseType.POSTGREE);
	}
}
