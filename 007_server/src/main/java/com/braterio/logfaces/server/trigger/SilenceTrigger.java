/*
 * Fires when no matching event has arrived for the configured timespan. onEvent only moves
 * lastTriggerTime forward. close, called without an event, checks whether the silence has lasted
 * long enough. It also checks whether the notifier last fired outside the frequency window, and
 * fires if both checks pass. Firing restarts the silence window, so the next alert needs another
 * full timespan of quiet.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.SystemClock;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Timestamped;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SilenceTrigger implements TriggerEngine
{
	static final Logger LOG = LogManager.getLogger(SilenceTrigger.class);
	private long lastTriggerTime = 0;
	TriggerConfig config;
	Timestamped clock;
	private TriggerAction notifier;

	public SilenceTrigger(TriggerConfig trigger)
	{
		this.config = trigger;
		this.clock = new SystemClock(); // default clock
		this.notifier = new SilenceNotifier(this);
		lastTriggerTime = clock.getTimestamp();
	}

	@Override
	public void close()
	{
		long now = this.clock.getTimestamp();
		// With timespan 10, nothing fires until 600000 ms after the last event, reload or clock
		// change.
		if (now < lastTriggerTime + config.getTimespan() * 60000L) // absolute morotorium
		{
			return;
		}
		long lastTime = notifier.getLastFiredTime(null);
		// lastTime 0 means the notifier has never fired; otherwise, with frequency 30, a firing
		// within the last 1800000 ms holds this one back.
		if (lastTime > 0 && lastTime > now - config.getFrequency() * 60000L) // frequency morotorium
		{
			return;
		}
		fire();
	}

	@Override
	public void onEvent(LogEvent event)
	{
		lastTriggerTime = clock.getTimestamp();
	}

	@Override
	public void reload()
	{
		lastTriggerTime = clock.getTimestamp();
		config.setLastFireTime(0);
	}

	@Override
	public Timestamped getClock()
	{
		return clock;
	}

	@Override
	public void setClock(Timestamped clock)
	{
		// Changing the clock restarts the silence window from the new clock's time.
		this.clock = clock;
		lastTriggerTime = clock.getTimestamp();
	}

	protected void fire()
	{
		notifier.fire(null);
		// reload zeroes lastFireTime, so the fire time has to be set after it.
		reload();
		config.setLastFireTime(clock.getTimestamp());
	}

	@Override
	public TriggerConfig getTrigger()
	{
		return config;
	}

	@Override
	public void setTrigger(TriggerConfig config)
	{
		this.config = config;
		reload();
	}

	@Override
	public TriggerAction getAction()
	{
		return notifier;
	}

	@Override
	public void setAction(TriggerAction notifier)
	{
		this.notifier = notifier;
	}

	@Override
	public List getEvents()
	{
		return Lists.newArrayList();
	}
}
