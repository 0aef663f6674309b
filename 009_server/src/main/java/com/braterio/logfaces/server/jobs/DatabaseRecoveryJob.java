/*
 * Retries bringing the log database back after a failure. start stops the repository perspective
 * and schedules a repeating job. Each run shuts the database down and reinitializes it. On success
 * it reinitializes both perspectives, deletes its own job so no further attempts fire, and records
 * a recovery-ok entry. A failed attempt records an error and waits for the next firing, so the
 * configured attempt count bounds how many tries are made.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.alerts.DatabasePerspective;
import com.braterio.logfaces.server.alerts.RepositoryPerspective;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.cursor.LogDatabase;
import com.braterio.logfaces.server.util.ErrorType;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleTrigger;

/**
 * Attempts to recover database.
 */
public class DatabaseRecoveryJob implements Job
{
	private static final Logger log = Logger.getLogger(DatabaseRecoveryJob.class.getName());

	/*
	 * Periodically performs recovery of the database.
	 */
	public void execute(JobExecutionContext context)
	{
		LogDatabase db = LogDatabase.getInstance();

		log.info("database recovery attempt");

		try
		{
			db.shutdown(true);
			db.init();
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			EngineService.getInstance().addLastError(ErrorType.DB_RECOVERY_ATTEMPT_FAILED);

			//we're done here. wait for the next job execution.
			return;
		}

		//database recovered.

		try
		{
			//let's re-initiate perspectives
			DatabasePerspective.getInstance().initialize();
			RepositoryPerspective.getInstance().initialize();
			// The job is deleted only after both perspectives initialize. If a perspective fails,
			// the schedule stays in place and the next firing repeats the whole shutdown and init.
			EngineService.getInstance().getScheduler().deleteJob("DatabaseRecovery", "lfs");

			log.info("recovery is successful");

			EngineService.getInstance().addLastError(ErrorType.DB_RECOVERY_OK);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			EngineService.getInstance().addLastError(ErrorType.DB_PERSPECTIVE_RECOVER);
		}
	}

	/**
	 * Schedules this job.
	 */
	public static void start()
	{
		if ( LogDatabase.getInstance().isEmbedded() )
        {
            log.warn("recovery is not available with embedded driver");
            return;
        }

        //stop repository perspective before recovery attempts
		RepositoryPerspective.getInstance().stop();

		try
		{
			JobDetail job = new JobDetail("DatabaseRecovery", "lfs", DatabaseRecoveryJob.class);
			// The repeat count is attempts minus one because the first firing counts too. With 5
			// attempts and a 60000 ms rate, runs occur 60, 120, 180, 240 and 300 seconds after
			// scheduling.
			SimpleTrigger trigger = new SimpleTrigger("DatabaseRecovery", "lfs", new Date(System.currentTimeMillis() + ServerConfig.getInstance().getRecoveryRate()),
					null, ServerConfig.getInstance().getRecoveryAttempts() - 1,
					ServerConfig.getInstance().getRecoveryRate());

			EngineService.getInstance().getScheduler().scheduleJob(job, trigger);
			log.info("recovery job scheduled");
		}
		catch(Exception e)
		{
			log.fatal(e.getMessage(), e);
		}
	}
}
