/*
 * Gates a writer behind a started flag. start builds an EventSinkImpl, gives it the current config
 * and starts it. While started, every write and count call is forwarded to that writer. Before
 * start or after stop, writes are dropped and counts read zero.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.DatabaseWriter;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.LogEvent;

import java.util.Collection;

public class EventSinkWrapper implements Lifecycle, DatabaseWriter
{
	private DatabaseWriter	delegate;
	private XmlProperties	config	= new XmlProperties();
	private boolean			started;

	public EventSinkWrapper()
	{
	}

	@Override
	public void start ()
	{
		if (started)
		{
			return;
		}

		// A new delegate is built on every start, so after restart the counts come from the fresh
		// delegate rather than the old one.
		delegate = new EventSinkImpl();
		delegate.setConfig( config);
		delegate.start();

		started = true;
	}

	@Override
	public void stop ()
	{
		if ( !started)
		{
			return;
		}
		delegate.stop();
		started = false;
	}

	@Override
	public void restart ()
	{
		stop();
		start();
	}

	@Override
	public void flush ()
	{
	}

	@Override
	public boolean isRunning ()
	{
		return started;
	}

	@Override
	public XmlProperties getConfig ()
	{
		return config;
	}

	@Override
	public void setConfig (XmlProperties newConf)
	{
		// The new object reaches the delegate only at the next start, because start is the only
		// place setConfig is forwarded.
		config = newConf;
	}

	@Override
	public void write (LogEvent evnt)
	{
		if (started)
		{
			delegate.write( evnt);
		}
	}

	@Override
	public void write (Collection evnt)
	{
		if (started)
		{
			delegate.write( evnt);
		}
	}

	public void appendAll (Collection evnt)
	{
		write( evnt);
	}

	@Override
	public long getEventCount ()
	{
		return started ? delegate.getEventCount() : 0L;
	}

	@Override
	public long getLastEventTime ()
	{
		return started ? delegate.getLastEventTime() : 0L;
	}

	@Override
	public Collection getPendingEvents ()
	{
		return null;
	}
}
