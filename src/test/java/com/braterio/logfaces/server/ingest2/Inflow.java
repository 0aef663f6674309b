package com.braterio.logfaces.server.ingest2;

import static org.junit.jupiter.api.Assertions.fail;

import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.nio.file.Path;
import java.util.List;

/**
 * The router started on its own, behind the licence check, with a collector listening where the
 * perspectives would; receivers started directly hand their events to it.
 */
class Inflow {

	final EventCollector collector = new EventCollector();

	Inflow(Path home) {
		System.setProperty("lfs.home", home.toString());
		EventRouter.getInstance().start();
		EventRouter.getInstance().addListener(collector);
	}

	void close() {
		EventRouter.getInstance().stop();
	}

	/** Waits up to ten seconds for the collector to hold count events. */
	List<LoggingEventVO> await(int count) throws InterruptedException {
		for (int i = 0; i < 100 && collector.getEvents().size() < count; i++) {
			Thread.sleep(100);
		}
		List<LoggingEventVO> events = collector.getEvents();
		if (events.size() < count) {
			fail("expected " + count + " events, got " + events);
		}
		return events;
	}

	static XmlProperties receiver(String type, String protocol, int port, String format) {
		XmlProperties p = new XmlProperties();
		p.setProperty("type", type);
		p.setProperty("protocol", protocol);
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", port);
		p.setProperty("enabled", true);
		p.setProperty("description", "test " + protocol);
		if (format != null) {
			p.setProperty("format", format);
		}
		return p;
	}

	static LoggingEventVO find(List<LoggingEventVO> events, String message) {
		for (LogEvent e : events) {
			if (e.getMessage().startsWith(message)) {
				return (LoggingEventVO) e;
			}
		}
		StringBuilder seen = new StringBuilder();
		for (LogEvent e : events) {
			seen.append(" [").append(e.getHostName()).append('|').append(e.getLoggerName()).append('|').append(e.getMessage()).append(']');
		}
		fail("no event '" + message + "' in" + seen);
		return null;
	}
}
