/*
 * Parses small log files in a temporary directory with Parser, collecting the events it reports
 * through a ParserListener. Patterns name their fields in %{TYPE:field} form, where the type comes
 * from the client pattern library file, or they use plain regex named groups. The field names
 * become the fields of the event. The dtf option gives the timestamp format, and xpattern matches
 * exception lines.
 */
package com.braterio.logfaces.server.receivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.ingest2.CollectingParserListener;
import com.braterio.logfaces.server.ingest2.ParserListener;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A local log file parsed into events as the client's parse action drives the parser: the
 * client's pattern library, a parser's main pattern written with its names, an exception pattern
 * and a date format.
 */
class LocalLogFileTest {

	@Test
	void linesOfAFileBecomeEventsWithTheirFields(@TempDir Path dir) throws Exception {
		File library = dir.resolve("patterns.properties").toFile();
		// The library is copied from the classpath to a file because Parser is given a file path.
		FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/com/braterio/logfaces/client/patterns.properties"), library);
		File log = dir.resolve("app.log").toFile();
		// The two exception lines do not match the main pattern and are expected to join the ERROR
		// event's throwableInfo. The final empty string ends the file with a newline.
		Files.writeString(log.toPath(), String.join("\n",
				"2026-12-17 05:40:01 INFO [main] com.acme.Boot - application started",
				"2026-12-17 05:40:03 ERROR [worker-2] com.acme.Pay - payment refused",
				"java.lang.IllegalStateException: refused",
				"\tat com.acme.Pay.charge(Pay.java:42)",
				"2026-12-17 05:40:05 WARN [main] com.acme.Boot - shutting down", ""));

		List<LogEvent> events = new ArrayList<>();
		List<Throwable> failures = new ArrayList<>();
		Options options = new Options();
		// In the Java string \\[ becomes \[, so the regex matches a literal bracket around the
		// thread name.
		options.setProperty("pattern", "%{TIMESTAMP_ISO8601:loggerTimeStamp} %{LOGLEVEL:loggerLevel} \\[%{NOTSPACE:threadName}\\] "
				+ "%{JAVACLASS:loggerName} - %{GREEDYDATA:message}");
		options.setProperty("xpattern", "%{JEX:throwableInfo}");
		options.setProperty("dtf", "yyyy-MM-dd HH:mm:ss");
		new Parser(new ParserListener() {
			public void parsingStarted() {}
			public void lineParsed(LogEvent parsed) { events.add(parsed); }
			public void lineFailed(String errorLine) {}
			public void parsingEnded(long exitPos) {}
			public void parsingFailed(Throwable e, long exitPos) { failures.add(e); }
		}, library.getPath()).parse(log, options, 0L);

		// Comparing with an empty list shows any failure in the assertion message.
		assertEquals(List.of(), failures);
		// Five lines give three events, because the exception and stack lines belong to the ERROR
		// event.
		assertEquals(3, events.size());
		LoggingEventVO refused = (LoggingEventVO) events.get(1);
		assertEquals("payment refused", refused.getMessage());
		assertEquals(LfsLevel.ERROR.intLevel(), refused.getLoggerLevel());
		assertEquals("worker-2", refused.getThreadName());
		assertEquals("com.acme.Pay", refused.getLoggerName());
		// The expected time uses the JVM's default time zone, so the parser must use it too for
		// the test to pass in any zone.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-17 05:40:03").getTime(), refused.getLoggerTimeStamp());
		// The throwableInfo is passed as the failure message so a mismatch shows what was
		// captured.
		assertTrue(refused.getThrowableInfo().contains("at com.acme.Pay.charge(Pay.java:42)"), refused.getThrowableInfo());
		assertEquals("shutting down", events.get(2).getMessage());
	}

	@Test
	void aDateFormatWithACommaKeepsItsMilliseconds(@TempDir Path dir) throws Exception {
		File library = dir.resolve("patterns.properties").toFile();
		FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/com/braterio/logfaces/client/patterns.properties"), library);
		File log = dir.resolve("app.log").toFile();
		Files.writeString(log.toPath(), "2026-12-17 05:40:03,250 ERROR [main] com.acme.Pay - payment refused\n");

		List<LogEvent> events = new ArrayList<>();
		Options options = new Options();
		options.setProperty("pattern", "%{TIMESTAMP_ISO8601:loggerTimeStamp} %{LOGLEVEL:loggerLevel} \\[%{NOTSPACE:threadName}\\] "
				+ "%{JAVACLASS:loggerName} - %{GREEDYDATA:message}");
		// With ,SSS the 250 milliseconds after the comma are part of the timestamp.
		options.setProperty("dtf", "yyyy-MM-dd HH:mm:ss,SSS");
		new Parser(new ParserListener() {
			public void parsingStarted() {}
			public void lineParsed(LogEvent parsed) { events.add(parsed); }
			public void lineFailed(String errorLine) {}
			public void parsingEnded(long exitPos) {}
			public void parsingFailed(Throwable e, long exitPos) {}
		}, library.getPath()).parse(log, options, 0L);

		assertEquals(1, events.size());
		// The expected value is built with the same pattern, so it includes the 250 ms.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").parse("2026-12-17 05:40:03,250").getTime(),
				events.get(0).getLoggerTimeStamp());
	}

	@Test
	void textOutsideAsciiIsDecoded(@TempDir Path dir) throws Exception {
		// Files.writeString writes UTF-8, so the umlauts arrive as multi-byte sequences that the
		// parser must decode.
		File log = Files.writeString(dir.resolve("app.log"), "WARN Zahlung für Jürgen abgelehnt\n").toFile();
		Options options = new Options();
		// Plain Java named groups need no entry from the pattern library.
		options.setProperty("pattern", "(?<loggerLevel>[A-Z]+) (?<message>.*)");
		CollectingParserListener listener = new CollectingParserListener();
		// The library path names a file that this test never creates, and the pattern uses no
		// library names.
		new Parser(listener, dir.resolve("patterns.properties").toString()).parse(log, options, 0L);
		// The collecting listener keeps the parsed events, and the first one is read back as a
		// LoggingEventVO.
		assertEquals("Zahlung für Jürgen abgelehnt", ((LoggingEventVO) listener.getEvents().get(0)).getMessage());
	}
}
