package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.remoting.LfsService;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Quartz job
 *
 * This class checks logFaces sessions for orphans
 */
public class SessionMonitorJob implements Job {

	/**
	 * Entry point, quartz job
	 */
	public void execute(JobExecutionContext jobExecutionContext) {
		LfsService lfs = LfsService.getInstance();
		// Does nothing when no LfsService instance is available.
		if (lfs != null) {
			lfs.checkOrphans();
		}
	}

}
