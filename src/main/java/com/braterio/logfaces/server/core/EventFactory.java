/*
 * Turns incoming events, log4j events and plain or structured syslog messages, into LoggingEventVO
 * records and stamps each with a number from one shared counter. The counter is kept across
 * restarts in the sequence file: load reads it, save writes it back, and the lazily built
 * singleton loads once on first use. On the syslog path parseSyslog picks a builder by the event's
 * class, which fills domain, host through HostMappings, logger name, level, timestamp and message,
 * and then applyPattern lets named groups of an optional regex override those fields.
 * nextSequenceNumber is synchronized, so concurrent callers get distinct numbers.
 */
package com.braterio.logfaces.server.core;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.HostMappings;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import org.graylog2.syslog4j.SyslogConstants;
import org.graylog2.syslog4j.impl.message.structured.StructuredSyslogMessage;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.impl.event.SyslogServerEvent;
import org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;
import org.graylog2.syslog4j.util.SyslogUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventFactory implements Lifecycle {

	private static EventFactory instance;
	private static Logger log = LogManager.getLogger(EventFactory.class);

	/**
	 * Next number to hand out; persisted by save and restored by load.
	 */
	private long sequence = 0;

	private boolean loaded;
	private HostMappings enricher = HostMappings.getInstance();
	private Gson gson = new Gson();

	private EventFactory() {
	}

	public static synchronized EventFactory getInstance() {
		if (instance == null) {
			instance = new EventFactory();
			try {
				// Any exception escaping load is only logged; the instance is still returned.
				instance.load();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return instance;
	}

	@Override
	public void load() {

		// Reset first so a missing or unreadable file leaves numbering at 0; with no file the
		// method returns before loaded is set, so isLoaded stays false.
		sequence = 0;
		File seqFile = new File(EnvironmentPaths.getSequenceFile());
		if (!seqFile.exists()) {
			return;
		}

		BufferedReader bf = null;
		try {
			bf = new BufferedReader(new FileReader(seqFile));
			// Only the first line is read; an empty or non-numeric line is logged, sequence stays
			// 0, and loaded still becomes true below.
			sequence = Long.parseLong(bf.readLine());
		} catch (Exception e) {
			log.error("faile to init sequence number, error: {}", e.getMessage());
		} finally {
			if (bf != null)
				try {
					bf.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
		}

		loaded = true;
	}

	@Override
	public void save() {
		
		File seqFile = new File(EnvironmentPaths.getSequenceFile());
		
		FileWriter fw = null;
		try {
			// The file is overwritten with the bare decimal counter, the format load parses back.
			fw = new FileWriter(seqFile);
			fw.write(Long.toString(sequence));

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (fw != null)
				try {
					fw.flush();
					fw.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
		}
		
		// Marks the factory unloaded after saving; reload then calls load to set it again.
		loaded = false;
	}

	@Override
	public void reload() {
		save();
		load();
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	protected synchronized long nextSequenceNumber() {

		// wrap around before overflow
		if (sequence == Long.MAX_VALUE) {
			sequence = 0;
		}

		// Post-increment returns the current value, so a fresh counter yields 0, 1, 2 and so on.
		// Long.MAX_VALUE itself is never handed out: after MAX_VALUE - 1 the counter reads
		// MAX_VALUE, is reset above, and the next call returns 0.
		return sequence++;
	}

	public LogEvent createEvent() {
		LoggingEventVO eventVO = new LoggingEventVO();
		eventVO.setSequenceNumber(nextSequenceNumber());
		return eventVO;
	}

	public LogEvent toLoggingEvent(org.apache.logging.log4j.core.LogEvent event, boolean addTimestamp) {
		LoggingEventVO eventVO = new LoggingEventVO(event);
		// Host mapping runs before the number is assigned; with addTimestamp the event's own time
		// is replaced by the current time.
		enricher.enrich(eventVO);
		eventVO.setSequenceNumber(nextSequenceNumber());

		if (addTimestamp) {
			eventVO.setLoggerTimeStamp(new Date().getTime());
		}
		return eventVO;
	}

	public void enrich(LogEvent event) {

		enricher.enrich(event);

		// Only LoggingEventVO carries a sequence number here; other LogEvent types are enriched
		// but not numbered.
		if (event instanceof LoggingEventVO) {
			LoggingEventVO v = (LoggingEventVO) event;
			v.setSequenceNumber(nextSequenceNumber());
		}
	}

	public LogEvent parseSyslog(SyslogServerEventIF syslogEvent, String domain, Pattern pattern) {

		LoggingEventVO loggingEvent = null;
		if (syslogEvent instanceof StructuredSyslogServerEvent) {
			loggingEvent = fromStructuredSyslog((StructuredSyslogServerEvent) syslogEvent, domain);
		} else {
			// Any event that is not structured must be a SyslogServerEvent for this cast.
			loggingEvent = fromSyslog((SyslogServerEvent) syslogEvent, domain);
		}

		// Applied last so pattern groups override what the builders set.
		applyPattern(loggingEvent, pattern);

		return loggingEvent;
	}

	private LoggingEventVO fromSyslog(SyslogServerEvent syslogEvent, String domain) {

		String host = syslogEvent.getHost();
		Date date = syslogEvent.getDate();
		String message = syslogEvent.getMessage();
		// the server leaves the host it read at the head of the message
		if (!syslogEvent.isHostStrippedFromMessage() && host != null && message != null && message.startsWith(host + " ")) {
			// Example: host web1 and message "web1 disk full" leave "disk full".
			message = message.substring(host.length() + 1);
		}
		String syslogFacility = facilityName(syslogEvent);

		LoggingEventVO vo = new LoggingEventVO();
		vo.setSequenceNumber(nextSequenceNumber());
		// Plain syslog gives no application name, so a blank domain falls back to appliances; the
		// logger name is always syslog.FACILITY, e.g. syslog.USER.
		vo.setDomainName(StringUtils.isBlank(domain) ? "appliances" : domain);
		vo.setHostName(enricher.mapHost(host));
		vo.setLoggerName(String.format("%s.%s", "syslog", syslogFacility));
		vo.setLoggerLevel(toLfsLevel(syslogEvent).intLevel());
		vo.setLoggerTimeStamp(date != null ? date.getTime() : System.currentTimeMillis());
		vo.setMessage(StringUtils.isBlank(message) ? "" : message);

		return vo;
	}

	private LoggingEventVO fromStructuredSyslog(StructuredSyslogServerEvent syslogEvent, String domain) {

		String processId = syslogEvent.getProcessId();
		String message = syslogEvent.getMessage();
		StructuredSyslogMessage structuredMessage = null;

		try {
			// A null message throws here and, like any parse failure, is swallowed, leaving the
			// raw message and the event's process id in use.
			if (message.contains("[")) {
				structuredMessage = syslogEvent.getStructuredMessage();
			}
		} catch (Exception e) {
		}

		if (structuredMessage != null) {
			message = StringUtils.isBlank(structuredMessage.getMessage()) ? message
					: structuredMessage.getMessage();

			processId = StringUtils.isBlank(structuredMessage.getProcId()) ? processId : structuredMessage.getProcId();
		}

		String syslogFacility = facilityName(syslogEvent);

		LoggingEventVO vo = new LoggingEventVO();
		vo.setSequenceNumber(nextSequenceNumber());

		// Domain is chosen in order: the given domain, the application name, then appliances. The
		// logger name reuses it, so application shop with facility LOCAL0 gives shop.LOCAL0.
		String domainName = StringUtils.isBlank(domain) ? syslogEvent.getApplicationName() : domain;
		vo.setDomainName(StringUtils.isBlank(domainName) ? "appliances" : domainName);
		String host = syslogEvent.getHost();
		vo.setHostName(enricher.mapHost(host));
		vo.setLoggerName(String.format("%s.%s", vo.getDomainName(), syslogFacility));
		vo.setLoggerLevel(toLfsLevel(syslogEvent).intLevel());
		Date date = syslogEvent.getDate();
		vo.setLoggerTimeStamp(date != null ? date.getTime() : System.currentTimeMillis());
		vo.setMessage(StringUtils.isBlank(message) ? "" : message);
		// The process id is stored as the thread name.
		vo.setThreadName(StringUtils.isBlank(processId) ? "" : processId);

		if (structuredMessage != null) {
			Map<String, Map<String, String>> structuredData = structuredMessage.getStructuredData();
			if (structuredData != null) {

				try {
					// empty params are dropped, the rest become event properties
					for (String sdId : Lists.newArrayList(structuredData.keySet())) {
						Map<String, String> params = structuredData.get(sdId);
						for (String key : Lists.newArrayList(params.keySet())) {
							String value = params.get(key);
							if (StringUtils.isEmpty(value)) {
								params.remove(key);
								continue;
							}

							// Each param becomes a property named sdId.key, e.g. origin.ip; a
							// whitespace-only value passes isEmpty but is stored as an empty
							// string.
							vo.setProperty(String.format("%s.%s", sdId, key), StringUtils.isBlank(value) ? "" : value);
						}
					}

					vo.setProperty("syslog.data", gson.toJson(structuredData));

				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		return vo;
	}

	private void applyPattern(LoggingEventVO loggingEvent, Pattern pattern) {

		if (pattern == null)
			return;

		String message = loggingEvent.getMessage();

		Matcher matcher = pattern.matcher(message);

		// Only the first match is used; with no match the event is left as built.
		if (!matcher.find()) {
			return;
		}

		String domain = null;
		try {
			// group throws when the pattern has no group of that name, so each lookup is guarded
			// and a missing group leaves the field as it was.
			domain = matcher.group(EventAttribute.domainName.name());
			if (domain != null)
				loggingEvent.setDomainName(domain);
		} catch (Exception e) {
		}

		String host = null;
		try {
			host = matcher.group(EventAttribute.hostName.name());
			if (host != null)
				loggingEvent.setHostName(enricher.mapHost(host));
		} catch (Exception e) {
		}

		String logger = null;
		try {
			logger = matcher.group(EventAttribute.loggerName.name());
			if (logger != null)
				loggingEvent.setLoggerName(logger);
		} catch (Exception e) {
		}

		String thread = null;
		try {
			thread = matcher.group(EventAttribute.threadName.name());
			if (thread != null)
				loggingEvent.setThreadName(thread);
		} catch (Exception e) {
		}

		String msg = null;
		try {
			msg = matcher.group(EventAttribute.message.name());
			if (msg != null)
				loggingEvent.setMessage(msg);
		} catch (Exception e) {
		}

		for (String field : MdcMapping.getFieldNames()) {
			// Checked by looking for ?<field> in the pattern text, so only MDC fields the pattern
			// names are looked up.
			if (!pattern.toString().contains(String.format("?<%s>", field))) {
				continue;
			}
			try {
				String value = matcher.group(field);
				if (value != null) {
					loggingEvent.setProperty(field, value);
				}
			} catch (Exception e) {
			}
		}

	}

	private LfsLevel toLfsLevel(SyslogServerEventIF event) {

		if (event == null)
			return LfsLevel.INFO;

		// NOTICE folds into INFO and CRITICAL, ALERT and EMERGENCY all into FATAL; unknown levels
		// and a null event give INFO.
		switch (event.getLevel()) {
		case SyslogConstants.LEVEL_DEBUG:
			return LfsLevel.DEBUG;
		case SyslogConstants.LEVEL_INFO:
			return LfsLevel.INFO;
		case SyslogConstants.LEVEL_NOTICE:
			return LfsLevel.INFO;
		case SyslogConstants.LEVEL_WARN:
			return LfsLevel.WARN;
		case SyslogConstants.LEVEL_ERROR:
			return LfsLevel.ERROR;
		case SyslogConstants.LEVEL_CRITICAL:
			return LfsLevel.FATAL;
		case SyslogConstants.LEVEL_ALERT:
			return LfsLevel.FATAL;
		case SyslogConstants.LEVEL_EMERGENCY:
			return LfsLevel.FATAL;
		default:
			return LfsLevel.INFO;
		}

	}

	/**
	 * Upper-case name of the event's facility, e.g. "USER" or "LOCAL0". The event holds the
	 * facility number, the names are kept under the number shifted as in the priority.
	 */
	private String facilityName(SyslogServerEventIF event) {
		return SyslogUtility.getFacilityString(event.getFacility() << 3).toUpperCase();
	}
}
