/*
 * Posts a new-day event on the application event bus once a day, at 00:05:00 by the scheduler's
 * clock, through a Quartz cron trigger. start registers the job under "PartitionsRefresh"/"lfs"
 * only when it is not already there, so repeated calls are harmless. execute only posts the event.
 * Scheduling failures are logged as fatal and swallowed.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.util.EventBus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

// BEGIN TAC public class

public class NewDayJob implements Job {

    // BEGIN TAC private variables ------------------------------------------------------------------------------------

    private final static Logger log = LogManager.getLogger(NewDayJob.class.getName());

    // END TAC private variables --------------------------------------------------------------------------------------


    public void execute(JobExecutionContext context) {
        EventBus.getInstance().post(LfsEvent.newDay());
    }

    public static void start() {
        try {
            // The key name is "PartitionsRefresh", not the class name, and only this key is
            // checked for an existing job.
            JobKey key = JobKey.jobKey("PartitionsRefresh", "lfs");
            Scheduler scheduler = EngineManager.getInstance().getScheduler();
            if (scheduler.getJobDetail(key) != null) {
                return;	// already scheduled
            }

            JobDetail job = JobBuilder.newJob(NewDayJob.class)
                .withIdentity(key)
                .build();

            // The cron "0 5 0 ? * *" means second 0, minute 5, hour 0, on every day of every
            // month.
            Trigger t = TriggerBuilder.newTrigger()
                .withIdentity(key.getName(), key.getGroup())
                .withSchedule(CronScheduleBuilder.cronSchedule("0 5 0 ? * *"))
                .forJob(job)
                .build();

            scheduler.scheduleJob(job, t);
            t.getNextFireTime();
        } catch (Exception e) {
            log.fatal(e.getMessage(), e);
        }
    }


}

// END TAC public class
