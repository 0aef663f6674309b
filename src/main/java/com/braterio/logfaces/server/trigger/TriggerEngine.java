/*
 * Contract for trigger engines. Log events arrive through onEvent and bus ticks through
 * onHeartbeat, and reload rebuilds internal state from the current config. The clock and the
 * dispatcher can both be replaced.
 */
package com.braterio.logfaces.server.trigger;

import com.braterio.logfaces.server.core.Clock;
import com.braterio.logfaces.server.core.LogEvent;

import java.util.List;

public abstract interface TriggerEngine {
    public abstract void onEvent(LogEvent event);

    public abstract void onHeartbeat();

    public abstract void reload();

    public abstract Clock getClock();

    public abstract void setClock(Clock clock);

    public abstract TriggerConfig getConfig();

    public abstract void setConfig(TriggerConfig config);

    public abstract TriggerDispatcher getDispatcher();

    public abstract void setDispatcher(TriggerDispatcher dispatcher);

    public abstract List getPendingEvents();
}
