package com.braterio.logfaces.server.trigger;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Timestamped;

import java.util.List;

/**
 * A generic interface for any trigger engine. These are instantiated based on
 * trigger mode (simple, split, silence).
 * 
 * Engines are constructed with a configuration object (TriggerConfig data) and
 * use a clock object (Timestamped) to tell the current time.
 * 
 * Engines need to invoke Action.send() or Action.attach() whenever needed.
 * 
 */
public interface TriggerEngine {

    /**
     * Called when a relevant LogEvent occurs.
     */
    void onEvent(LogEvent event);

    /**
     * Called on heartbeat events while the trigger is enabled.
     */
    void close();

    /**
     * Called when patterns change. This restarts the trigger, possibly dropping
     * some captured data but preserving its configuration.
     */
    void reload();

    /**
     * Return current clock instance used by this trigger to represent server time.
     * 
     */
    Timestamped getClock();

    /**
     * Set current clock instance. Trigger uses its timestamp to represent server
     * time.
     * 
     */
    void setClock(Timestamped clock);

    /**
     * Returns the configuration given to the constructor or to the last setTrigger call.
     */
    TriggerConfig getTrigger();

    /**
     * The engines shown call reload() here, so captured state is dropped.
     */
    void setTrigger(TriggerConfig trigger);

    /**
     * Return action object associated with this engine. Should not be null.
     * 
     */
    TriggerAction getAction();

    /**
     * Set action object associated with this engine. Action defines how trigger
     * should be fired.
     * 
     */
    void setAction(TriggerAction action);

    /**
     * Captured events of the engine; the split engine always returns a new empty list.
     */
    List getEvents();

}
