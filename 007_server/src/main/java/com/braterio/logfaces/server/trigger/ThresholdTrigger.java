/*
 * Fires when at least the configured count of events falls inside a sliding timespan window.
 * onEvent appends each event and checks the count with hasEnoughEvents, which also purges events
 * older than the window. It then fires through the notifier, unless the notifier's last firing is
 * still within the frequency window. While that limit holds the trigger blocked, old events are
 * kept instead of purged. close runs the same check without adding an event, unless flushed is
 * set.
 */
package com.braterio.logfaces.server.trigger;

import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.braterio.logfaces.server.SystemClock;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Timestamped;
import com.braterio.logfaces.server.util.RegexFactory;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class ThresholdTrigger implements TriggerEngine
{
	static final Logger LOG = LogManager.getLogger(ThresholdTrigger.class);
	TriggerConfig config;
	List events;
	Timestamped clock;
	private TriggerAction notifier;
	Pattern pattern;
	boolean flushed;
	private boolean blocked;

	public ThresholdTrigger(TriggerConfig trigger)
	{
		this.config = trigger;
		this.events = Lists.newArrayList();
		this.clock = new SystemClock();  // default clock
		this.notifier = new SimpleTriggerAction(this);
		this.pattern = RegexFactory.getInstance().compile(trigger.getVarEx());
	}

	@Override
	public void close()
	{
		if (!flushed)
		{
			// A null event re-checks the stored events without adding one.
			onEvent(null);
		}
	}

	@Override
	public void onEvent(LogEvent event)
	{
		long now = clock.getTimestamp();
		if (event != null)
		{
			events.add(event);
		}
		// Fewer stored events than the counter can never reach the threshold, whatever their age.
		if (events.size() < config.getCounter())
		{
			return;
		}
		if (event != null)
		{
			LOG.trace(String.format("trigger '%s' captured %d events",
					config.getDescription(), events.size()));
		}
		if (!hasEnoughEvents())
		{
			LOG.trace(String.format("trigger '%s' range %s - %s not covered",
					config.getDescription(),
					new DateTime(oldestTime()).toString("HH:mm:ss"),
					new DateTime(now - config.getTimespan() * 60000L).toString("HH:mm:ss")));
			// a hold that outlived the moratorium ends, so the next pass purges expired events
			blocked = blocked && notifier.getLastFiredTime(null) > now - config.getFrequency() * 60000L;
			return;
		}
		long lastTime = notifier.getLastFiredTime(null);
		if (lastTime > 0 && lastTime > now - config.getFrequency() * 60000L) // morotorium
		{
			// blocked stays set until a firing or reload, or until the moratorium ends without enough
			// events. While it is set, expired events are kept rather than purged.
			blocked = true;
			LOG.trace(String.format("trigger '%s' email blocked until %s",
					config.getDescription(),
					new DateTime(lastTime + config.getFrequency() * 60000L).toString("HH:mm:ss")));
			return;
		}
		fire();
	}

	protected boolean hasEnoughEvents()
	{
		int counter = 0;
		int threshold = config.getCounter();
		long now = clock.getTimestamp();
		// A timespan of 0 or less gives minTime 0, so no event counts as expired.
		long minTime = config.getTimespan() > 0 ? (now - config.getTimespan() * 60000L) : 0;
		// Iterates over a copy so that expired events can be removed from the live list during the
		// loop.
		for (Iterator it = Lists.newArrayList(events).iterator(); it.hasNext(); )
		{
			LogEvent event = (LogEvent) it.next();
			// Example: counter 3, timespan 5, now 600000 gives minTime 300000. With events at
			// 100000, 400000, 450000 and 500000, the first is dropped (unless blocked) and the
			// result is true at 500000.
			if (event.getLoggerTimeStamp() < minTime)
			{
				if (!blocked)
				{
					events.remove(event);
				}
			}
			else if (++counter >= threshold)
			{
				return true;
			}
		}
		return false;
	}

	protected long oldestTime()
	{
		// The first stored event is the earliest one added, or 0 when the list is empty.
		return events.isEmpty() ? 0 : ((LogEvent) events.get(0)).getLoggerTimeStamp();
	}

	@Override
	public void reload()
	{
		// Clears the hold together with the events, so the next window starts empty and purging
		// resumes.
		blocked = false;
		events.clear();
		config.setLastFireTime(0);
		this.pattern = RegexFactory.getInstance().compile(config.getVarEx());
	}

	@Override
	public Timestamped getClock()
	{
		return clock;
	}

	@Override
	public void setClock(Timestamped clock)
	{
		// Unlike SilenceTrigger, this keeps the stored events and the blocked state.
		this.clock = clock;
	}

	protected void fire()
	{
		notifier.fire(null);
		// reload zeroes lastFireTime, so the fire time is set after it.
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
		return events;
	}

	public boolean isBlocked()
	{
		return blocked;
	}
}
