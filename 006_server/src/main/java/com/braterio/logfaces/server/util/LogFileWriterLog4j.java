package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogFileWriter;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Collection;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

public class LogFileWriterLog4j implements LogFileWriter {

	private boolean initialized;
	private FileAppender appender;
	private Options options = new Options();
	private int count;

	/**
	 * Reads "format" and "file" from options once; later option changes need terminate and
	 * initialize.
	 */
	public void initialize() throws Exception {

		if (this.initialized) {
			return;
		}

		PatternLayout layout = new PatternLayout();
		layout.setConversionPattern(this.options.getString("format"));
		// The layout then handles throwable info itself, so the appender does not print the stack
		// trace a second time.
		layout.setIgnoresThrowable(false);
		layout.activateOptions();

		// append=false truncates the target file on every initialize.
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

		// Null events are skipped and not counted. Any event that is not a LoggingEventVO throws
		// ClassCastException.
		if (event == null || !initialized) {
			return;
		}

		// write event
		appender.doAppend(((LoggingEventVO) event).toLoggingEvent());

		// Counts events since construction; terminate does not reset it.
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
