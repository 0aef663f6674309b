package com.braterio.logfaces.server.database;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

/**
 * A database server on this machine: its connection comes from system properties
 * (lfs.test.&lt;name&gt;.url, .user, .password) or the environment (LFS_TEST_&lt;NAME&gt;_URL, ...),
 * with loopback defaults; .ci/run starts both servers.
 */
abstract class ExternalSqlStorage extends SqlStorageScenario {

	/** one test on the shared database at a time, also across test runs on this machine */
	static FileLock lock;

	static String setting(String name, String key, String fallback) {
		String v = System.getProperty("lfs.test." + name + "." + key);
		if (v == null)
			v = System.getenv("LFS_TEST_" + name.toUpperCase() + "_" + key.toUpperCase());
		return v != null ? v : fallback;
	}

	/** starts the storage on the server, or skips when the server is not there */
	static void start(String name, String defaultUrl, String example, String schema, String maintenance) throws Exception {
		String url = setting(name, "url", defaultUrl);
		String user = setting(name, "user", "lfs");
		String password = setting(name, "password", "lfs");
		DriverManager.setLoginTimeout(5);
		try (Connection c = DriverManager.getConnection(url, user, password)) {
			// reachable
		} catch (Exception e) {
			assumeTrue(false, name + " is not reachable at " + url + ": " + e.getMessage());
		}
		lock = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "lfs-sql-tests.lock"), "rw").getChannel().lock();
		File home = prepareHome(name, example, schema, Map.of("hibernate.connection.url", url,
				"hibernate.connection.username", user, "hibernate.connection.password", password));
		Files.writeString(new File(home, "conf/maintenance.sql").toPath(), maintenance);
		startExternal();
	}

	static void stop() throws Exception {
		try {
			stopExternal();
		} finally {
			if (lock != null)
				lock.channel().close();
			lock = null;
		}
	}
}
