/*
 * Posts a heartbeat event on the application event bus once a minute, driven by a Quartz cron
 * trigger. start registers the job and its trigger under "HeartBeat"/"lfs" only when no such job
 * exists, so calling it again has no effect. Listeners such as TriggerAppender react to these
 * events. Scheduling failures are logged as fatal and swallowed.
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

public class HeartBeatJob implements Job {

    // BEGIN TAC private variables ------------------------------------------------------------------------------------
	
    private final static Logger log = LogManager.getLogger(HeartBeatJob.class.getName());

    // END TAC private variables --------------------------------------------------------------------------------------

	
    public void execute(JobExecutionContext context) {
        EventBus.getInstance().post(LfsEvent.heartBeat());
    }

    public static void start() {
        try {
            JobKey key = JobKey.jobKey("HeartBeat", "lfs");
            Scheduler scheduler = EngineManager.getInstance().getScheduler();
            // An already registered heartbeat job is kept as is rather than scheduled twice.
            if (scheduler.getJobDetail(key) != null)
                return;

            JobDetail job = JobBuilder.newJob(HeartBeatJob.class).withIdentity(key).build();

            // The cron "0 0/1 * 1/1 * ? *" fires at second 0 of every minute of every day.
            Trigger t = TriggerBuilder.newTrigger()
                .withIdentity(key.getName(), key.getGroup())
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0/1 * 1/1 * ? *"))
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
