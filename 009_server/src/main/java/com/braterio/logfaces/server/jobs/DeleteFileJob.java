/*
 * Deletes a file some time after a request. start registers a one-off scheduler job that carries
 * the file in its data map under fileToDelete. execute reads the file back and removes it if it
 * still exists. Scheduling failures are only logged.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.util.Utils;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleTrigger;

/**
 * Deletes file
 */
public class DeleteFileJob implements Job
{
	private static final Logger log = Logger.getLogger(DeleteFileJob.class.getName());

	public void execute(JobExecutionContext context)
	{
		File file = (File)context.getJobDetail().getJobDataMap().get("fileToDelete");

		if ( file.exists() )
			file.delete();
	}

	/**
	 *
	 * @param file file to delete
	 * @param fireDelay when file will be deleted relative to the scheduling time
	 */
	public static void start(File file, long fireDelay)
	{
		try
		{
			JobDetail job = new JobDetail("DeleteFile" + Utils.getCounter(), "lfs", DeleteFileJob.class);
			job.getJobDataMap().put("fileToDelete", file);

			// A repeat count of 0 makes the trigger fire once at now plus fireDelay, so the 60000
			// ms interval has no effect.
			SimpleTrigger trigger = new SimpleTrigger(job.getName(), job.getGroup(),
					new Date(System.currentTimeMillis() + fireDelay), null, 0, 60000L);
			EngineService.getInstance().getScheduler().scheduleJob(job, trigger);
		}
		catch(Exception e)
		{
			log.error("failed scheduling file delete job", e);
		}
	}
}
