/*
 * Runs a drill-down query for a chosen logging event. Each run renames the query using a shared
 * counter, then schedules a FetchQueryJob that receives the event through setDrillEvent.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.FetchQueryJob;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Executes drilldown query.
 */
public class QueryDrillDownAction extends Action {
	private final IWorkbenchWindow window;
	private final QueryVO query;
	private final LoggingEventVO drillEvent;
	/**
	 * Static, so numbering is shared by all drill-down actions and keeps increasing for the life
	 * of the class; it starts at 1.
	 */
	private static int drillCount = 1;

	/**
	 * The constructor.
	 */
	public QueryDrillDownAction(IWorkbenchWindow window, String name, QueryVO query, LoggingEventVO drillEvent) {
		this.window = window;
		this.query = query;
		this.drillEvent = drillEvent;

		setText(name);
		setId("com.braterio.logfaces.client.plugin.dbQuery");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.dbQuery");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/query.gif"));
	}

	/**
	 * Executes drilldown.
	 */
	public void run() {
		// Renames the passed-in query in place. For example, "errors" becomes "errors(drill-1)" on
		// the first run, and running the same action again gives "errors(drill-1)(drill-2)".
		query.setName(query.getName() + "(drill-" + (drillCount++) + ")");
		FetchQueryJob job = new FetchQueryJob(window, query, 100);
		job.setDrillEvent(drillEvent);
		job.setUser(true);
		job.schedule();
	}

}
