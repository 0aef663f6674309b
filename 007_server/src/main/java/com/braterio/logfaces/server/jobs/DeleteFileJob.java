/*
 * Deletes a file once, after a delay, through a one-shot Quartz job. start stores the File in the
 * job data map under "fileToDelete". It then fires a trigger waitTime milliseconds later, and
 * execute reads the file back and deletes it if it still exists.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.LfsEngine;
import com.braterio.logfaces.server.util.Util;

import java.io.File;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleTrigger;

public class DeleteFileJob
implements Job {
    private static final Logger log = LogManager.getLogger(DeleteFileJob.class.getName());

    public void execute(JobExecutionContext ctx) {
        // Expects the File that start stored. A job built without that entry would fail here with
        // a NullPointerException.
        File fileToDelete = (File) ctx.getJobDetail().getJobDataMap().get("fileToDelete");

        if (fileToDelete.exists()) {
            fileToDelete.delete();
        }
    }

    /**
     * waitTime is in milliseconds from now. Scheduling errors are logged and not rethrown, so a
     * failure leaves the file in place.
     */
    public static void start(File fileToDelete, long waitTime) {
        try {
            // A fresh temporary id makes each job name unique, so several pending deletions can
            // coexist in group "lfs".
            JobDetail job = new JobDetail("DeleteFile" + Util.nextTempId(), "lfs", DeleteFileJob.class);
            job.getJobDataMap().put("fileToDelete", fileToDelete);
            // The trigger shares the job's name and group. A repeat count of 0 means it fires
            // exactly once, and the 60-second repeat interval never comes into play.
            SimpleTrigger trigger = new SimpleTrigger(job.getName(), job.getGroup(), new Date(System.currentTimeMillis() + waitTime), null, 0,
                    60 * 1000);
            LfsEngine.getInstance().getScheduler().scheduleJob(job, trigger);
        }
        catch (Exception e) {
            log.error("failed scheduling file delete job", e);
        }
    }
}
