package com.braterio.logfaces.server.alerts;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.LongValueHolder;
import com.braterio.logfaces.server.SystemClock;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.jobs.EmailNotificationJob;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.TriggerVO;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Trigger counter and buffer
 */
@SuppressWarnings("unchecked")
public class TriggerBuffer {
    private final Logger log = Logger.getLogger(getClass().getName());
    protected TriggerVO trigger;
    /**
     * Parallel lists: eventTimes holds the clock reading at which the event at the same index
     * arrived, so the two are always added to and removed from together.
     */
    protected List events;
    protected List eventTimes;
    /**
     * All times are in milliseconds, because the minute settings are multiplied by 60000 before
     * they are compared with this clock.
     */
    protected LongValueHolder clock;

    public TriggerBuffer(TriggerVO trigger) {
        this.trigger = trigger;
        events = new ArrayList();
        eventTimes = new ArrayList();
        clock = new SystemClock();
    }

    public synchronized void append(LoggingEventVO event) {
        long currentTime = clock.getValue();
        // always add new event to collection
        events.add(event);
        eventTimes.add(new Long(currentTime));
        // Example: a time span of 5 gives a window of 300000 ms. If the oldest buffered event is
        // older than that, it is dropped. At most one event is dropped per call.
        if (events.size() >= trigger.getCounter()) {
            // the oldest event did not fit time span criteria
            // remove it as it never matches this rule
            if (getFirstEventTime() < currentTime - trigger.getTimeSpan() * 60000L) {
                log.trace("misfire due to time span limitation");
                removeOldestEvent();
            }
            // new events are coming too fast
            // purge oldest event as it may never fired
            else if (trigger.getLastFiredTime() > currentTime - trigger.getFrequency() * 60000L) {
                log.trace("misfire due to frequency limitation");
                removeOldestEvent();
            }
            else {
                // criteria met, generate report items
                fire();
            }
        }
    }

    /**
     * Returns 0 when empty. append never reaches that case because it adds the event first.
     */
    protected long getFirstEventTime() {
        // time of oldest event in collection
        return eventTimes.size() > 0 ? ((Long)eventTimes.get(0)).longValue() : 0;
    }

    protected long getLastEventTime() {
        // time of most recent item in collection
        return eventTimes.size() > 0 ? ((Long)eventTimes.get(eventTimes.size() - 1)).longValue() : 0;
    }

    protected void removeOldestEvent() {
        // remove oldest event from collection - log event and its time
        events.remove(0);
        eventTimes.remove(0);
    }

    /**
     * Writes every buffered event to a temp file using the trigger layout and queues it for
     * e-mail. On success the buffer is reset before the firing time is stored. reset zeroes the
     * last fired time, so the opposite order would lose it.
     */
    protected void fire() {
        try
        {
            // make log file based on layout and events collection
            Map mdcMappings = ServerConfig.getInstance().getMdcMappings();
            File logFile = Utils.makeTempFile();
            FileAppender appender = Utils.makeLogFileAppender(logFile.getPath(), trigger.getLayout());
            // append all buffered events to log
            for (Iterator i = events.iterator(); i.hasNext();) {
                LoggingEventVO event = (LoggingEventVO) i.next();
                appender.doAppend(event.toLoggingEvent(mdcMappings));
            }
            appender.close();
            // enqueue for notification
            EmailNotificationJob.start(logFile, trigger);
        } catch (Exception e) {
            // On failure the buffer and the last fired time are left as they were, so the next
            // append evaluates the same events again.
            EngineService.getInstance().addLastError(ErrorType.TRIGGER_FAILED_FIRE);
            log.error("", e);
            return;
        }

        // all collected entries belong to one file. this collector can be reset
        reset();

        // remember firing time
        trigger.setLastFiredTime(clock.getValue());
    }

    public synchronized void reset() {
        events.clear();
        eventTimes.clear();
        // Zero never blocks the frequency check in append, since no real clock reading falls
        // within frequency minutes of it.
        trigger.setLastFiredTime(0); // never was fired
    }

    ///////////////////////////////////////////////////////////////////////////
    // getters / setters

    public TriggerVO getTrigger() {
        return trigger;
    }

    public void setTrigger(TriggerVO trigger) {
        this.trigger = trigger;
    }

    public LongValueHolder getClock() {
        return clock;
    }

    public void setClock(LongValueHolder clock) {
        this.clock = clock;
    }
}
