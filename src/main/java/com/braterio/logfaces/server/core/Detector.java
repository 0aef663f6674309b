package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.criteria.CriteriaFilter;

/**
 * Listener that an event source (a receiver, the router) hands each event to.
 */
public interface Detector {

	String getName();

	/**
	 * Criteria this listener selects events by; null when it takes every event.
	 */
	CriteriaFilter getFilter();

	void onEvent(LogEvent event);
}
