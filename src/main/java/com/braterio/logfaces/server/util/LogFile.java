/*
 * Wraps a LogFileWriterLog4j behind an initialized flag: initialize builds a fresh writer from the
 * current options, terminate closes it, and while uninitialized the write calls do nothing and
 * count returns 0.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.Initializable;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogFileWriter;

import java.util.Collection;

public class LogFile implements Initializable, LogFileWriter {

	private LogFileWriter writer;
	private Options options = new Options();
	private boolean initialized;

	public void initialize() throws Exception {

		if (initialized) {
			return;
		}

		this.writer = new LogFileWriterLog4j();
		// Options must be set before initialize; replacing them later does not reach the writer,
		// which keeps the object given here.
		this.writer.setOptions(this.options);
		this.writer.initialize();

		// Set only after the writer is initialized, so a throwing writer leaves this false and a
		// later call retries; a new writer per initialize also restarts count at 0.
		this.initialized = true;
	}

	public void terminate() {
		if (!initialized) {
			return;
		}
		this.writer.terminate();
		this.initialized = false;
	}

	public void restart() throws Exception {
		// nothing
	}

	public boolean isInitialized() {
		return initialized;
	}

	public Options getOptions() {
		return this.options;
	}

	public void setOptions(Options options) {
		this.options = options;
	}

	public void write(LogEvent event) {
		if (initialized) {
			this.writer.write(event);
		}
	}

	public void write(Collection<LogEvent> events) {
		if (initialized) {
			this.writer.write(events);
		}
	}

	public int count() {
		return initialized ? this.writer.count() : 0;
	}
}
