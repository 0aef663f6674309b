/*
 * Fires when no events arrive for the configured timespan. Every onEvent moves lastCheck to now.
 * onHeartbeat fires once now passes lastCheck plus timespan minutes and the dispatcher's last fire
 * is outside the frequency window. After sending, fire calls reload, which resets lastCheck, so
 * another alert needs another full silent timespan.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.SystemClock;
import com.braterio.logfaces.server.core.Clock;
import com.braterio.logfaces.server.core.LogEvent;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SilenceTrigger implements TriggerEngine {

    static final Logger LOG = LogManager.getLogger(SilenceTrigger.class);

    /**
     * Time of the last event or reset, in clock milliseconds. Silence is measured from here.
     */
    private long lastCheck = 0;

    TriggerConfig config;

    Clock clock;

    private TriggerDispatcher action;

    public SilenceTrigger(TriggerConfig config)
    {
        this.config = config;
        this.clock = new SystemClock();
        this.action = new SilenceAction(this);
        // Starts the silence window at construction, not at the first event.
        this.lastCheck = clock.now();
    }

    @Override
    public void onHeartbeat()
    {
        long now = clock.now();
        // Example: timespan 10 and lastCheck 12:00:00 make every heartbeat before 12:10:00 return
        // here.
        if (now < this.lastCheck + this.config.getTimespan() * 60_000L) {
            return;
        }

        long lastFired = this.action.getLastFired(null); 
        // Example: frequency 30 and a fire at 12:05 block firing until after 12:35. A lastFired of
        // 0 never blocks.
        if (lastFired > 0 &&
            lastFired > now - this.config.getFrequency() * 60_000L) {
            return;
        }

        this.fire();
    }

    @Override
    public void onEvent(LogEvent event)
    {
        // The event's content is ignored; only its arrival restarts the window.
        this.lastCheck = clock.now();
    }

    @Override
    public void reload()
    {
        this.lastCheck = clock.now();
        this.config.setLastFired(0);
    }

    @Override
    public Clock getClock()
    {
        return this.clock;
    }

    @Override
    public void setClock(Clock clock)
    {
        this.clock = clock;
        // Reset to the new clock's now so the window is measured in that clock's time.
        this.lastCheck = clock.now();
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
    public void setDispatcher(TriggerDispatcher dispatcher)
    {
        this.action = dispatcher;
    }

    @Override
    public List getPendingEvents()
    {
        // No events are kept, so a new empty list is returned.
        return Lists.newArrayList();
    }
}
