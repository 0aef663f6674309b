package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.DatabaseWriter;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.google.common.collect.Lists;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;

/**
 * Writes events to the file named by the "file" setting, in the "format" setting: "xml" (log4j
 * XML events, as the XML receivers read them), "binary" (serialized events, as imports read them)
 * or, for anything else, one text line an event (and the throwable's lines after it).
 */
public class EventSinkImpl implements DatabaseWriter {

	private XmlProperties config = new XmlProperties();
	private OutputStream stream;
	private Writer writer;
	private ObjectOutputStream objects;
	private String format;
	private long eventCount;
	private long lastEventTime;

	@Override
	@SneakyThrows
	public synchronized void start() {
		if (isRunning()) {
			return;
		}
		format = config.getString("format", "text").toLowerCase();
		stream = new BufferedOutputStream(new FileOutputStream(config.getString("file")));
		if (format.contains("binary")) {
			objects = new ObjectOutputStream(stream);
		} else {
			writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
		}
		eventCount = 0;
		lastEventTime = 0;
	}

	@Override
	@SneakyThrows
	public synchronized void stop() {
		if (!isRunning()) {
			return;
		}
		if (objects != null) {
			objects.close();
		} else {
			writer.close();
		}
		stream = null;
		writer = null;
		objects = null;
	}

	@Override
	public void restart() {
		stop();
		start();
	}

	@Override
	public synchronized boolean isRunning() {
		return stream != null;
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
		if (objects != null) {
			objects.writeObject(event);
			objects.reset();
		} else if (format.contains("xml")) {
			writer.write(toXml((LoggingEventVO) event));
		} else {
			writer.write(toText((LoggingEventVO) event));
		}
		eventCount++;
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
		if (objects != null) {
			objects.flush();
		} else if (writer != null) {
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

	private String toText(LoggingEventVO e) {
		StringBuilder line = new StringBuilder();
		line.append(new DateTime(e.getLoggerTimeStamp()).toString("yyyy-MM-dd HH:mm:ss,SSS")).append(' ');
		line.append(LfsLevel.toLevel(e.getLoggerLevel()).name()).append(' ');
		line.append(e.getHostName()).append(' ').append(e.getDomainName()).append(' ');
		line.append('[').append(e.getThreadName()).append("] ").append(e.getLoggerName()).append(" - ");
		line.append(e.getMessage()).append(System.lineSeparator());
		if (e.isThrown()) {
			line.append(e.getThrowableInfo()).append(System.lineSeparator());
		}
		return line.toString();
	}

	private String toXml(LoggingEventVO e) {
		StringBuilder xml = new StringBuilder();
		xml.append(String.format("<log4j:event logger=\"%s\" timestamp=\"%d\" level=\"%s\" thread=\"%s\">%n",
				StringEscapeUtils.escapeXml10(e.getLoggerName()), e.getLoggerTimeStamp(),
				LfsLevel.toLevel(e.getLoggerLevel()).name(), StringEscapeUtils.escapeXml10(e.getThreadName())));
		xml.append(String.format("<log4j:message><![CDATA[%s]]></log4j:message>%n", e.getMessage()));
		if (e.isThrown()) {
			xml.append(String.format("<log4j:throwable><![CDATA[%s]]></log4j:throwable>%n", e.getThrowableInfo()));
		}
		if (!e.getLocClassName().isEmpty()) {
			xml.append(String.format("<log4j:locationInfo class=\"%s\" method=\"%s\" file=\"%s\" line=\"%s\"/>%n",
					StringEscapeUtils.escapeXml10(e.getLocClassName()), StringEscapeUtils.escapeXml10(e.getLocMethodName()),
					StringEscapeUtils.escapeXml10(e.getLocFileName()), e.getLocLineNumber()));
		}
		xml.append("<log4j:properties>").append(System.lineSeparator());
		xml.append(data("hostname", e.getHostName())).append(data("application", e.getDomainName()));
		for (Map.Entry<String, String> p : e.getProperties().entrySet()) {
			xml.append(data(p.getKey(), p.getValue()));
		}
		xml.append("</log4j:properties>").append(System.lineSeparator());
		xml.append("</log4j:event>").append(System.lineSeparator());
		return xml.toString();
	}

	private String data(String name, String value) {
		return String.format("<log4j:data name=\"%s\" value=\"%s\"/>%n", StringEscapeUtils.escapeXml10(name),
				StringEscapeUtils.escapeXml10(value));
	}
}
