/*
 * Each scheduled run asks the event router singleton to recompute its event rate, bracketed by
 * trace messages; the execution context is not consulted.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.LogEventRouter;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Performs various statistics-related tasks, such as calculating event rate.
 */
public class StatisticsJob implements Job
{
	private Logger log = Logger.getLogger(getClass().getName());

	public void execute(JobExecutionContext context)
	{
		log.trace("StatisticsJob starts");

		LogEventRouter.getInstance().updateEventRate();

		log.trace("StatisticsJob ends");
	}
}
