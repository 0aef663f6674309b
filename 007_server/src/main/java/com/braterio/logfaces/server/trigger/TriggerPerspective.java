package com.braterio.logfaces.server.trigger;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.c.AbstractPerspective;
import com.braterio.logfaces.server.core.EventType;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventSource;
import com.braterio.logfaces.server.core.LogProcessor;
import com.braterio.logfaces.server.core.Timestamped;
import com.braterio.logfaces.server.pairing.PairedPerspective;
import com.braterio.logfaces.server.pairing.PairingManager;
import com.braterio.logfaces.server.receivers.EventRouter;
import com.braterio.logfaces.server.util.EventBus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event source which subscribes to a perspective and passes received events to
 * a trigger engine.
 * 
 */
public class TriggerPerspective implements LogEventSource {

    private Logger log = LogManager.getLogger(getClass());

    private TriggerConfig trigger;
    private TriggerEngine engine;
    private AbstractPerspective subscription;

    /**
     * Construct a new perspective for a trigger.
     * 
     * @param config
     *            trigger configuration
     */
    public TriggerPerspective(TriggerConfig config) {
        // Order matters. The subscription name needs the trigger, criteria in reconfigure need the
        // subscription, and bus registration comes last, after the engine exists.
        trigger = config;
        createSubscription();
        reconfigure(config);
        EventBus.getInstance().register(this);

        log.info(String.format("started trigger perspective '%s'", trigger.getDescription()));
    }

    /**
     * Handle conditions when LFS operational state changes: a heartbeat occurs,
     * patterns change or pairing changes.
     */
    @Subscribe
    public void onLfsEvent(LfsEvent event) {
        // Heartbeats reach the engine only while its trigger is enabled.
        if (event.is(EventType.HEARTBEAT) && engine.getTrigger().isEnabled()) {
            engine.close();
        }
        else if (event.is(EventType.PATTERNS_CHANGE)) {
            // The same engine and configuration are kept; only captured state is reset.
            engine.reload();
        }
        else if (event.is(EventType.PAIRING_CHANGED)) {
            int count = event.getInt();

            // Other combinations, such as local with no devices paired, leave the subscription
            // unchanged.
            if ((!isRemote() && count > 0) || (isRemote() && count == 0)) {
                // re-pairing is needed:
                // trigger is local and devices have been paired; or
                // trigger is remote and remote devices were removed
                log.info(String.format("re-pairing trigger perspective '%s'", trigger.getDescription()));

                // The new subscription starts without criteria or paused state, so both are
                // applied again.
                createSubscription();
                subscription.setCriteria(trigger.getCriteria());
                updatePausedState();
            }
        }
    }

    public void dispose() {
        subscription.stop();
        EventBus.getInstance().unregister(this);
    }

    /**
     * Dispatch an event to respective trigger engine.
     */
    @Override
    public void dispatch(LogEvent event) {
        // Goes to whichever engine reconfigure installed last.
        engine.onEvent(event);
    }

    @Override
    public void addListener(LogProcessor listener) {
        // do nothing
    }

    @Override
    public void removeListener(LogProcessor listener) {
        // do nothing
    }

    /**
     * Pause or resume the perspective.
     * 
     */
    public synchronized void updatePausedState() {
        log.info(String.format("%s trigger perspective '%s'", trigger.isEnabled() ? "resuming" : "pausing",
                trigger.getDescription()));
        if (trigger.isEnabled()) {
            subscription.resume();
        }
        else {
            subscription.pause();
        }
    }

    /**
     * Reads through the engine, which may hold a different config than the field if setTrigger was
     * called on the engine.
     */
    public TriggerConfig getTrigger() {
        return engine.getTrigger();
    }

    /**
     * (Re-)configure perspective with a given trigger. This creates a new trigger
     * engine matching the trigger mode.
     * 
     */
    public void reconfigure(TriggerConfig config) {
        trigger = config;

        // A new engine discards captured events, and any clock or action set earlier on the old
        // engine, so these must be set again.
        switch (trigger.getMode()) {
        case simple:
            engine = new ThresholdTrigger(trigger);
            break;
        case split:
            engine = new SplitTrigger(trigger);
            break;
        case silence:
            engine = new SilenceTrigger(trigger);
            break;
        default:
            engine = new ThresholdTrigger(trigger);
        }

        subscription.setCriteria(trigger.getCriteria());
        updatePausedState();
    }

    /**
     * Free all current perspective resources and create a new instance of
     * subscription, possibly paired.
     * 
     */
    private void createSubscription() {
        if (subscription != null) {
            subscription.stop();
        }

        // Named after the creation time; for example, 42 gives "trigger42".
        String name = String.format("trigger%d", trigger.getCreationTime());

        if (PairingManager.getInstance().isPaired()) {
            subscription = new PairedPerspective(name, trigger.getCriteria(), null);
        }
        else {
            subscription = new AbstractPerspective(name);
        }

        // A start failure is only logged, and the perspective keeps the subscription that failed
        // to start.
        try {
            // local data distributor
            subscription.setSource((LogEventSource) EventRouter.getInstance());
            subscription.setTarget(this);
            subscription.start();
        }
        catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    public Timestamped getClock() {
        return engine.getClock();
    }

    public void setClock(Timestamped clock) {
        engine.setClock(clock);
    }

    public void setAction(TriggerAction action) {
        engine.setAction(action);
    }

    public TriggerEngine getEngine() {
        return engine;
    }

    /**
     * Return a flag if this perspective is based on remote events.
     */
    public boolean isRemote() {
        // Decides the re-pairing branches in onLfsEvent.
        return subscription != null && subscription instanceof PairedPerspective;
    }
}
