/*
 * Builds LoggingEventVO records from log4j events and syslog messages. Each record is stamped with
 * a sequence number, and that number survives restarts through a file named by Environment.
 * getInstance creates the single instance lazily and calls initialize to read the saved number;
 * terminate writes the current number back. Syslog input takes a BSD path or an RFC 5424 path.
 * Each path sets domain, host (through HostMappings), logger name, level, time and message. An
 * optional named-group regex can then override those fields and fill MDC-mapped properties.
 */
package com.braterio.logfaces.server.core;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.conf.HostMappings;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import org.graylog2.syslog4j.SyslogConstants;
import org.graylog2.syslog4j.util.SyslogUtility;
import org.graylog2.syslog4j.impl.message.structured.StructuredSyslogMessage;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.impl.event.SyslogServerEvent;
import org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log event factory, turning received input into log events for the server engine.
 *
 */
public class LogEventFactory implements Initializable {
	private static LogEventFactory instance = null;
	private static Logger log = Logger.getLogger(LogEventFactory.class);
	/**
	 * The next number to hand out; changed through newSequence, which is synchronized.
	 */
	private long sequence = 0;
	/**
	 * Set to true only after a saved number was read. A missing file makes initialize return early
	 * and leaves this false.
	 */
	private boolean initialized = false;
	private HostMappings hosts;
	
	private LogEventFactory() {
		hosts = HostMappings.getInstance();
	}
	
