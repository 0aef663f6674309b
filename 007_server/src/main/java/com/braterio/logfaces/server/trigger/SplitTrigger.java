package com.braterio.logfaces.server.trigger;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.SystemClock;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Timestamped;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.util.RegexFactory;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Trigger engine for "split" mode. The configured event attribute is matched
 * against the split expression and its first group defines a lane; events are
 * counted per lane and each lane fires on its own.
 * 
 */
public class SplitTrigger implements TriggerEngine {

    final static Logger log = LogManager.getLogger(SplitTrigger.class);

    TriggerConfig trigger;
    RegexFactory formatter;
    Pattern splitPattern;
    private Pattern matchPattern;
    private EventAttribute attribute;
    /**
     * Lane value mapped to a list of logger timestamps (Long), kept in arrival order.
     */
    private Map groupedEvents = Maps.newHashMap();
    Timestamped clock = new SystemClock();
    /**
     * Built with this engine; it reads clock, trigger, lastEvent, formatter and splitPattern from
     * here.
     */
    private TriggerAction action = new SplitTriggerAction(this);
    LogEvent lastEvent;

    public SplitTrigger(TriggerConfig trigger) {
        this.trigger = trigger;
        this.formatter = RegexFactory.getInstance();
        reload();
    }

    public SplitTrigger(TriggerConfig trigger, String plugin) {
        this.trigger = trigger;
        this.formatter = RegexFactory.forPlugin(plugin);
        reload();
    }

    @Override
    public void close() {
        // do nothing
    }

    /**
     * When event arrives, first extract its lane for further grouping; then
     * evaluate other conditions of the trigger and fire notification if needed.
     */
    @Override
    public void onEvent(LogEvent event) {
        // determine lane
        String lane = extractKey(event);
        // Events whose attribute is missing, does not match, or matches without a group are
        // ignored entirely.
        if (lane == null) {
            return;
        }

        // add event reference to its lane
        List laneEvents = (List) groupedEvents.get(lane);
        if (laneEvents == null) {
            laneEvents = Lists.newArrayList();
            groupedEvents.put(lane, laneEvents);
        }
        laneEvents.add(event.getLoggerTimeStamp()); // timestamp is enough to tell us whether N events were gathered

        // check for counter
        if (laneEvents.size() < trigger.getCounter()) {
            return;
        }

        long now = clock.getTimestamp();

        // check min timespan if defined
        if (trigger.getTimespan() != 0) {
            // Timespan is in minutes. With timespan 5 and now 1,000,000 ms, the border is 700,000.
            // The oldest event's logger timestamp is compared with server time; events older than
            // the border are dropped and the remaining ones are counted again.
            long timeborder = now - 60000 * trigger.getTimespan();
            long oldestTime = (Long) laneEvents.get(0);
            if (oldestTime < timeborder) {
                while (!laneEvents.isEmpty() && (Long) laneEvents.get(0) < timeborder) {
                    laneEvents.remove(0);
                }
                if (laneEvents.size() < trigger.getCounter()) {
                    log.trace("misfire due to time span limitation");
                    return;
                }
            }
        }

        // check for frequency limitation
        if (trigger.getFrequency() != 0) {
            // Uses this lane's own fire time, so a firing in another lane does not hold this one
            // back. A lane that never fired reports 0 and passes.
            if (action.getLastFiredTime(lane) > now - trigger.getFrequency() * 60000) {
                log.trace("misfire due to frequency limitation");
                laneEvents.clear();
                return;
            }
        }

        // Copied so the action can resolve placeholders against the triggering event; fire() sets
        // it back to null.
        lastEvent = event.clone();
        fire(lane);
    }

    /**
     * Returns the first group of the split expression. A null attribute value makes the matcher
     * throw, which yields null.
     */
    protected String extractKey(LogEvent event) {
        try {
            String source = extractValue(event);
            Matcher ex = matchPattern.matcher(source);
            if (!ex.find()) {
                return null;
            }

            if (ex.groupCount() == 0) {
                return null;
            }
            else {
                return ex.group(1);
            }
        }
        catch (Exception e) {
            return null;
        }
    }

    protected String extractValue(LogEvent event) {
        switch (attribute) {
        case domainName:
            return event.getDomainName();
        case hostName:
            return event.getHostName();
        case loggerName:
            return event.getLoggerName();
        // The split setting that selects this attribute in reload() also serves as the property
        // name here.
        case mdc:
            String propName = trigger.getSplit();
            return (String) event.getProperties().get(propName);
        default:
            return event.getMessage();
        }
    }

    protected void fire(String lane) {
        action.fire(lane);
        lastEvent = null;

        List laneEvents = (List) groupedEvents.get(lane);
        // The lane starts empty again, so the next notification needs another full counter of
        // events.
        laneEvents.clear();

        trigger.setLastFireTime(clock.getTimestamp());
    }

    /**
     * Drops all lanes and the last event. The per-lane fire times kept by the action are not
     * cleared here.
     */
    @Override
    public void reload() {
        this.matchPattern = formatter.compile(trigger.getSplitEx());
        this.attribute = EventAttribute.fromString(trigger.getSplit());
        this.splitPattern = formatter.compile(trigger.getVarEx());
        groupedEvents.clear();
        trigger.setLastFireTime(0);
        lastEvent = null;
    }

    @Override
    public Timestamped getClock() {
        return clock;
    }

    @Override
    public void setClock(Timestamped clock) {
        this.clock = clock;
    }

    @Override
    public TriggerConfig getTrigger() {
        return trigger;
    }

    @Override
    public void setTrigger(TriggerConfig trigger) {
        this.trigger = trigger;
        reload();
    }

    @Override
    public TriggerAction getAction() {
        return action;
    }

    @Override
    public void setAction(TriggerAction action) {
        this.action = action;
    }

    @Override
    public List getEvents() {
        // Events are kept per lane and only as timestamps, so there is no single list to return.
        return Lists.newArrayList(); // because multi-triggered
    }

}
