/*
 * Connects one trigger config to an event subscription and an engine. The subscription, filtered
 * by the config's criteria, delivers matching log events to handleEvent, which forwards them to
 * the engine that setConfig picked from the trigger mode. Bus notices drive heartbeats, pattern
 * reloads and rebuilding the subscription when pairing changes. The config's enabled flag pauses
 * or resumes the subscription.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.core.Clock;
import com.braterio.logfaces.server.core.Detector;
import com.braterio.logfaces.server.core.EventSink;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.edition.PairingManager;
import com.braterio.logfaces.server.edition.PairedPerspective;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.perspective.AbstractPerspective;
import com.braterio.logfaces.server.util.EventBus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TriggerPerspective implements EventSink {
    private TriggerConfig config;
    private Logger log = LogManager.getLogger(getClass());
    private TriggerEngine engine;
    private AbstractPerspective subscription;

    /**
     * The config is stored first because rebuildSubscription needs its createdAt. The subscription
     * must exist before setConfig sets its filter and state. Bus registration comes last.
     */
    public TriggerPerspective(TriggerConfig config) {
        this.config = config;
        this.rebuildSubscription();
        this.setConfig(config);
        EventBus.getInstance().register(this);
        log.info(String.format("started trigger perspective '%s'", config.getName()));
    }

    @Subscribe
    public void onLfsEvent(LfsEvent evt) {
        // Heartbeats reach the engine only while the trigger is enabled.
        if(evt.is(LfsEventType.HEARTBEAT) && this.engine.getConfig().isEnabled()) {
            this.engine.onHeartbeat();
        } else if(evt.is(LfsEventType.PATTERNS_CHANGE)) {
            // For a split engine, reloading also discards all buffered events.
            this.engine.reload();
        } else if(evt.is(LfsEventType.PAIRING_CHANGED)) {
            int size = evt.getInt();
            // Rebuilds only when the subscription type disagrees with the pairing size. Example:
            // unpaired with size 2, or paired with size 0, triggers a rebuild; paired with size 2
            // does not. The new type follows the pairing manager's own state.
            if(!this.isPersistent() && size > 0 || this.isPersistent() && size == 0) {
                log.info(String.format("re-pairing trigger perspective '%s'", config.getName()));
                this.rebuildSubscription();
                // A new subscription starts with no filter or pause state, so both are applied
                // again.
                this.subscription.setFilter(this.config.getCriteria());
                this.updateState();
            }

        }
    }

    public void stop() {
        this.subscription.stop();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void handleEvent(LogEvent evt) {
        engine.onEvent(evt);
    }

    @Override
    public void addListener(Detector detector) {

    }

    @Override
    public void removeListener(Detector detector) {
    }

    public synchronized void updateState() {
        log.info(String.format("%s trigger perspective '%s'", new Object[]{this.config.isEnabled()?"resuming":"pausing", this.config.getName()}));
        if(this.config.isEnabled()) {
            this.subscription.resume();
        } else {
            this.subscription.pause();
        }

    }

    public TriggerConfig getConfig() {
        return this.engine.getConfig();
    }

    public void setConfig(TriggerConfig config) {
        this.config = config;
        // Any mode other than split or silence gets a SimpleTrigger. The replaced engine's
        // buffered events and fire history are discarded.
        switch(config.getMode()) {
            case simple:
                this.engine = new SimpleTrigger(config);
                break;
            case split:
                this.engine = new SplitTriggerEngine(config);
                break;
            case silence:
                this.engine = new SilenceTrigger(config);
                break;
            default:
                this.engine = new SimpleTrigger(config);
        }

        this.subscription.setFilter(config.getCriteria());
        this.updateState();
    }

    private void rebuildSubscription() {
        if(this.subscription != null) {
            this.subscription.stop();
        }

        // The subscription name is "trigger" followed by createdAt, for example "trigger1700".
        String name = String.format("trigger%d", new Object[]{Long.valueOf(this.config.getCreatedAt())});
        if(PairingManager.getInstance().isPairingActive()) {
            this.subscription = new PairedPerspective(name, this.config.getCriteria(), null);
        } else {
            this.subscription = new AbstractPerspective(name);
        }

        // Failures while wiring or starting the subscription are only logged. The subscription
        // object is kept.
        try {
            this.subscription.setRouter((EventSink) EventRouter.getInstance());
            this.subscription.setConsumer(this);
            this.subscription.start4();
        } catch (Exception ex) {
            this.log.error(ex.getMessage(), ex);
        }

    }

    public Clock getClock() {
        return this.engine.getClock();
    }

    public void setClock(Clock clock) {
        this.engine.setClock(clock);
    }

    public void setDispatcher(TriggerDispatcher dispatcher) {
        this.engine.setDispatcher(dispatcher);
    }

    public TriggerEngine getEngine() {
        return this.engine;
    }

    /**
     * True only for a paired subscription.
     */
    public boolean isPersistent() {
        return this.subscription != null && this.subscription instanceof PairedPerspective;
    }
}
