/*
 * Checks that a drop-zone receiver parses a log file from its watched directory into events. The
 * first test builds a temporary server home with a read-only configuration, a patterns file and a
 * short polling rate, then configures the receiver. It replaces the receiver's store with one that
 * collects into a list. It then drops three files and polls until events arrive or each file is
 * gone. The second test runs LogFileParser on its own with a collecting listener to check that
 * text outside ASCII is decoded.
 */
package com.braterio.logfaces.server.ingest2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.database.DataImporter;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A log file dropped into the drop zone is parsed into events for the importer; the same file
 * dropped again is skipped, and a grown copy gives only its new lines.
 */
class DropZoneReceiverTest {

	/**
	 * Two events are expected from this text. The first line matches neither pattern. The
	 * exception line and the tab-indented "at" line both match xpattern, so they join the WARN
	 * event as its throwable. The INFO line starts the second event.
	 */
	static final String LOG = "this line matches no pattern\n"
			+ "2023-11-14 22:13:20,123 WARN [worker-1] com.acme.Billing - card declined\n"
			+ "java.lang.IllegalStateException: no funds\n"
			+ "\tat com.acme.Billing.charge(Billing.java:42)\n"
			+ "2023-11-14 22:13:21,000 INFO [worker-2] com.acme.Shop - order shipped\n";

	@Test
	void droppedFileIsImportedOnce(@TempDir Path home) throws Exception {
		// These properties are set before the configuration is loaded and the receiver is created.
		// lfs.home also roots the drop directory, which the test later resolves as
		// home/dropzone/drop1.
		System.setProperty("lfs.home", home.toString());
		System.setProperty("com.braterio.logfaces.config.ro", "true");
		System.setProperty("com.braterio.logfaces.dzone.pollingRate", "100");
		Path conf = Files.createDirectories(home.resolve("conf"));
		Files.writeString(conf.resolve("lfs.xml"), "<lfs><database dayCapacity=\"5\"/></lfs>");
		// Defines the names LOGLEVEL and STAMP that the receiver's pattern references as
		// %{STAMP:...} and %{LOGLEVEL:...}.
		Files.writeString(conf.resolve("patterns.properties"),
				"LOGLEVEL (?:TRACE|DEBUG|INFO|WARN|ERROR|FATAL)\nSTAMP \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3}\n");
		ConfigManager.getInstance().load(conf.resolve("lfs.xml").toString());

		XmlProperties config = new XmlProperties();
		config.setProperty("type", "dropzone");
		config.setProperty("enabled", true);
		config.setProperty("description", "test drops");
		config.setProperty("location", "drop1");
		config.setProperty("crcLen", 32);
		// Each named group fills the event field of the same name, and the assertions below check
		// each of them. For the WARN line, threadName is worker-1, loggerName is com.acme.Billing
		// and message is "card declined".
		config.setProperty("pattern", "%{STAMP:loggerTimeStamp} %{LOGLEVEL:loggerLevel} \\[(?<threadName>[^\\]]+)\\] (?<loggerName>\\S+) - (?<message>.*)");
		// Matches both "java.lang.IllegalStateException: no funds" (a name ending in Exception,
		// then ": ...") and whitespace followed by "at ...", which covers stack frames.
		config.setProperty("xpattern", "(\\S+(Exception|Error)(: .*)?|\\s+at .*)");
		// Turns the text captured by STAMP, such as "2023-11-14 22:13:20,123", into the
		// millisecond timestamp compared below.
		config.setProperty("dtf", "yyyy-MM-dd HH:mm:ss,SSS");
		config.setProperty("hostName", "pos-9");
		config.setProperty("domainName", "shop");

		// The receiver adds events from its own polling thread while the test thread reads, so the
		// list must be safe to share.
		List<LoggingEventVO> imported = new CopyOnWriteArrayList<>();
		DropZoneReceiver receiver = new DropZoneReceiver();
		receiver.configure(config);
		// the events go where the importer would store them
		receiver.store = new DataImporter() {
			@Override
			public void importRecords(Collection events) {
				imported.addAll(events);
			}
		};
		try {
			Path dir = home.resolve("dropzone").resolve("drop1");
			// The file is written only after store has been replaced, so none of its events reach
			// a real importer.
			Files.writeString(dir.resolve("app.log"), LOG);
			// Waits for two events, the WARN with its stack lines and the INFO line; the unmatched
			// first line gives none.
			await(imported, 2);
			LoggingEventVO e = imported.get(0);
			// DateTime uses the JVM's default zone, so this check expects dtf to be parsed in the
			// same zone.
			assertEquals(new DateTime(2023, 11, 14, 22, 13, 20, 123).getMillis(), e.getLoggerTimeStamp());
			assertEquals(LfsLevel.WARN.intLevel(), e.getLoggerLevel());
			assertEquals("worker-1", e.getThreadName());
			assertEquals("com.acme.Billing", e.getLoggerName());
			assertEquals("pos-9", e.getHostName());
			assertEquals("shop", e.getDomainName());
			assertEquals("card declined", e.getMessage());
			assertTrue(e.isThrown());
			assertTrue(e.getThrowableInfo().contains("at com.acme.Billing.charge(Billing.java:42)"));
			assertEquals("order shipped", imported.get(1).getMessage());
			// A processed file leaves the drop directory; the line that matched nothing is kept in
			// unprocessed/app.log.failed.
			await(() -> !Files.exists(dir.resolve("app.log")));
			assertTrue(Files.readString(dir.resolve("unprocessed").resolve("app.log.failed")).contains("this line matches no pattern"));

			// the same file again is skipped
			Files.writeString(dir.resolve("again.log"), LOG);
			await(() -> !Files.exists(dir.resolve("again.log")));
			// again.log has the same content as app.log, so it is counted as skipped and adds no
			// events.
			assertEquals(1, receiver.getSkippedCount());
			// a longer copy gives only what was added
			Files.writeString(dir.resolve("grown.log"), LOG + "2023-11-14 22:13:22,000 ERROR [worker-3] com.acme.Shop - out of stock\n");
			await(imported, 3);
			await(() -> !Files.exists(dir.resolve("grown.log")));
			assertEquals("out of stock", imported.get(2).getMessage());
			// Exactly 3 also proves that the first two events of the grown copy were not imported
			// again.
			assertEquals(3, imported.size());
			assertTrue(receiver.isRunning());
		} finally {
			// Stopping in finally keeps the polling thread from outliving the test. lfs.home is
			// left set.
			receiver.stop(false);
			System.clearProperty("com.braterio.logfaces.config.ro");
			System.clearProperty("com.braterio.logfaces.dzone.pollingRate");
		}
	}

