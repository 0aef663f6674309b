/*
 * Retries the database connection through a chain of one-shot Quartz jobs that all share the
 * identity "DatabaseRecovery"/"lfs", so at most one attempt is pending at a time. start schedules
 * attempt 1 two seconds out. execute tries to connect. On success it unschedules itself and posts
 * a recovery-OK event on the event bus. On failure, retry deletes the current job and either
 * schedules the next attempt after the configured recovery rate or, once the configured maximum is
 * passed, posts a recovery-failed event and stops.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.util.EventBus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DateBuilder;
import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

// BEGIN TAC public class

public class DatabaseRecoveryJob implements Job {

    // BEGIN TAC private variables ------------------------------------------------------------------------------------
	
    private final static Logger log = LogManager.getLogger(DatabaseRecoveryJob.class.getName());
    /**
     * Same key that start checks, cancel deletes and every rescheduled attempt reuses.
     */
    private static JobKey jobKey = JobKey.jobKey("DatabaseRecovery", "lfs");
    
    // END TAC private variables --------------------------------------------------------------------------------------

    // BEGIN TAC interface Job implementation -------------------------------------------------------------------------

    public static void start() {
        try {
            Scheduler scheduler = EngineManager.getInstance().getScheduler();
            // Quartz rejects a second job with an existing key, so an existing detail means a
            // chain is already in progress and must be left alone.
            if (scheduler.getJobDetail(jobKey) != null) {
                log.info("recovery job already scheduled and running");
                return;
            }

            // The attempt number travels in the job data map; execute reads it back and retry
            // passes it on incremented.
            JobDetail job = JobBuilder.newJob(DatabaseRecoveryJob.class)
                .withIdentity("DatabaseRecovery", "lfs")
                .usingJobData("attempt", 1)
                .build();

            // A single firing with no repeat; each further attempt gets its own new trigger from
            // retry.
            Trigger t = TriggerBuilder.newTrigger()
                .withIdentity("DatabaseRecovery", "lfs")
                .startAt(DateBuilder.futureDate(2, IntervalUnit.SECOND))
                .build();

            scheduler.scheduleJob(job, t);
            log.info("database recovery job scheduled");
        } catch (Exception e) {
            log.fatal(e.getMessage(), e);
        }
    }
    
    public static void cancel() {
        try {
            Scheduler scheduler = EngineManager.getInstance().getScheduler();
            // deleteJob also removes the job's triggers; checking first skips the call when
            // nothing is scheduled.
            if (scheduler.checkExists(jobKey))
                scheduler.deleteJob(jobKey);
        } catch (SchedulerException e) {
            log.error(e.getMessage(), e);
        }
    }
    
    public void execute(JobExecutionContext context) {
        int attempt = context.getJobDetail().getJobDataMap().getInt("attempt");
        try {
        	log.info(String.format("database recovery attempt #%d", attempt));
            DatabaseManager.getInstance().getDatabase().connect();

            // Removing the only trigger of this non-durable job also lets Quartz drop the job, so
            // a later start can schedule a fresh chain.
            EngineManager.getInstance().getScheduler().unscheduleJob(TriggerKey.triggerKey("DatabaseRecovery", "lfs")); // we're done
            EventBus.getInstance().post(LfsEvent.databaseRecoveryOK());
        } catch (Throwable e) {
        	log.error(String.format("database recovery attempt #%d failed", attempt), e);
            // Catching Throwable means any failure, including errors, moves the chain to the next
            // attempt.
            retry(attempt + 1);
        }
    }
    
    // END TAC interface Job implementation ---------------------------------------------------------------------------

    // BEGIN TAC private implementation --------------------------------------------------------------------------------

    private void retry(int attempt) {
        try {
        	// The old job must be gone before a job with the same identity can be scheduled below.
        	cancel();
            
            int max = ConfigManager.getInstance().getDbNofRecoveryAttempts();
            // A max of zero or less means unlimited attempts; with max 3, attempt 4 exceeds it, so
            // exactly three attempts run.
            if (max > 0 && attempt > max) {
                log.warn("database recovery attempts exhausted");
                EventBus.getInstance().post(LfsEvent.databaseRecoveryFailed());
            } else {
                JobDetail job = JobBuilder.newJob(DatabaseRecoveryJob.class)
                    .withIdentity("DatabaseRecovery", "lfs")
                    .usingJobData("attempt", attempt)
                    .build();

                // The next attempt fires after the configured recovery rate, taken as milliseconds
                // and cast to int.
                Trigger t = TriggerBuilder.newTrigger()
                    .withIdentity("DatabaseRecovery", "lfs")
                    .startAt(DateBuilder.futureDate((int) ConfigManager.getInstance().getDbRecoveryRate(), IntervalUnit.MILLISECOND))
                    .build();

                EngineManager.getInstance().getScheduler().scheduleJob(job, t);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    
    // END TAC private implementation ---------------------------------------------------------------------------------
}

// END TAC public class
