/*
 * Listener for the dashboard model that adds a value-refresh callback to the context-change events
 * it inherits.
 */
package com.braterio.logfaces.client.model;

public interface DashboardModelListener extends IContextListener {

    public void dashboardUpdated();
}
