/*
 * Schedules a single cron job, "HeartBeat" in group "lfs", that posts a heartbeat event on the
 * server's event bus at each firing. Subscribers use that event as a periodic tick; TriggerFilter,
 * for example, closes its trigger engine on each heartbeat. Calling start more than once is
 * harmless because it returns when the job already exists.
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

public class HeartBeatJob
implements Job {
    private static final Logger log = LogManager.getLogger(HeartBeatJob.class.getName());

    @Override
    public void execute(JobExecutionContext ctx) {
        LfsEventBus.getInstance().post(LfsEvent.heartBeat());
    }

    public static void start() {
        try {
            Scheduler scheduler = LfsEngine.getInstance().getScheduler();
            // Skipping an existing job avoids scheduling a duplicate tick source, and avoids the
            // error Quartz raises for a job name that is already in use.
            if (scheduler.getJobDetail("HeartBeat", "lfs") != null) {
                return;
            }

            // The name and group checked above must stay identical to these, or the guard stops
            // working.
            JobDetail jobDetail = new JobDetail("HeartBeat", "lfs", HeartBeatJob.class);

            CronTrigger trigger = new CronTrigger();
            trigger.setGroup("lfs");
            trigger.setName("HeartBeat");
            // run every minute
            trigger.setCronExpression("0 0/1 * 1/1 * ? *");

            scheduler.scheduleJob(jobDetail, trigger);

            trigger.getNextFireTime();
        }
        catch (Exception e) {
            // Scheduling failures, including an invalid cron expression, are logged as fatal and
            // not rethrown.
            log.fatal(e.getMessage(), e);
        }
    }
}
