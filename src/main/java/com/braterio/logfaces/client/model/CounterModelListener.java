/*
 * Listener told of counter value refreshes as well as ordinary model changes.
 */
package com.braterio.logfaces.client.model;

public interface CounterModelListener extends ContextListener {
	public void dashboardUpdated();
}