	/**
	 * A failure in initialize is logged, not thrown, so callers still get an instance that counts
	 * from 0.
	 */
	public static LogEventFactory getInstance() {
		if(instance == null) {
			instance = new LogEventFactory();
			try {
				instance.initialize();
			}
			catch(Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return instance;
	}
	
	@Override
	public void initialize() throws Exception {
		// Reset before reading, so a missing or unreadable file starts numbering at 0.
		sequence = 0;

		File file = new File(Environment.getSequenceFile());
		if(!file.exists()) {
			return;
		}
		
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			String line = br.readLine();
			// Only the first line is read. An empty file (null line) or non-numeric text throws
			// NumberFormatException, which leaves sequence at 0 and initialized false.
			sequence = Long.parseLong(line);
		} finally {
			br.close();
		}
		initialized = true;
	}

	@Override
	public void terminate() {
		try {
			File file = new File(Environment.getSequenceFile());
            FileWriter fWriter = new FileWriter(file);
            try {
                fWriter.write(Long.toString(sequence));

                fWriter.flush();
            } finally {
                fWriter.close();
            }
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		initialized = false;
	}

	@Override
	public void restart() throws Exception {
		terminate();
		initialize();
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Returns the current value and then increments it. At Long.MAX_VALUE it resets first, so
	 * after MAX_VALUE-1 the next number handed out is 0, and MAX_VALUE is never returned.
	 */
	protected synchronized long newSequence() {
		if(sequence == Long.MAX_VALUE) sequence = 0;
		return sequence++;
	}

	public LogEvent make() {
		LoggingEventVO vo = new LoggingEventVO();
		vo.setSequenceNumber(newSequence());
		return vo;
	}

	/**
	 * Host enrichment happens before numbering. With useServerTime, the sender's timestamp is
	 * replaced by the server clock.
	 */
	public LogEvent make(LoggingEvent event, boolean useServerTime) {
		LoggingEventVO vo = new LoggingEventVO(event);
        hosts.enrich(vo);
		vo.setSequenceNumber(newSequence());
		if (useServerTime) {
			vo.setLoggerTimeStamp(new Date().getTime());
		}

		return vo;
	}
	
	/**
	 * Enriches any LogEvent but renumbers only LoggingEventVO instances.
	 */
	public void postprocess(LogEvent event) {
        hosts.enrich(event);
		if(event instanceof LoggingEventVO) {
			LoggingEventVO vo = (LoggingEventVO)event;
			vo.setSequenceNumber(newSequence());
		}
	}
	
	/**
	 * Structured events take the RFC 5424 path; anything else is cast to SyslogServerEvent. The
	 * pattern runs last, so its groups override the parsed fields.
	 */
	public LogEvent make(SyslogServerEventIF event, String domain, Pattern pattern) {
		LoggingEventVO vo;
		if(event instanceof StructuredSyslogServerEvent) {
			vo = rfc5424SyslogEvent((StructuredSyslogServerEvent)event, domain);
		}
		else {
			vo = bsdSyslogEvent((SyslogServerEvent)event, domain);
		}
		applyPattern(vo, pattern);
		return vo;
	}
	
	private LoggingEventVO bsdSyslogEvent(SyslogServerEvent event, String domain) {
		String hostName = event.getHost();
		Date date = event.getDate();
		String message = event.getMessage();
        // the event holds the facility number (priority >> 3); the names are keyed by number << 3
        String facility = SyslogUtility.getFacilityString(event.getFacility() << 3);
        // An unknown facility number falls back to "DEFAULT", giving the logger name
        // "syslog.DEFAULT".
        if(facility == null) facility = "DEFAULT";

		LoggingEventVO vo = new LoggingEventVO();
		vo.setSequenceNumber(newSequence());

		// A blank caller domain becomes "appliances".
		vo.setDomainName(StringUtils.isBlank(domain) ? "appliances" : domain);
		
		vo.setHostName(hosts.mapHost(hostName));
        vo.setLoggerName(String.format("%s.%s", "syslog", facility.toUpperCase()));
        vo.setLoggerLevel(getLevel(event).toInt());
		// A message without a date is stamped with the time it was received.
		vo.setLoggerTimeStamp(date != null ? date.getTime() : System.currentTimeMillis());

	    vo.setMessage(StringUtils.isBlank(message) ? "" : message);
	    return vo;
	}
	
	private LoggingEventVO rfc5424SyslogEvent(StructuredSyslogServerEvent event, String domain) {
		String processId = event.getProcessId();
		String message = event.getMessage();
		StructuredSyslogMessage struct = null;
		try {
			// Structured data is parsed only when the message contains '['. Any failure, including
			// a null message, is swallowed and leaves struct null, so the raw message is used.
			if(message.contains("[")) {
				struct = event.getStructuredMessage();
			}
		}
		catch(Exception e) {
		}
		
		if(struct != null) {
			// Structured values replace the raw message and process id only when they are not
			// blank.
			message   = StringUtils.isBlank(struct.getMessage())    ? message   : struct.getMessage();
			processId = StringUtils.isBlank(struct.getProcId())     ? processId : struct.getProcId();
		}
		
        String facility = SyslogUtility.getFacilityString(event.getFacility() << 3);
        if(facility == null) facility = "DEFAULT";
		
		LoggingEventVO vo = new LoggingEventVO();
		vo.setSequenceNumber(newSequence());
		// Domain falls back from the caller's value, to the event's application name, to
		// "appliances".
		domain = StringUtils.isBlank(domain) ? event.getApplicationName() : domain;
		domain = StringUtils.isBlank(domain) ? "appliances" : domain;
		vo.setDomainName(domain);
		
		final String hostName = event.getHost();
		
		vo.setHostName(hosts.mapHost(hostName));
        // Unlike the BSD path, the prefix is the resolved domain: domain "app" with facility
        // string "x" gives "app.X".
        vo.setLoggerName(String.format("%s.%s", vo.getDomainName(), facility.toUpperCase()));
        vo.setLoggerLevel(getLevel(event).toInt());
		Date date = event.getDate();
		vo.setLoggerTimeStamp(date != null ? date.getTime() : System.currentTimeMillis());
		
	    vo.setMessage(StringUtils.isBlank(message) ? "" : message);
		vo.setThreadName(StringUtils.isBlank(processId) ? "" : processId);
		
		// Every structured-data element is flattened into plain properties, with blank values
		// stored as "". A name that appears in more than one element keeps the value set last.
		if(struct != null) {
			Map<String, Map<String, String>> data = struct.getStructuredData();
			if(data != null) {
				Collection<Map<String, String>> values = data.values();
				for(Map<String,String> params : values) {
					Set<String> keys = params.keySet();
					for(String key: keys) {
						String value = params.get(key);
						vo.setProperty(key, StringUtils.isBlank(value) ? "" : value);
					}
				}
			}
		}
		
		return vo;
	}

	private void applyPattern(LoggingEventVO vo, Pattern pattern) {
		if(pattern == null) {
			return;
		}
		
		Matcher matcher = pattern.matcher(vo.getMessage());
		
		// Only the first match is used; no match leaves the record unchanged.
		if(!matcher.find()) return;
		
		// Each named group is read in its own try, because group() throws when the pattern does
		// not declare that name. A missing group is skipped on its own, and a declared group that
		// did not take part in the match returns null and is ignored.
		try {
			String match = matcher.group(EventAttribute.domainName.name());
			if(match != null) {
				vo.setDomainName(match);
			}
		}
		catch(Exception e) {
		}

		try {
			String match = matcher.group(EventAttribute.hostName.name());
			if(match != null) {
				// A host taken from the message goes through the same mapHost lookup as the syslog
				// host.
				vo.setHostName(hosts.mapHost(match));
			}
		}
		catch(Exception e) {
		}

		
		try {
			String match = matcher.group(EventAttribute.loggerName.name());
			if(match != null) {
				vo.setLoggerName(match);
			}
		}
		catch(Exception e) {
		}
		
		try {
			String match = matcher.group(EventAttribute.message.name());
			if(match != null) {
				vo.setMessage(match);
			}
		}
		catch(Exception e) {
		}
		
		Collection<String> mappedNames = MdcMap.getNames();
		for(String name : mappedNames) {
			// Checks the pattern text for "?<name>" first, so only MDC names that the regex
			// declares are looked up.
			if(!pattern.toString().contains(String.format("?<%s>", name))) {
				continue;
			}
			
			try {
				String match = matcher.group(name);
				if(match != null) {
					vo.setProperty(name, match);
				}
			}
			catch(Exception e) {
			}
		}
	}
	
	/**
	 * NOTICE maps to INFO; CRITICAL, ALERT and EMERGENCY map to FATAL; a null event or an unknown
	 * level gives INFO.
	 */
	private Level getLevel(SyslogServerEventIF event) {
		if(event == null) {
			return Level.INFO;
		}
		
		switch(event.getLevel()) {
			case SyslogConstants.LEVEL_DEBUG:
				return Level.DEBUG;
			case SyslogConstants.LEVEL_INFO:
				return Level.INFO;
			case SyslogConstants.LEVEL_NOTICE:
				return Level.INFO;
			case SyslogConstants.LEVEL_WARN:
				return Level.WARN;
			case SyslogConstants.LEVEL_ERROR:
				return Level.ERROR;
			case SyslogConstants.LEVEL_CRITICAL:
				return Level.FATAL;
			case SyslogConstants.LEVEL_ALERT:
				return Level.FATAL;
			case SyslogConstants.LEVEL_EMERGENCY:
				return Level.FATAL;
			default:
				return Level.INFO;
		}
	}
}
