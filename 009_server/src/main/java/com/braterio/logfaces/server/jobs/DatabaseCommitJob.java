/*
 * Scheduled job that asks the shared database perspective singleton to commit the changes it has
 * pending; the execution context is not used.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.alerts.DatabasePerspective;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class DatabaseCommitJob implements Job
{

	/*
	 * Commits pending changes of the database perspective.
	 */
	public void execute(JobExecutionContext jobExecutionContext)
	{
		DatabasePerspective.getInstance().commit();
	}
}
