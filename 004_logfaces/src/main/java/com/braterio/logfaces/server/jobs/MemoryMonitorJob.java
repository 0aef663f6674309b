package com.braterio.logfaces.server.jobs;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Quartz job
 * 
 * This monitors memory usage on the server side and writes warning into log file
 * if threshold is reached.
 */
public class MemoryMonitorJob implements Job {

	/**
	 * log4j logger
	 */
	private static final Logger log = Logger.getLogger(MemoryMonitorJob.class.getName());

	/**
	 * Default low memory condition, as a fraction of total memory
	 */
	private static final float DEFAULT_LIMIT_PERCENT = 0.02f;

	/**
	 * Entry point, quartz job
	 */
	public void execute(JobExecutionContext jobContext) {
		log.trace("starts");
		// threshold may be given in percent as a job parameter
		float LIMIT_PERCENT = DEFAULT_LIMIT_PERCENT;
		try {
			// The parameter is a percentage, so "5" becomes 0.05. A missing, non-numeric, zero or
			// negative value keeps the 2% default.
			float u = Float.parseFloat((String)jobContext.getJobDetail().getJobDataMap().get("thresholdPercentage"));
			if (u > 0) {
				LIMIT_PERCENT = u/100;
			}
		}
		catch (Exception excp) {}
		// check if the amount of free memory is less than threshold
		long freeMemory = Runtime.getRuntime().freeMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
		// Compares against the current heap size, not the maximum. With a 512 MB total and 2%, it
		// warns below about 10.24 MB free.
		if (freeMemory < totalMemory * LIMIT_PERCENT) {
			log.warn("low memory, free = " + freeMemory / 1024 + 
					"KB, total = " + totalMemory / 1024 + "KB");
		}
		log.trace("ends");
	}
}
