/*
 * A perspective that feeds accepted log events into a trigger engine chosen from the config's
 * mode. Simple and unknown modes get a threshold engine, split a split engine and silence a
 * silence engine. It registers itself on the server event bus and closes the engine on every
 * heartbeat while the trigger is enabled. close removes it from the bus again. accept and refresh
 * both follow the config's enabled flag, so a disabled trigger neither matches events nor stays
 * active.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.core.EventType;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Timestamped;
import com.braterio.logfaces.server.c.AbstractPerspective;
import com.braterio.logfaces.server.receivers.EventRouter;
import com.braterio.logfaces.server.util.LfsEventBus;

public class TriggerFilter extends AbstractPerspective {
    private TriggerEngine strategy;

    public TriggerFilter(TriggerConfig config) {
        // The name is derived from the config's creation id, so each trigger config yields a
        // distinct perspective name.
        super(String.format("trigger%d", config.getCreationTime()));
        this.router = EventRouter.getInstance();
        // Registration precedes configure, so heartbeat delivery can start before the strategy
        // exists.
        LfsEventBus.getInstance().register(this);
        this.configure(config);
    }

    @Subscribe
    public void onEvent(LfsEvent e) {
        // Disabled triggers ignore heartbeats. All other event types are ignored regardless of
        // state.
        if (e.is(EventType.HEARTBEAT) && this.strategy.getTrigger().isEnabled()) {
            this.strategy.close();
        }
    }

    @Override
    public void close() {
        super.close();
        // Unregistering after the superclass close stops heartbeats from reaching this filter.
        LfsEventBus.getInstance().unregister(this);
    }

    @Override
    public boolean accept(LogEvent e) {
        // Gating here keeps a disabled trigger from passing events on to process, whatever the
        // criteria match.
        return this.strategy.getTrigger().isEnabled() ? super.accept(e) : false;
    }

    @Override
    public void process(LogEvent e) {
        this.strategy.onEvent(e);
    }

    /**
     * Synchronized so concurrent reconfiguration and enable changes do not interleave activate and
     * deactivate.
     */
    public synchronized void refresh() {
        if (this.strategy.getTrigger().isEnabled()) {
            this.activate();
        }
        else {
            this.deactivate();
        }
    }

    public TriggerConfig getConfig() {
        return this.strategy.getTrigger();
    }

    /**
     * Each call builds a new engine. Nothing here carries over the previous engine's clock or
     * action, so setStats and setContext apply only to the current strategy. The criteria are
     * taken from the config, and refresh then applies its enabled flag.
     */
    public void configure(TriggerConfig config) {
        switch (config.getMode()) {
            case simple:
                this.strategy = new ThresholdTrigger(config);
                break;
            case split:
                this.strategy = new SplitTrigger(config);
                break;
            case silence:
                this.strategy = new SilenceTrigger(config);
                break;
            default:
                this.strategy = new ThresholdTrigger(config);
        }
        this.setCriteria(config.getCriteria());
        this.refresh();
    }

    public Timestamped getStats() {
        return this.strategy.getClock();
    }

    public void setStats(Timestamped stats) {
        this.strategy.setClock(stats);
    }

    public void setContext(TriggerAction context) {
        this.strategy.setAction(context);
    }

    public TriggerEngine getStrategy() {
        return this.strategy;
    }
}
