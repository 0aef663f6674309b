package com.braterio.logfaces.server.ingest2;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.PatternLibrary;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Reads a file from a byte offset. Each matching line plus the non-matching lines after it form
 * one event, and results are reported to the listener.
 */
public class LogFileParser {
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private Logger logger = LogManager.getLogger(getClass());

	private XmlProperties config;
	private ParserListener listener;

	private SimpleDateFormat dateFormat;

	private Pattern linePattern;
	private Pattern continuationPattern;
	private PatternLibrary patternCompiler;

	private long lastTimestamp;

	private long position;

	public LogFileParser(ParserListener listener) {
		this.listener = listener;
		this.patternCompiler = PatternLibrary.getDefault();
	}

	public LogFileParser(ParserListener listener, String patternPrefix) {
		this.listener = listener;
		this.patternCompiler = PatternLibrary.withPrefix(patternPrefix);
	}

	/**
	 * 
	 * configure the parser
	 * 
	 */
	protected void configure(XmlProperties cfg) {

		try {
			config = cfg.copy();

			// Cleared first so a failed configure keeps no patterns from an earlier run.
			dateFormat = null;
			linePattern = null;
			continuationPattern = null;

			String lp = cfg.getString("pattern");
			if (StringUtils.isBlank(lp)) {
				throw new Exception("missing pattern expression");
			}

			linePattern = patternCompiler.compile(lp);

			String xp = cfg.getString("xpattern");
			if (!StringUtils.isBlank(xp)) {
				continuationPattern = patternCompiler.compile(xp);
			}

			String dtf = cfg.getString("dtf");
			if (dtf != null) {
				dateFormat = new SimpleDateFormat(dtf);
			}

			// base for synthetic time stamps when none can be parsed
			lastTimestamp = System.currentTimeMillis();

		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * open and read from the file
	 * 
	 */
	public void parse(File file, XmlProperties cfg, long startAtPos) {

		// at least the start position should be set
		long exitPos = startAtPos;

		try {
			// On a configure failure only parsingFailed is called, with the start position, and
			// parsingEnded is not.
			configure(cfg);
		} catch (Exception e) {
			listener.parsingFailed(e, exitPos);
			return;
		}

		RandomAccessFile rafReader = null;
		try {

			rafReader = new RandomAccessFile(file, "r");
			rafReader.seek(startAtPos);

			listener.parsingStarted();

			String nextLine;
			StringBuffer multiLine = null;

			// Thread.interrupted clears the interrupt flag. An interrupt ends the loop, and
			// parsingEnded still runs.
			$outer: while ((rafReader.getFilePointer() < rafReader.length())
					&& !Thread.interrupted()) {

				// RandomAccessFile.readLine maps each byte to one char; the line's bytes are decoded
				// again as UTF-8, and the file pointer stays a byte offset.
				nextLine = new String(rafReader.readLine().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				exitPos = rafReader.getFilePointer();

				// parsable line?
				if (!linePattern.matcher(nextLine).matches()) {

					// Blank lines are dropped silently. Non-matching lines that appear before any
					// event belong to no event.
					if (!StringUtils.isBlank(nextLine)) {
						listener.lineFailed(nextLine);
					}

					multiLine = null;
					continue;

				}

				// a matching line starts a new event
				multiLine = new StringBuffer();
				multiLine.append(nextLine);

				// collect the following lines until the next matching line
				while (rafReader.getFilePointer() < rafReader.length()) {

					// Taken before the read, so when the line matches, exitPos points at its start
					// and the seek rewinds to it. When the file ends inside an event, exitPos
					// is moved past the last line read once the loop ends.
					exitPos = rafReader.getFilePointer();
					nextLine = new String(rafReader.readLine().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

					// another event (pattern match..)
					if (linePattern.matcher(nextLine).matches()) {

						// rewind, so the next event starts at this line
						rafReader.seek(exitPos);

						parseLine(multiLine.toString());
						multiLine = null;

						continue $outer;
					}

					// Continuation lines are joined with the platform separator, which isMultiline
					// and parseLine split on.
					String xline = String.format("%n%s", nextLine);
					multiLine.append(xline);
				}
				exitPos = rafReader.getFilePointer();
				if (multiLine != null) {
					parseLine(multiLine.toString());
				}
			}

		} catch (Exception e) {
			// Because finally runs after this return, parsingFailed is always followed by
			// parsingEnded.
			closeQuietly(rafReader);
			listener.parsingFailed(e, exitPos);
			return;
		} finally {
			closeQuietly(rafReader);
			listener.parsingEnded(exitPos);
		}
	}

	private void closeQuietly(RandomAccessFile rafReader) {
		if (rafReader != null) {
			try {
				rafReader.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * analyse line, split, validate
	 */
	protected void parseLine(String rawLine) {

		// find rather than matches, because rawLine may hold several joined lines.
		Matcher m = linePattern.matcher(rawLine);
		// run the full pattern match
		if (!m.find()) {
			return;
		}

		LoggingEventVO voObj = new LoggingEventVO();

		// for attributes which cannot be found, we use defaults
		try {
			// A level group that is absent or cannot be parsed falls back to INFO.
			voObj.setLoggerLevel(LfsLevel.toLevel(
					m.group(EventAttribute.loggerLevel.name()), LfsLevel.INFO).intLevel());
		} catch (Exception e) {
			voObj.setLoggerLevel(LfsLevel.INFO.intLevel());
		}

		try {

			String timestamp = m.group(EventAttribute.loggerTimeStamp.name());
			if (dateFormat != null) {
				DateTime dt = new DateTime(dateFormat.parse(timestamp));

				// timestamp without date -> use today's date
				if (dt.getYear() == 1970) {
					DateTime now = DateTime.now();
					dt = dt.withYear(now.getYear()).withDayOfYear(now.getDayOfYear());
				}

				voObj.setLoggerTimeStamp(dt.getMillis());
			} else {
				// Synthetic stamps rise by 1 ms per event from the configure time, which keeps
				// events in file order.
				voObj.setLoggerTimeStamp(++lastTimestamp);
			}

		} catch (Exception p) {
			voObj.setLoggerTimeStamp(++lastTimestamp);
		}

		try {
			String v = m.group(EventAttribute.domainName.name());
			// Fallback order is the group value, then the configured value, then "unknown".
			voObj.setDomainName((v != null) ? v : config.getString(EventAttribute.domainName.name(),
					"unknown"));
		} catch (Exception e) {
			voObj.setDomainName(config.getString(EventAttribute.domainName.name(), "unknown"));
		}

		try {
			String v = m.group(EventAttribute.hostName.name());
			voObj.setHostName((v != null) ? v : config.getString(EventAttribute.hostName.name(),
					"unknown"));
		} catch (Exception e) {
			voObj.setHostName(config.getString(EventAttribute.hostName.name(), "unknown"));
		}

		try {
			String v = m.group(EventAttribute.loggerName.name());
			// A null group gives ""; only a failing lookup uses the configured name.
			voObj.setLoggerName((v != null) ? v : "");
		} catch (Exception e) {
			voObj.setLoggerName(config.getString(EventAttribute.loggerName.name(), "unknown"));
		}

		try {
			String v = m.group(EventAttribute.threadName.name());
			voObj.setThreadName((v != null) ? v : "");
		} catch (Exception e) {
		}

		try {
			String v = m.group(EventAttribute.ndc.name());
			voObj.setNdc((v != null) ? v : "");
		} catch (Exception e) {
		}

		// location information

		try {
			String v = m.group(EventAttribute.locFileName.name());
			voObj.setLocFileName((v != null) ? v : "");
		} catch (Exception e) {
		}

		try {
			String v = m.group(EventAttribute.locClassName.name());
			voObj.setLocClassName((v != null) ? v : "");
		} catch (Exception e) {
		}

		try {
			String v = m.group(EventAttribute.locMethodName.name());
			voObj.setLocMethodName((v != null) ? v : "");
		} catch (Exception e) {
		}

		try {
			String v = m.group(EventAttribute.locLineNumber.name());
			voObj.setLocLineNumber((v != null) ? v : "");
		} catch (Exception e) {
		}

		// custom properties
		for (String name : (Collection<String>) MdcMapping.getPropertyNames()) {
			try {
				voObj.setProperty(name, m.group(name));
			} catch (Exception e) {
			}
		}

		//
		// message may be a multiline section
		//
		try {

			String message = m.group(EventAttribute.message.name());

			voObj.setMessage(message);

			if (isMultiline(message)) {

				// StringUtils.split treats the separator as a set of chars and drops empty lines.
				List<String> lines = Lists.newArrayList(StringUtils.split(message, LINE_SEPARATOR));
				String msgHeader = lines.remove(0);

				for (int i = 0; i < lines.size(); i += 1) {
					String mline = lines.get(i);
					// Stack frame lines get a leading tab.
					if (mline.startsWith("at ")) {
						lines.set(i, "\t" + mline);
					}
				}

				voObj.setMessage(msgHeader);
				voObj.setThrowableInfo(StringUtils.join(lines, LINE_SEPARATOR));
				// The first line stays as the message, and the remaining lines become the
				// throwable text.
				voObj.setThrown(true);
			}

		} catch (Exception e) {
		}

		listener.lineParsed(voObj);
	}

	/**
	 * determine whether a message is multiline or not
	 */
	protected boolean isMultiline(String message) {

		// Without an xpattern, no message is ever split.
		if (continuationPattern == null || !message.contains(LINE_SEPARATOR)) {
			return false;
		}

		String multiline = message.substring(message.indexOf(LINE_SEPARATOR) + LINE_SEPARATOR.length());

		String[] lines = multiline.split(LINE_SEPARATOR);
		// With 5 lines, 1 failure gives 2 > 1 and counts as multiline, while 2 failures gives 2 >
		// 2 and does not. A single failing line never counts.
		int failed = 0;
		for (String line : lines) {
			if (!continuationPattern.matcher(line).matches()) {
				failed += 1;
			}
		}

		// all lines match the pattern, or fewer than half of them fail
		return ((failed == 0) || (lines.length / 2) > failed);
	}

	public long getPosition() {
		return position;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
