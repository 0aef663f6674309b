/*
 * Deletes a file after a delay by scheduling a one-shot Quartz job. start stores the file's
 * canonical path in the job data and fires once after the given number of milliseconds; execute
 * reads the path back and deletes it. Scheduling errors, including failing to resolve the path,
 * are logged and swallowed, and the file is then left in place.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.util.MiscUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DateBuilder;
import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

// BEGIN TAC public class

public class DeleteFileJob implements Job {

    // BEGIN TAC private variables ------------------------------------------------------------------------------------

    private final static Logger log = LogManager.getLogger(DeleteFileJob.class.getName());

    // END TAC private variables --------------------------------------------------------------------------------------

    // BEGIN TAC interface Job implementation -------------------------------------------------------------------------
    
    public void execute(JobExecutionContext context) {
        // The path is the canonical one that start stored under "fileToDelete".
        File f = new File(context.getJobDetail().getJobDataMap().getString("fileToDelete"));
        // deleteQuietly never throws; a missing file or failed delete just returns false, and a
        // directory is removed with its contents.
        FileUtils.deleteQuietly(f);
    }
    
    public static void start(File file, long delay) {
        try {
            // A unique suffix per call lets several pending deletions coexist without key clashes.
            JobKey key = JobKey.jobKey("DeleteFile" + MiscUtils.nextTempId(), "lfs");
            JobDetail job = JobBuilder.newJob(DeleteFileJob.class)
                .withIdentity(key)
                .usingJobData("fileToDelete", file.getCanonicalPath())
                .build();
            
            Trigger t = TriggerBuilder.newTrigger()
                .withIdentity(key.getName(), key.getGroup())
                .startAt(DateBuilder.futureDate((int) delay, IntervalUnit.MILLISECOND))
                .build();
            
            EngineManager.getInstance().getScheduler().scheduleJob(job, t);
        } catch (Exception e) {
            log.error(String.format("failed scheduling file delete job"), e);
        }
    }

    // END TAC interface Job implementation ---------------------------------------------------------------------------
}

// END TAC public class
