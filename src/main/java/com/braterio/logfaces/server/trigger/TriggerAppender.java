/*
 * Perspective that passes matching log events to a trigger engine picked by the configuration's
 * mode. The constructor names it from the config's creation id, attaches the event router,
 * registers on the event bus for heartbeats and applies the config. applyConfig swaps in a new
 * engine, installs the criteria as the filter and pauses or resumes to match the enabled flag.
 * While disabled, accepts rejects every event and heartbeats are not forwarded, so the engine sees
 * nothing.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.core.Clock;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.perspective.AbstractPerspective;
import com.braterio.logfaces.server.util.EventBus;

public class TriggerAppender extends AbstractPerspective {
	/**
	 * Replaced by each applyConfig; a clock or dispatcher set earlier belongs to the old engine
	 * and is not carried over.
	 */
	private TriggerEngine handler;
	
	public TriggerAppender(TriggerConfig config) {
		// The name comes from the config's creation id; for example id 42 gives "trigger42".
		super(String.format("trigger%d", config.getCreatedAt()));
		
		router = EventRouter.getInstance();
		// From here on onEvent receives every LfsEvent posted on the bus, until stop unregisters
		// it.
		EventBus.getInstance().register(this);
		applyConfig(config);
	}
    
    // BEGIN TAC @Subscribe events ------------------------------------------------------------------------------------

    @Subscribe
    public void onEvent(LfsEvent event) {
        // Only heartbeats are forwarded, and only while the current config is enabled.
        if (event.is(LfsEventType.HEARTBEAT) && handler.getConfig().isEnabled())
            handler.onHeartbeat();
    }
    
    // END TAC @Subscribe events --------------------------------------------------------------------------------------

    @Override
    public void stop() {
    	super.stop();
    	// Unregistering stops heartbeats from reaching a stopped appender.
    	EventBus.getInstance().unregister(this);
    }

    @Override
    public boolean accepts(LogEvent e) {
        // When disabled this returns false without consulting the inherited filter.
        return handler.getConfig().isEnabled() ? super.accepts(e) : false;
    }
    
    @Override
    public void handleEvent(LogEvent e) {
    	handler.onEvent(e);
    }
    
    public synchronized void refresh() {
        // Synchronized so that concurrent calls cannot interleave the pause and resume decisions.
        if (handler.getConfig().isEnabled())
            resume();
        else
            pause();
    }
    
    // BEGIN TAC implementation ---------------------------------------------------------------------------------------
    
    public TriggerConfig getConfig() {
        return handler.getConfig();
    }
    
    // END TAC implementation -----------------------------------------------------------------------------------------

	public void applyConfig(TriggerConfig config) {
		// The engine class follows the mode; any mode not listed falls back to the simple engine.
		switch (config.getMode()) {
			case simple:
				handler = new SimpleTrigger(config);
				break;
			case split:
				handler = new SplitTriggerEngine(config);
				break;
			case silence:
				handler = new SilenceTrigger(config);
				break;
			default:
				handler = new SimpleTrigger(config);
		}
		
		// The filter is set before refresh, so a resumed appender already matches on the new
		// criteria.
		setFilter(config.getCriteria());
		refresh();
	}

	// BEGIN sink/accept implementation -------------------------------------------------------------------------------

	public Clock getSink() {
		return handler.getClock();
	}

	public void setSink(Clock sink) {
		handler.setClock(sink);
	}
	
	public void accept(TriggerDispatcher d) {
		handler.setDispatcher(d);
	}
	
	public TriggerEngine getHandler() {
		return handler;
	}

	// END sink/accept implementation ---------------------------------------------------------------------------------
}
