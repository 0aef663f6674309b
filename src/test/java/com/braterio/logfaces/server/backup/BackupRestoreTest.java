package com.braterio.logfaces.server.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.EventCursor;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S29: the backup and restore commands, run as their users run them, on a home whose embedded
 * database holds events; the backup file is restored into the empty database of a new home.
 */
class BackupRestoreTest {

	@TempDir
	Path root;

	@Test
	void backupIsRestoredIntoAnEmptyDatabase() throws Exception {
		Path inst = Files.createDirectories(root.resolve("inst"));
		Path home = root.resolve("home"), empty = root.resolve("empty"), file = root.resolve("shop.lfb");
		System.setProperty("lfs.inst", inst.toString());
		start(home);
		long now = System.currentTimeMillis();
		List<LoggingEventVO> events = new ArrayList<>();
		for (int i = 0; i < 250; i++) {
			LoggingEventVO e = new LoggingEventVO();
			e.setDomainName("shop");
			e.setHostName("web" + i % 3);
			e.setLoggerName("shop.cart");
			e.setLoggerLevel(20000);
			e.setThreadName("main");
			e.setLoggerTimeStamp(now - (250 - i) * 1000L);
			e.setMessage("order " + i);
			events.add(e);
		}
		DatabaseManager.getInstance().getDatabase().importEvents(events);
		DatabaseManager.getInstance().stop(true);

		assertEquals(0, run("Backup", home, file));
		assertTrue(Files.readString(home.resolve("log/lfs_server.log")).contains("backup is complete into: " + file));
		assertEquals(0, run("Restore", empty, file));
		assertTrue(Files.readString(empty.resolve("log/lfs_server.log")).contains("imported 250 events out of 250"));

		start(empty);
		try {
			assertEquals(250, DatabaseManager.getInstance().getDatabase().countDocuments(true));
			Map<String, Object> q = new HashMap<>();
			q.put("fromTime", now - 3600_000L);
			q.put("toTime", now);
			EventCursor cursor = DatabaseManager.getInstance().openCursor();
			LoggingEventVO first = (LoggingEventVO) cursor.queryPage(q, 10, 10).get(0);
			cursor.close();
			assertEquals("order 0", first.getMessage());
			assertEquals("web0", first.getHostName());
		} finally {
			DatabaseManager.getInstance().stop(true);
		}
	}

	@Test
	void aFileThatIsNoBackupFailsTheRestore() throws Exception {
		System.setProperty("lfs.inst", Files.createDirectories(root.resolve("inst")).toString());
		Path home = root.resolve("home"), file = Files.writeString(root.resolve("notes.txt"), "no backup\n");
		assertEquals(2, run("Restore", home, file));
		assertTrue(Files.readString(home.resolve("log/lfs_server.log")).contains("invalid stream header"));
	}

	@Test
	void progressListenersMayLeaveWhenTheTaskCompletes() {
		ProgressModel progress = new ProgressModel(2, false);
		int[] calls = { 0 };
		progress.addChangeListener(new ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				calls[0]++;
				progress.removeChangeListener(this);
			}
		});
		progress.addChangeListener(e -> calls[0]++);
		progress.start("backing up");
		progress.update("done", 2);
		progress.update("done", 2);
		assertEquals(3, calls[0]);
	}

	static void start(Path home) {
		EnvironmentPaths.init(home.toString());
		ConfigManager.getInstance().load(EnvironmentPaths.getLfsXmlFile());
		DatabaseManager.getInstance().start();
	}

	/** the command in a JVM of its own, as its script starts it */
	int run(String command, Path home, Path file) throws Exception {
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dlfs.inst=" + System.getProperty("lfs.inst"), "-cp", System.getProperty("java.class.path"),
				getClass().getPackageName() + "." + command, home.toString(), file.toString())
				.redirectErrorStream(true).redirectOutput(root.resolve(command + ".out").toFile()).start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		return p.exitValue();
	}
}
