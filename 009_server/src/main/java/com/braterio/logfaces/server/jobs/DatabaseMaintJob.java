/*
 * Scheduled job that compresses the log database singleton, then requests garbage collection and
 * logs how long compression took. A compression failure is recorded as an engine error instead of
 * being rethrown. The job can also be run directly, outside the scheduler, by passing a null
 * context.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.cursor.LogDatabase;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Utils;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * This job does database maintenance.
 * Normally, it compacts database file.
 */
public class DatabaseMaintJob implements Job
{
	private Logger log = Logger.getLogger(getClass().getName());

	public void execute(JobExecutionContext context)
	{
		log.info("database maintenance begins");

		LogDatabase db = LogDatabase.getInstance();

		long start = System.currentTimeMillis();

		try
		{
			db.compress();
		}
		catch(Throwable t)
		{
			// Any throwable is swallowed here, so the timing, the GC request and the completion
			// log still happen after a failed compression.
			EngineService.getInstance().addLastError(ErrorType.DB_COMPRESS_FAILED);
		}

		long finish = System.currentTimeMillis();

		System.gc();

		if ( context != null )
		{
			// Elapsed time uses integer division, so 2500 ms is reported as 2 sec.
			log.info("database maintenance done in " +
					(finish - start) / 1000 + " sec. " +
					"Next job will be at " + Utils.timeStamp(context.getNextFireTime()));
		}
		else
		{
			log.info("unscheduled database maintenance done in " +
					(finish - start) / 1000 + " sec");
		}
	}
}
