/*
 * Schedules a daily cron job, "PartitionsRefresh" in group "lfs", that posts a new-day event on
 * the server's event bus at each firing. The job itself does nothing else, so the day-change work
 * belongs to whatever subscribes to that event. start returns early when the job already exists,
 * so it can be called repeatedly.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.LfsEngine;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.util.LfsEventBus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;

public class NewDayJob
implements Job {
    private static final Logger log = LogManager.getLogger(NewDayJob.class.getName());

    public void execute(JobExecutionContext ctx) {
        LfsEventBus.getInstance().post(LfsEvent.newDay());
    }

    public static void start() {
        try {
            Scheduler scheduler = LfsEngine.getInstance().getScheduler();
            // The guard checks the same job name and group used below. Renaming only one of them
            // would allow duplicates or scheduling errors.
            if (scheduler.getJobDetail("PartitionsRefresh", "lfs") != null) {
                return;
            }

            JobDetail jobDetail = new JobDetail("PartitionsRefresh", "lfs", NewDayJob.class);

            CronTrigger trigger = new CronTrigger();
            trigger.setGroup("lfs");
            trigger.setName("PartitionsRefresh");
            // run at 00:05 every day
            trigger.setCronExpression("0 5 0 ? * *");

            // Errors from the scheduler or from an invalid cron expression go to the catch below
            // and are logged as fatal, not rethrown.
            scheduler.scheduleJob(jobDetail, trigger);

            trigger.getNextFireTime();
        }
        catch (Exception e) {
            log.fatal(e.getMessage(), e);
        }
    }
}
