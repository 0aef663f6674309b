/*
 * Contract for a named, prioritised stage that accepts or rejects each LogEvent, processes
 * accepted ones, and can be started, stopped, flushed, filtered and given an output
 * LogEventDispatcher.
 */
package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.criteria.CriteriaFilter;

public interface LogProcessor {
	public String getName();

	public boolean accepts(LogEvent e);

	public void process(LogEvent e);

	public void flush();

	public int getPriority();

	public void setPriority(int p);

	public void setOutput(LogEventDispatcher o);

	public LogEventDispatcher getOutput();

	public void start();

	public void stop();

	public void setFilter(CriteriaFilter f);

	public CriteriaFilter getFilter();

	boolean isEnabled();

}
