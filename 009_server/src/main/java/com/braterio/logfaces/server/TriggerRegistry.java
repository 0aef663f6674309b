/*
 * Keeps the system's named TriggerAppender instances in a map taken from the server configuration.
 * load() is the only method that sets the map, so it must run before the others; it also calls
 * flushOverflow() on each trigger. Lookups return TriggerVO clones. Update and filter methods
 * change appenders in place, creating one under the given name when none exists.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.alerts.TriggerAppender;
import com.braterio.logfaces.server.alerts.TriggerBuffer;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.TriggerVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *  Controls set of triggers in the system.
 */
public class TriggerRegistry
{

	private final Logger log = Logger.getLogger(getClass().getName());

	private static TriggerRegistry instance;

	/**
	 * Holds the same map object that getTriggers() returned, so register, update and remove change
	 * that object directly.
	 */
	private Map triggers;


	public static TriggerRegistry getInstance()
	{
		if (instance == null)
			instance = new TriggerRegistry();
		return instance;
	}

	public void load()
	{
		triggers = ServerConfig.getInstance().getTriggers();
		for(Iterator it = triggers.values().iterator(); it.hasNext();)
		{
			TriggerAppender trigger = (TriggerAppender)it.next();
			trigger.flushOverflow();
		}

		log.info("initialized with [" + triggers.size() + "] triggeres");
	}

	public void shutdown()
	{
		for (Iterator i = triggers.values().iterator(); i.hasNext();)
		{
			TriggerAppender app = (TriggerAppender)i.next();
			app.stop();
		}
		log.info("terminated");
	}

	public TriggerAppender getTrigger(String name)
	{
		return (TriggerAppender)triggers.get(name);
	}

	public Collection getAllTriggers()
	{
		return triggers.values();
	}

	public void register(TriggerAppender trigger)
	{
		triggers.put(trigger.getName(), trigger);
	}

	public TriggerVO getTriggerVO(String _name)
	{
		TriggerAppender ta = (TriggerAppender)triggers.get(_name);
		if (ta == null)
			return null;
		// A clone is returned rather than the buffer's own TriggerVO; updateTrigger is how changes
		// are stored.
		return ta.getTriggerBuffer().getTrigger().clone();
	}

	public List getTriggerVOs()
	{
		List vos = new ArrayList();
		for(Iterator i = triggers.values().iterator(); i.hasNext();)
		{
			TriggerAppender ta = (TriggerAppender)i.next();
			vos.add(ta.getTriggerBuffer().getTrigger().clone());
		}
		return vos;
	}

	public void updateTrigger(String _name, TriggerVO _trigger)
	{
		TriggerAppender trigger = (TriggerAppender)triggers.get(_name);
		if (trigger == null)
		{
			trigger = new TriggerAppender(_name);
			triggers.put(_name, trigger);
		}
		// A new TriggerBuffer is built from the VO on every update and replaces the previous one.
		// The VO's enabled flag then picks resume() or pause().
		trigger.setTriggerBuffer( new TriggerBuffer(_trigger));
		if (_trigger.isEnabled())
			trigger.resume();
		else
			trigger.pause();
	}

	public void removeTrigger(String _name)
	{
		if (_name == null)
			return;

		// A removed trigger is stopped; an unknown name changes nothing.
		TriggerAppender trigger = (TriggerAppender)triggers.remove(_name);
		if (trigger != null)
			trigger.stop();
	}
	

	public List getFilters(String _name)
	{
		TriggerAppender ta = (TriggerAppender)triggers.get(_name);
		if (ta == null)
			return null;
		List filters = new ArrayList();
		// Filters returned for true come first, followed by those for false.
		filters.addAll( Arrays.asList(ta.getSettings().getFilters(true)));
		filters.addAll( Arrays.asList(ta.getSettings().getFilters(false)));
		return filters;
	}

	public void addFilter(String _name, FilterEntryVO _filter)
	{
		TriggerAppender trigger = (TriggerAppender)triggers.get(_name);
		if (trigger == null)
		{
			trigger = new TriggerAppender(_name);
			triggers.put(_name, trigger);
		}
		trigger.getSettings().setFilter(_filter);
	}

	public void addFilters(String _name, FilterEntryVO _filters[])
	{
		TriggerAppender trigger = (TriggerAppender)triggers.get(_name);
		if (trigger == null)
		{
			trigger = new TriggerAppender(_name);
			triggers.put(_name, trigger);
		}
		// Each filter goes through setFilter in array order, the same as calling addFilter once
		// for each.
		for(int i = 0; i < _filters.length; i++)
			trigger.getSettings().setFilter(_filters[i]);
	}

	public void removeFilter(String _name, FilterEntryVO _filter)
	{
		TriggerAppender trigger = (TriggerAppender)triggers.get(_name);
		if (trigger != null)
			trigger.getSettings().removeFilter(_filter);
	}
}
