/*
 * Runs the shared SQL storage life cycle against a MariaDB server, started once for the class and
 * stopped after it.
 */
package com.braterio.logfaces.server.database;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The storage on a MariaDB server. */
class MariaDbStorageTest extends ExternalSqlStorage {

	@BeforeAll
	static void start() throws Exception {
		// Uses the MySQL example properties and schema script, and writes an empty
		// conf/maintenance.sql.
		start("mariadb", "jdbc:mariadb://127.0.0.1:3306/lfs", "hibernate-mysql.properties", "lfs-mysql.sql", "");
	}

	@AfterAll
	static void end() throws Exception {
		stop();
	}

	@Test
	void storesCountsQueriesMaintainsAndDrops() throws Exception {
		// MariaDB is expected to report the MySQL dialect.
		runLifeCycle(DatabaseType.MYSQL);
	}
}
