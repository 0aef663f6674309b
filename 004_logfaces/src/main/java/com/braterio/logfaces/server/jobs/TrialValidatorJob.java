package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.a_2;
import com.braterio.logfaces.server.l.b;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Quartz job
 *
 * Verifies the license and stops the engine if verification fails
 */
public class TrialValidatorJob implements Job {

	/**
	 * log4j logger
	 */
	private static final Logger log = Logger.getLogger(TrialValidatorJob.class.getName());

	
	/**
	 * Quartz job entry point
	 */
	public void execute(JobExecutionContext jobExecutionContext) {

		try {
			// Any Exception from verification stops the engine through a_2.a().c(); this job does
			// not restart it.
			b.a().c();
		}
		catch (Exception e) {
			// Only the message is logged, without a stack trace.
			log.warn("failed to verify license: " + e.getMessage());
			log.warn("engine will be stopped, please install valid license and restart the engine from Admin");
			a_2.a().c();
		}
	}

}
