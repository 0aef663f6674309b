/*
 * Appends events to a UTF-8 file, one line per event laid out by a log4j2 pattern, with any
 * throwable text after it. start builds the layout and writer from the current config, so
 * setConfig must come before start. isRunning just means the writer is open, and stop closes it.
 * Output may stay buffered until flush or stop.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.DatabaseWriter;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LogConfigUtils;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.google.common.collect.Lists;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Writes events to the file named by the "file" setting, laid out by the log4j2 pattern of the
 * "format" setting (the message alone without one); an event's throwable lines follow its line.
 */
public class EventSinkImpl implements DatabaseWriter {

	private XmlProperties config = new XmlProperties();
	private Writer writer;
	private PatternLayout layout;
	private long eventCount;
	private long lastEventTime;

	@Override
	@SneakyThrows
	public synchronized void start() {
		if (isRunning()) {
			return;
		}
		// With no "format" setting, log4j2's default pattern is used: the message followed by a
		// line end.
		layout = LogConfigUtils.createPatternLayout(config.getString("format", PatternLayout.DEFAULT_CONVERSION_PATTERN));
		// Opened in append mode, so a restart adds to the existing file instead of truncating it.
		writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(config.getString("file"), true)), StandardCharsets.UTF_8);
		eventCount = 0;
		lastEventTime = 0;
	}

	@Override
	@SneakyThrows
	public synchronized void stop() {
		if (!isRunning()) {
			return;
		}
		writer.close();
		writer = null;
	}

	@Override
	public void restart() {
		// Because start reads the config again, a changed file or format takes effect here, and
		// the counters restart at zero.
		stop();
		start();
	}

	@Override
	public synchronized boolean isRunning() {
		return writer != null;
	}

	@Override
	public XmlProperties getConfig() {
		return config;
	}

	@Override
	public void setConfig(XmlProperties config) {
		this.config = config;
	}

	@Override
	@SneakyThrows
	public synchronized void write(LogEvent event) {
		// Must run after start, since the writer and layout are set only there.
		writer.write(layout.toSerializable(((LoggingEventVO) event).toLoggingEvent()));
		if (!StringUtils.isEmpty(event.getThrowableInfo())) {
			// %n ends the throwable text with the platform line separator.
			writer.write(String.format("%s%n", event.getThrowableInfo()));
		}
		eventCount++;
		// Keeps the timestamp of the most recently written event, which need not be the largest
		// one.
		lastEventTime = event.getLoggerTimeStamp();
	}

	@Override
	public synchronized void write(Collection events) {
		for (Object event : events) {
			write((LogEvent) event);
		}
	}

	@Override
	@SneakyThrows
	public synchronized void flush() {
		if (writer != null) {
			writer.flush();
		}
	}

	@Override
	public long getEventCount() {
		return eventCount;
	}

	@Override
	public Collection getPendingEvents() {
		// every event is written as it comes
		return Lists.newArrayList();
	}

	@Override
	public long getLastEventTime() {
		return lastEventTime;
	}
}
