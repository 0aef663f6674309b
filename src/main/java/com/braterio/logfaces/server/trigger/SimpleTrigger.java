/*
 * Fires when at least "counter" events fall within the last "timespan" minutes and the last fire
 * is older than "frequency" minutes. onEvent appends each event and re-evaluates, and heartbeats
 * call onEvent(null) to re-evaluate without adding one. isCovered trims events older than the
 * window unless the trigger is blocked; that hold, entered when the frequency limit stops a fire,
 * keeps events until the limit passes. fire delegates to SimpleAction, then reload clears the
 * events and the hold, and the fire time is recorded.
 */
package com.braterio.logfaces.server.trigger;

import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.braterio.logfaces.server.SystemClock;
import com.braterio.logfaces.server.core.Clock;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.util.PatternLibrary;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class SimpleTrigger implements TriggerEngine {

    static final Logger LOG = LogManager.getLogger(SimpleTrigger.class);

    //~ Instance fields ·······························································

    TriggerConfig config;

    /**
     * Held in arrival order and shared with SimpleAction, which reads it while building messages.
     * getPendingEvents returns this same list.
     */
    List events;

    Clock clock;
    
    private TriggerDispatcher action;

    /**
     * Compiled from the config's variable expression and used by SimpleAction to resolve pattern
     * variables.
     */
    Pattern pattern;

    /**
     * Set by SimpleAction for the duration of its sends.
     */
    boolean firing;

    private boolean blocked;

    //~ Methods ·······························································

    public SimpleTrigger(TriggerConfig config)
    {
        this.config = config;
        this.events = Lists.newArrayList();
        this.clock = new SystemClock();
        this.action = new SimpleAction(this);
        this.pattern = PatternLibrary.getInstance()
                .compile(config.getVariableExpression());
    }

    @Override
    public void onHeartbeat()
    {
        // don't heartbeat while still firing
        if (!this.firing) {
            // A null event re-runs the count and time checks without adding anything.
            this.onEvent(null);
        }
    }

    @Override
    public void onEvent(LogEvent event)
    {
        long now = this.clock.now();
        if (event != null) {
            this.events.add(event);
        }

        // if not enough events captured just return
        if (this.events.size() < this.config.getCounter()) {
            return;
        }

        if (event != null) {
            LOG.trace(String.format("trigger '%s' captured %d events",
                this.config.getName(),
                this.events.size()));
        }

        // enough events, check if covers the time space
        if (!this.isCovered()) {
            LOG.trace(String.format("trigger '%s' range %s - %s not covered",
                this.config.getName(),
                new DateTime(getFirstEventTime()).toString("HH:mm:ss"),
                new DateTime(now - this.config.getTimespan() * 60_000L).toString("HH:mm:ss")));
            // a hold that outlived the frequency limit ends, so the next pass trims stale events
            this.blocked = this.blocked && action.getLastFired(null) > now - this.config.getFrequency() * 60_000L;
            // Not enough events in the window to fire.
            return;
        }

        long lastFired = action.getLastFired(null);

        // Example: frequency 15, last fire at 10:00 and now 10:05: 10:00 is after 09:50, so the
        // trigger holds until 10:15.
        if (lastFired > 0 &&
            lastFired > now - this.config.getFrequency() * 60_000L) {
            this.blocked = true;
            LOG.trace(String.format("trigger '%s' email blocked until %s",
                this.config.getName(),
                new DateTime(lastFired + this.config.getFrequency() * 60_000L).toString("HH:mm:ss")));
            return;
        }

        this.fire();
    }

    protected boolean isCovered()
    {
        int count = 0;
        int required = this.config.getCounter();
        long now = clock.now();
        // Timespan 0 makes the cutoff 0, so every captured event counts.
        long cutoffDate = 
            this.config.getTimespan() > 0 ? now - this.config.getTimespan() * 60_000L : 0;

        // Iterates over a copy so events can be removed from the live list during the loop.
        for (LogEvent event : (ArrayList<LogEvent>)Lists.newArrayList(this.events)) {

            // Example: timespan 5 and now 12:00 make events stamped before 11:55 stale.
            if (event.getLoggerTimeStamp() < cutoffDate) {
                // trim if not in hold(blocked state)
                if (!this.blocked) {
                    this.events.remove(event);
                }
                continue;
            }

            count++;
            // Returns as soon as enough events are counted, so later events are not examined or
            // trimmed in this pass.
            if (count >= required) {
                return true;
            }
        }

        return false;        
    }

    protected long getFirstEventTime()
    {
        // Logger timestamp of the oldest retained event, or 0 when none is retained. Used only in
        // trace output.
        return this.events.isEmpty() ? 0 : ((LogEvent)this.events.get(0)).getLoggerTimeStamp();
    }

    @Override
    public void reload()
    {
        this.blocked = false;
        this.events.clear();
        this.config.setLastFired(0);
        // Recompiled so a changed variable expression in the config takes effect.
        this.pattern = PatternLibrary.getInstance()
                .compile(config.getVariableExpression());
    }

    @Override
    public Clock getClock()
    {
        return this.clock;
    }

    @Override
    public void setClock(Clock clock)
    {
        // Unlike SilenceTrigger, no state is reset when the clock changes.
        this.clock = clock;
    }

    protected void fire()
    {
        this.action.fire(null);
        // reload runs before setLastFired, because reload zeroes the config's last-fired value.
        this.reload();
        this.config.setLastFired(this.clock.now());
    }

    @Override
    public TriggerConfig getConfig()
    {
        return this.config;
    }

    @Override
    public void setConfig(TriggerConfig config)
    {
        this.config = config;
        this.reload();
    }

    @Override
    public TriggerDispatcher getDispatcher()
    {
        return action;
    }

    @Override
    public void setDispatcher(TriggerDispatcher action)
    {
        this.action = action;
    }

    @Override
    public List getPendingEvents()
    {
        return this.events;
    }

    //~ Extra methods ······························································

    /**
     * checks whether trigger is in 'hold' mode, i.e. captured enough 
     * events but is blocked from creating new alerts by adjacent email 
     * frequency
     */
    public boolean isBlocked()
    {
        return this.blocked;
    }
}
