/*
 * Writes each LoggingEventVO as a log4j LoggingEvent to one file through a FileAppender with a
 * PatternLayout, using the "format" and "file" options, and counts the events written. Options
 * must be set before initialize, and write does nothing until initialize has run or after
 * terminate.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogFileWriter;
import com.braterio.logfaces.server.log4j.LfsLevels;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class LogFileWriterLog4j implements LogFileWriter {

	private boolean initialized;
	private FileAppender appender;
	private Options options = new Options();
	private int count;

	public void initialize() throws Exception {

		if (this.initialized) {
			return;
		}

		PatternLayout layout = new PatternLayout();
		layout.setConversionPattern(this.options.getString("format"));
		layout.activateOptions();

		// The false append flag truncates any existing file on each initialize.
		this.appender = new FileAppender(layout,
				this.options.getString("file"), false);

		initialized = true;
	}

	public void terminate() {
		if (!initialized) {
			return;
		}
		this.appender.close();
		this.initialized = false;
	}

	public void write(LogEvent event) {

		if (event == null || !initialized) {
			return;
		}

		// write event, its throwable text as the appender prints it after the line
		LoggingEventVO vo = (LoggingEventVO) event;
		// The cast requires a LoggingEventVO; the copied map keeps the puts below off the VO, and
		// hostname and application overwrite any same-named properties so the layout can read them
		// by those keys.
		Map<String, String> properties = new HashMap<String, String>(vo.getProperties());
		properties.put("hostname", vo.getHostName());
		properties.put("application", vo.getDomainName());
		// Text of length 0 or 1 gives no throwable; longer text is split on the platform line
		// separator, so on a system using "\n", "A\nB" becomes two lines.
		String thrown = vo.getThrowableInfo();
		appender.doAppend(new LoggingEvent(null, Logger.getLogger(vo.getLoggerName()), vo.getLoggerTimeStamp(),
				LfsLevels.toLevel(vo.getLoggerLevel()), vo.getMessage(), vo.getThreadName(),
				thrown != null && thrown.length() > 1 ? new ThrowableInformation(thrown.split(System.lineSeparator())) : null,
				vo.getNdc(), vo.makeLocationInformation(), properties));

		// Never reset, so terminate leaves the total in place.
		count++;
	}

	public void write(Collection<LogEvent> events) {

		if (!initialized) {
			return;
		}

		for (LogEvent event : events) {
			write(event);
		}
	}

	public int count() {
		return this.count;
	}

	public void restart() throws Exception {
		throw new Exception("not applicable call");
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public Options getOptions() {
		return this.options;
	}

	public void setOptions(Options options) {
		this.options = options;
	}
}
