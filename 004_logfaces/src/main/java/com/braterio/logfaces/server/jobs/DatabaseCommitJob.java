package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.b.c;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Quartz job that commits pending database changes
 */
public class DatabaseCommitJob implements Job {

	/**
	 * Entry point, quartz job
	 */
	public void execute(JobExecutionContext jobExecutionContext) {
		// Runs on every trigger and ignores the job context.
		c.f().h();
	}
}
