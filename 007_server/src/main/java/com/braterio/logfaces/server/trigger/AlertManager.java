/*
 * Keeps outstanding alerts in memory, keyed by their time, inside a lazily created singleton.
 * raise adds alerts and ack removes them, and both stamp lastActivityTime. awaitAlerts polls that
 * stamp, so a waiting caller gets the current alert list once anything has changed at or after its
 * timestamp.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.vo.AlertVO;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertManager implements Lifecycle
{
	private static final Logger LOG = LogManager.getLogger(AlertManager.class);
	/**
	 * Volatile so that threads polling in awaitAlerts see updates made by raise and ack.
	 */
	private volatile long lastActivityTime;
	private boolean active;
	/**
	 * Keyed by alert time, so of two alerts raised with the same time only the later one is kept.
	 */
	private ConcurrentSkipListMap alerts;
	private static AlertManager instance;

	private AlertManager()
	{
		try
		{
			// A start failure is only logged; the instance is still created.
			start3();
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
		}
	}

	public static synchronized AlertManager getInstance()
	{
		if (instance == null)
		{
			instance = new AlertManager();
		}
		return instance;
	}

	@Override
	public void start3()
	{
		if (active)
		{
			return;
		}
		// A fresh map is built on each start, so restart drops every outstanding alert.
		alerts = new ConcurrentSkipListMap();
		lastActivityTime = System.currentTimeMillis();
		active = true;
		LOG.info("initialized with [{}] alerts", alerts.size());
	}

	@Override
	public void stop3()
	{
		if (!active)
		{
			return;
		}
		active = false;
		LOG.info("alert manager is terminated");
	}

	@Override
	public void restart()
	{
		stop3();
		start3();
	}

	@Override
	public boolean isActive()
	{
		return active;
	}

	public void raise(AlertVO alert)
	{
		alerts.put(alert.getTime(), alert);
		LOG.info("raised alert '{}'", alert.getName());
		lastActivityTime = System.currentTimeMillis();
	}

	public void ack(List ids)
	{
		// A null or empty list acknowledges every alert.
		if (ids == null || ids.isEmpty())
		{
			alerts.clear();
			LOG.info("acked all outstanding alerts");
		}
		else
		{
			for (Iterator it = ids.iterator(); it.hasNext(); )
			{
				// The ids are alert times, which are the map keys, so each element must be a Long.
				long time = ((long) it.next());
				AlertVO alert = (AlertVO) alerts.remove(time);
				if (alert != null)
				{
					LOG.info("acked alert '{}'", alert.getName());
				}
			}
		}
		lastActivityTime = System.currentTimeMillis();
	}

	public List awaitAlerts(long ts, long timeout)
	{
		// Checks about once a second: with timeout 2500 it checks at 2500, 1500 and 500 remaining,
		// then returns null.
		while (timeout > 0)
		{
			if (lastActivityTime >= ts)
			{
				return Lists.newArrayList(alerts.values());
			}
			try
			{
				Thread.sleep(1000);
				timeout -= 1000;
			}
			catch (InterruptedException e)
			{
				// Interruption ends the wait with null, the same result as a timeout.
				return null;
			}
		}
		return null;
	}

	public boolean hasAlert(long alertId)
	{
		// The map is keyed by time, not id, so finding an id takes a linear scan.
		for (Iterator i = alerts.values().iterator(); i.hasNext(); )
		{
			Object value = i.next();
			AlertVO alert = (AlertVO) value;
			if (alert.getId() == alertId)
			{
				return true;
			}
		}
		return false;
	}
}
