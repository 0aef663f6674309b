package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.a.e;
import com.braterio.logfaces.server.util.Utils;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Quartz job performing logFaces database maintenance
 */
public class DatabaseMaintJob implements Job {

	/**
	 * log4j logger
	 */
	private static final Logger log = Logger.getLogger(DatabaseMaintJob.class.getName());


	/**
	 * Entry point, quartz job; the context may be null for unscheduled runs
	 */
	public void execute(JobExecutionContext jobContext) {
		
		log.info("database maintenance begins");
		
		e engine = e.a();
		
		long t1 = System.currentTimeMillis();

		// Each step has its own try, so a failure in f or e still lets d run. Errors are logged
		// and do not stop the remaining steps.
		try {
			engine.f();
			engine.e();
		}
		catch (Throwable t) {
			log.error("database maintenance step failed", t);
		}

		try {
			engine.d();
		}
		catch (Throwable t) {
			log.error("database maintenance step failed", t);
		}
		
		long t2 = System.currentTimeMillis();

		// The end time is taken before the GC request, so GC time is not in the logged duration.
		System.gc();
		
		if (jobContext != null) {
			// Seconds are truncated: 2,999 ms logs as 2 sec.
			log.info("database maintenance done in " + (t2 - t1) / 1000 + " sec. Next job will be at " + Utils.timeStamp(jobContext.getNextFireTime()));
		}
		else {
			log.info("unscheduled database maintenance done in " + (t2 - t1) / 1000 + " sec");
		}
	}
}