	@Test
	void textOutsideAsciiIsDecoded(@TempDir Path dir) throws Exception {
		// Files.writeString writes UTF-8 by default, so the umlauts are multi-byte and the parser
		// must decode them as UTF-8.
		Path log = Files.writeString(dir.resolve("app.log"), "WARN Zahlung für Jürgen abgelehnt\n");
		XmlProperties config = new XmlProperties();
		config.setProperty("pattern", "(?<loggerLevel>[A-Z]+) (?<message>.*)");
		CollectingParserListener listener = new CollectingParserListener();
		// The pattern uses only named groups and no %{NAME} references, so nothing is needed from
		// the patterns file. Offset 0 parses from the start of the file.
		new LogFileParser(listener, dir.resolve("patterns.properties").toString()).parse(log.toFile(), config, 0L);
		assertEquals("Zahlung für Jürgen abgelehnt", ((LoggingEventVO) listener.getEvents().get(0)).getMessage());
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, then fails and prints the list if it is
	 * still short.
	 */
	private static void await(List<?> list, int count) throws InterruptedException {
		for (int i = 0; i < 100 && list.size() < count; i++) {
			Thread.sleep(100);
		}
		assertTrue(list.size() >= count, "got " + list);
	}

	/**
	 * Same ten-second poll, but for any condition. The condition is checked once more for the
	 * final assertion.
	 */
	private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
