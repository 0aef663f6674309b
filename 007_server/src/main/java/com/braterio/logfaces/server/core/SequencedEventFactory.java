/*
 * Turns Log4j and syslog input into LoggingEventVO events and gives each a number from one shared
 * counter. The class is a single instance, created on the first getInstance call. start3 reads the
 * counter from the sequence file and stop3 writes it back, so numbering carries on after a
 * restart. For syslog input, fromSyslog picks the structured or plain converter by the event's
 * type. applyPattern then lets named regex groups in the message replace fields. Every conversion
 * draws numbers from the synchronized nextSequenceNumber.
 */
package com.braterio.logfaces.server.core;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.braterio.logfaces.server.conf.ConfigKeys;
import com.braterio.logfaces.server.conf.EventEnricher;
import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import org.graylog2.syslog4j.SyslogFacility;
import org.graylog2.syslog4j.SyslogLevel;
import org.graylog2.syslog4j.impl.message.structured.StructuredSyslogMessage;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.impl.event.SyslogServerEvent;
import org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SequencedEventFactory implements Lifecycle {

    private static SequencedEventFactory instance = null;

    private static Logger logger = LogManager.getLogger(SequencedEventFactory.class);

    /**
     * Holds the next number to hand out, not the last one used.
     */
    private long sequenceNumber = 0L;

    /**
     * Read by isActive; start3 sets it even when parsing the file fails.
     */
    private boolean loaded;

    private EventEnricher enricher = EventEnricher.getInstance();

    private Gson gson = new Gson();

    private SequencedEventFactory() {

    }

    /**
     * Synchronized so that only one instance is built and start3 runs once; a failure in start3 is
     * logged and the instance is still returned.
     */
    public static synchronized SequencedEventFactory getInstance() {
        if (instance == null) {
            instance = new SequencedEventFactory();
            try {
                instance.start3();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        return instance;
    }

    @Override
    public void start3() {
        // Reset first so that a missing or unreadable file makes numbering start at zero.
        sequenceNumber = 0;
        File file = new File(PathConfig.getSequenceFilePath());
        // With no file, the method returns before setting loaded, so isActive keeps its earlier
        // value.
        if (!file.exists()) {
            return;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // Only the first line is parsed; a file holding "1042" makes the next event get 1042,
            // while an empty or non-numeric file is caught and logged, leaving 0.
            sequenceNumber = Long.parseLong(reader.readLine());
        } catch (Exception e) {
            logger.error("faile to init sequence number, error: {}", e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        loaded = true;
    }

    @Override
    public void stop3() {
        File file = new File(PathConfig.getSequenceFilePath());
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            // Writes the number not yet handed out: after events 0 to 41 the file holds "42", so
            // start3 resumes there without reuse.
            writer.write(Long.toString(sequenceNumber));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        loaded = false;
    }

    @Override
    public void restart() {
        // Saving before reloading keeps the counter's value across the round trip.
        stop3();
        start3();
    }

    @Override
    public boolean isActive() {
        return loaded;
    }

    /**
     * Returns the current value, then increments it, so a counter at 5 returns 5 and leaves 6; at
     * Long.MAX_VALUE it wraps to 0 first, so that value itself is never returned.
     */
    protected synchronized long nextSequenceNumber() {
        if (sequenceNumber == Long.MAX_VALUE) {
            sequenceNumber = 0;
        }
        return sequenceNumber++;
    }

    public LogEvent newEvent() {
        LoggingEventVO event = new LoggingEventVO();
        event.setSequenceNumber(nextSequenceNumber());
        return event;
    }

    public LogEvent fromLog4jEvent(org.apache.logging.log4j.core.LogEvent e,
                                   boolean addTimestamp) {
        LoggingEventVO event = new LoggingEventVO(e);
        // Enrichment runs before numbering; when addTimestamp is true, the event's time becomes
        // the server's receipt time.
        enricher.enrich(event);
        event.setSequenceNumber(nextSequenceNumber());
        if (addTimestamp) {
            event.setLoggerTimeStamp(new Date().getTime());
        }
        return event;
    }

    /**
     * Enriches any LogEvent, but only a LoggingEventVO gets a new sequence number, replacing any
     * it had.
     */
    public void enrich(LogEvent e) {
        enricher.enrich(e);
        if (e instanceof LoggingEventVO) {
            LoggingEventVO event = (LoggingEventVO) e;
            event.setSequenceNumber(nextSequenceNumber());
        }
    }

    public LogEvent fromSyslog(SyslogServerEventIF e, String applicationName,
                               Pattern pattern) {
        e.getInetAddress();
        LoggingEventVO event = null;
        // Structured events take their own path; any other implementation is cast to
        // SyslogServerEvent.
        if (e instanceof StructuredSyslogServerEvent) {
            event = fromStructuredSyslogEvent(
                    (StructuredSyslogServerEvent) e, applicationName);
        } else {
            event = fromSyslogEvent((SyslogServerEvent) e, applicationName);
        }

        // The pattern runs after conversion, so its named groups override the fields set from
        // syslog.
        applyPattern(event, pattern);
        return event;
    }

    private LoggingEventVO fromSyslogEvent(SyslogServerEvent e, String applicationName) {
        String host = e.getHost();
        java.util.Date date = e.getDate();
        String message = e.getMessage();
        SyslogFacility facility = e.getFacility();
        if (facility == null) {
            facility = SyslogFacility.DEFAULT;
        }

        LoggingEventVO event = new LoggingEventVO();
        event.setSequenceNumber(nextSequenceNumber());
        // A blank application name falls back to "appliances".
        event.setDomainName(StringUtils.isBlank(applicationName) ? "appliances" : applicationName);
        event.setHostName(enricher.resolveHostName(host));
        // The logger name is "syslog." plus the facility enum's name, with DEFAULT used when the
        // facility is absent.
        event.setLoggerName(String.format("%s.%s", "syslog", facility.name()));
        event.setLoggerLevel(toLevel(e).intLevel());
        // When the event has no date, the current time is used instead.
        event.setLoggerTimeStamp(date != null ? date.getTime() : System.currentTimeMillis());
        event.setMessage(StringUtils.isBlank(message) ? "" : message);
        return event;
    }

    private LoggingEventVO fromStructuredSyslogEvent(
            StructuredSyslogServerEvent e, String applicationName) {
        String host = e.getHost();
        java.util.Date date = e.getDate();
        String message = e.getMessage();
        String processId = e.getProcessId();

        StructuredSyslogMessage structuredSysLogMessage = null;
        try {
            // Structured parsing is only tried when the raw message contains "["; parse errors are
            // swallowed, and the event is built from the raw fields.
            if (message.contains("[")) {
                structuredSysLogMessage = e.getStructuredMessage();
            }
        } catch (Exception ignore) {
        }
        if (structuredSysLogMessage != null) {
            // Parsed values replace the raw message and process id only when they are not blank.
            message = StringUtils.isBlank(
                    structuredSysLogMessage.getMessage()) ? message : structuredSysLogMessage
                    .getMessage();
            processId = StringUtils.isBlank(structuredSysLogMessage.getProcId()) ? processId
                            : structuredSysLogMessage.getProcId();
        }

        SyslogFacility facility = e.getFacility();
        if (facility == null) {
            facility = SyslogFacility.DEFAULT;
        }

        LoggingEventVO event = new LoggingEventVO();
        event.setSequenceNumber(nextSequenceNumber());
        // A non-blank caller-supplied name wins over the event's own application name; when both
        // are blank, "appliances" is used.
        applicationName = StringUtils.isBlank(applicationName) ? e.getApplicationName()
                : applicationName;
        event.setDomainName(StringUtils.isBlank(applicationName) ? "appliances" : applicationName);
        event.setHostName(this.enricher.resolveHostName(host));
        // Unlike the plain path, the logger name starts with the domain, for example "myapp." plus
        // the facility name.
        event.setLoggerName(String.format("%s.%s", event.getDomainName(), facility.name()));
        event.setLoggerLevel(toLevel(e).intLevel());
        event.setLoggerTimeStamp(date != null ? date.getTime() : System.currentTimeMillis());
        event.setMessage(StringUtils.isBlank(message) ? "" : message);
        // The syslog process id is stored as the thread name.
        event.setThreadName(StringUtils.isBlank(processId) ? "" : processId);

        if (structuredSysLogMessage != null) {
            Map structuredData = structuredSysLogMessage.getStructuredData();
            if (structuredData != null) {
                try {
                    // Loops over copies of the key sets because removing from p inside the loop
                    // would otherwise break iteration over its live key set.
                    for (String id : (ArrayList<String>) Lists.newArrayList(structuredData.keySet())) {
                        Map p = (Map) structuredData.get(id);
                        for (String key : (ArrayList<String>) Lists.newArrayList(p.keySet())) {
                            String value = (String) p.get(key);
                            // Empty values are removed so they are left out of the JSON below;
                            // others become properties named id.key, for example "origin.ip".
                            if (StringUtils.isEmpty(value)) {
                                p.remove(key);
                            } else {
                                event.setProperty(String.format("%s.%s", id, key), StringUtils.isBlank(value) ? "" : value);
                            }
                        }
                    }

                    // The remaining structured data is also stored whole as JSON; a non-String
                    // value fails the cast and is logged, keeping the properties set before it.
                    event.setProperty("syslog.data", gson.toJson(structuredData));
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }

        return event;
    }

    /**
     * Only the first match found by find() is used. Each group is read in its own try, so a
     * missing group is ignored and a pattern may define any subset of attributes.
     */
    private void applyPattern(LoggingEventVO event, Pattern pattern) {
        if (pattern == null) {
            return;
        }

        // Every group comes from this matcher over the original message, so setting the message
        // below does not affect the other groups.
        Matcher matcher = pattern.matcher(event.getMessage());

        if (!matcher.find()) {
            return;
        }

        try {
            String v = matcher.group(EventAttribute.domainName.name());
            if (v != null) {
                event.setDomainName(v);
            }
        } catch (Exception ignore) {
        }

        try {
            String v = matcher.group(EventAttribute.hostName.name());
            if (v != null) {
                // A captured host goes through the same name resolution as the syslog host.
                event.setHostName(this.enricher.resolveHostName(v));
            }
        } catch (Exception ignore) {
        }

        try {
            String v = matcher.group(EventAttribute.loggerName.name());
            if (v != null) {
                event.setLoggerName(v);
            }
        } catch (Exception ignore) {
        }

        try {
            String v = matcher.group(EventAttribute.threadName.name());
            if (v != null) {
                event.setThreadName(v);
            }
        } catch (Exception ignore) {
        }

        try {
            String v = matcher.group(EventAttribute.message.name());
            if (v != null) {
                event.setMessage(v);
            }
        } catch (Exception ignore) {
        }

        // Configured property names are tried only when the pattern source contains "?<name>",
        // which skips the lookup of groups the pattern lacks.
        for (String k : (Collection<String>) ConfigKeys.getPropertyNames()) {
            if (!pattern.toString().contains(String.format("?<%s>", k))) {
                continue;
            }
            try {
                String v = matcher.group(k);
                if (v != null) {
                    event.setProperty(k, v);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Maps syslog severity onto server levels: NOTICE becomes INFO, and CRITICAL, ALERT and
     * EMERGENCY all become FATAL. A null event or any other level gives INFO.
     */
    private LfsLevel toLevel(SyslogServerEventIF e) {
        if (e == null) {
            return LfsLevel.INFO;
        }
        SyslogLevel l = e.getLevel();
        switch (l) {
        case DEBUG:
            return LfsLevel.DEBUG;
        case INFO:
            return LfsLevel.INFO;
        case NOTICE:
            return LfsLevel.INFO;
        case WARN:
            return LfsLevel.WARN;
        case ERROR:
            return LfsLevel.ERROR;
        case CRITICAL:
        case ALERT:
        case EMERGENCY:
            return LfsLevel.FATAL;
        default:
            return LfsLevel.INFO;
        }
    }
}
