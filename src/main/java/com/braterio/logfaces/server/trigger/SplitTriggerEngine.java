/*
 * Groups incoming log events by a key that a regular expression pulls out of one event attribute,
 * and fires a notification once any single key has collected enough events. onEvent buffers each
 * event under its key in eventsByKey. When a buffer reaches the configured counter, events older
 * than the time span are dropped and the frequency limit is checked against the dispatcher's last
 * fire time for that key. fireTrigger then hands the key to the dispatcher and clears the buffer.
 * The default dispatcher reads this engine's package-private fields directly, so the buffer and
 * lastEvent must still be in place while it runs. reload recompiles the patterns and resets all
 * buffered state.
 */
package com.braterio.logfaces.server.trigger;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.SystemClock;
import com.braterio.logfaces.server.core.Clock;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.util.PatternLibrary;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SplitTriggerEngine implements TriggerEngine {
    PatternLibrary patternUtil;
    TriggerConfig config;
    Pattern secondaryPattern;
    private EventAttribute attribute;
    private Pattern pattern;
    /**
     * Maps each extracted key to the list of events buffered for it. It is emptied by reload, and
     * a key's list is cleared after a fire or a frequency misfire.
     */
    Map eventsByKey = Maps.newHashMap();
    Clock clock = new SystemClock();
    /**
     * The notifier receives this engine and reads its config, clock, buffers, lastEvent and
     * patterns while it builds a notification.
     */
    private TriggerDispatcher dispatcher = new TriggerNotifier(this);
    /**
     * Holds a clone of the event that triggered the current fire, so that subject and body
     * templates can resolve placeholders from it. It is null at all other times.
     */
    LogEvent lastEvent;

    static final Logger log = LogManager.getLogger(SplitTriggerEngine.class);

    public SplitTriggerEngine(TriggerConfig config) {
        this.config = config;
        this.patternUtil = PatternLibrary.getInstance();
        this.reload();
    }

    public SplitTriggerEngine(TriggerConfig config, String patternsPath) {
        this.config = config;
        this.patternUtil = PatternLibrary.getInstance(patternsPath);
        this.reload();
    }

    @Override
    public void onHeartbeat() {

    }

    @Override
    public void onEvent(LogEvent evt) {
        String context = this.extractKey(evt);
        if(context == null) {
            return;
        }
        List list = (List) this.eventsByKey.get(context);
        if(list == null) {
            list = Lists.newArrayList();
            this.eventsByKey.put(context, list);
        }

        list.add(evt);
        // Example: with a counter of 3, the first two events for a key are only buffered.
        if(list.size() < this.config.getCounter()) {
            return;
        }

        // time span and frequency limits are configured in minutes
        long now = this.clock.now();
        if(this.config.getTimespan() != 0L) {
            // Example: timespan 5 gives 300000 ms, so with now at 1000000 the left bound is
            // 700000. Kept events older than that are dropped, and the rest must still reach the
            // configured count.
            long leftBound = now - this.config.getTimespan() * 60000L;
            // Walks backwards so that removing an entry does not shift the indexes still to be
            // visited.
            for(int i = list.size() - 1; i >= 0; i--) {
                if(((LogEvent) list.get(i)).getLoggerTimeStamp() < leftBound) {
                    list.remove(i);
                }
            }
            // The emptiness check means an empty buffer never fires, even when the counter is zero
            // or negative.
            if(list.isEmpty() || list.size() < this.config.getCounter()) {
                log.trace("misfire due to time span limitation");
                return;
            }
        }

        if(this.config.getFrequency() != 0L) {
            long lastEventLoggerTime = this.dispatcher.getLastFired(context);
            // Example: with frequency 10 the window is 600000 ms. A key last fired at 500000 with
            // now at 1000000 is inside the window (500000 > 400000), so it misfires. A key that
            // has never fired reports 0 and passes.
            if(lastEventLoggerTime > now - this.config.getFrequency() * 60000L) {
                log.trace("misfire due to frequency limitation");
                // Discards the buffer so that counting for this key starts again from zero.
                list.clear();
                return;
            }
        }

        // The clone is taken before firing because the notifier builds its templates from
        // lastEvent.
        this.lastEvent = evt.clone();
        this.fireTrigger(context);
    }

    /**
     * Returns capture group 1 of the first match, or null when nothing matches or the pattern has
     * no groups. Any exception while reading or matching also yields null, and onEvent then
     * ignores the event.
     */
    protected String extractKey(LogEvent evt) {
        try {
            String value = this.readAttribute(evt);
            Matcher matcher = this.pattern.matcher(value);

            if(!matcher.find()) {
                return null;
            } else return matcher.groupCount() == 0 ? null : matcher.group(1);
        } catch (Exception e) {
            return null;
        }
    }

    protected String readAttribute(LogEvent evt) {
        switch(this.attribute) {
            case domainName:
                return evt.getDomainName();
            case hostName:
                return evt.getHostName();
            case loggerName:
                return evt.getLoggerName();
            case mdc:
                // For MDC splitting, the value of the split setting is also used as the property
                // key.
                String key = this.config.getSplit();
                return evt.getProperties().get(key);
            default:
                return evt.getMessage();
        }
    }

    /**
     * The dispatcher runs first because it sends the buffered list and uses lastEvent. Both are
     * reset only after it returns.
     */
    protected void fireTrigger(String context) {
        this.dispatcher.fire(context);
        this.lastEvent = null;
        List el = (List) this.eventsByKey.get(context);
        el.clear();
        // Records a config-wide fire time, separate from the per-key times that the dispatcher
        // keeps.
        this.config.setLastFired(this.clock.now());
    }

    @Override
    public void reload() {
        // Called from both constructors and from setConfig, so every config change also discards
        // buffered events and the pending lastEvent.
        this.pattern = this.patternUtil.compile(this.config.getSplitExpression());
        this.attribute = EventAttribute.fromString(this.config.getSplit());
        this.secondaryPattern = this.patternUtil.compile(this.config.getVariableExpression());
        this.eventsByKey.clear();
        this.config.setLastFired(0L);
        this.lastEvent = null;
    }

    @Override
    public Clock getClock() {
        return this.clock;
    }

    @Override
    public void setClock(Clock newClock) {
        this.clock = newClock;
    }

    @Override
    public TriggerConfig getConfig() {
        return this.config;
    }

    @Override
    public void setConfig(TriggerConfig config) {
        this.config = config;
        this.reload();
    }

    @Override
    public TriggerDispatcher getDispatcher() {
        return this.dispatcher;
    }

    @Override
    public void setDispatcher(TriggerDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public List getPendingEvents() {
        // Always returns a new empty list; the buffered events are not exposed here.
        return Lists.newArrayList();
    }
}
