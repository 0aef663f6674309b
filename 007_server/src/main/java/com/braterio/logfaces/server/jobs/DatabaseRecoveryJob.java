/*
 * Retries flushing the database storage through a chain of one-shot Quartz jobs that all share the
 * name "DatabaseRecovery" in group "lfs". start schedules the first attempt two seconds ahead and
 * stores attempt number 1 in the job data map. Each run flushes the storage. On success it removes
 * its trigger and posts a recovery-OK event on the event bus. On failure, retry replaces the job
 * with a new one carrying the next attempt number, delayed by the configured recovery rate. It
 * stops with a recovery-failed event once a positive attempt limit is exceeded.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.LfsEngine;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;

public class DatabaseRecoveryJob
implements Job {
    private static final Logger log = LogManager.getLogger(DatabaseRecoveryJob.class.getName());

    /**
     * Idempotent: while a job with the shared name and group exists, a second call only logs and
     * returns. This keeps two recovery chains from running at once.
     */
    public static void start() {
        try {
            Scheduler scheduler = LfsEngine.getInstance().getScheduler();
            if (scheduler.getJobDetail("DatabaseRecovery", "lfs") != null) {
                log.info("recovery job already scheduled and running");
                return;
            }

            JobDetail jobDetail = new JobDetail("DatabaseRecovery", "lfs", DatabaseRecoveryJob.class);
            jobDetail.getJobDataMap().put("attempt", 1);

            SimpleTrigger trigger = new SimpleTrigger("DatabaseRecovery", "lfs", new Date(System.currentTimeMillis()
                    + 2000));
            scheduler.scheduleJob(jobDetail, trigger);
            log.info("database recovery job scheduled");
        }
        catch (Exception e) {
            log.fatal(e.getMessage(), e);
        }
    }

    public void execute(JobExecutionContext ctx) {
        // The attempt number travels in the job data map, because each attempt is a fresh
        // JobDetail rather than a repeating trigger.
        int i = ctx.getJobDetail().getJobDataMap().getInt("attempt");

        try {
            log.info(String.format("database recovery attempt #%d", i));

            DatabaseManager2.getInstance().getStorage().flush();

            // Unscheduling the only trigger of this job also removes the non-durable job in
            // Quartz. That frees the name, so a later start call can begin a new chain.
            LfsEngine.getInstance().getScheduler().unscheduleJob("DatabaseRecovery", "lfs");
            LfsEventBus.getInstance().post(LfsEvent.databaseRecoveryOK());
        }
        catch (Throwable e) {
            log.error(String.format("database recovery attempt #%d failed", i), e);
            // Any Throwable, not just Exception, moves the chain on to the next attempt.
            this.retry(i + 1);
        }
    }

    /**
     * Gets its result by scheduling the next attempt or giving up. With a limit of 3, attempts 1
     * to 3 run; when attempt 3 fails, retry(4) finds 4 > 3 and posts the failed event instead. A
     * limit of zero or below never stops the chain.
     */
    private void retry(int attempt) {
        try {
            Scheduler scheduler = LfsEngine.getInstance().getScheduler();

            // first: cancel old job
            scheduler.unscheduleJob("DatabaseRecovery", "lfs");

            int nofAttempts = ServerConfig.getInstance().getNofRecoveryAttempts();

            if (nofAttempts > 0 && attempt > nofAttempts) {
                log.warn("database recovery attempts exhausted");
                LfsEventBus.getInstance().post(LfsEvent.databaseRecoveryFailed());
                return;
            }

            // calculate time and then schedule a new job
            long now = System.currentTimeMillis();

            // The recovery rate is added to the current time in milliseconds, so it is the delay
            // before the next attempt.
            Date time = new Date(now + ServerConfig.getInstance().getRecoveryRate());

            JobDetail jobDetail = new JobDetail("DatabaseRecovery", "lfs", DatabaseRecoveryJob.class);
            // Carries the incremented count forward so the next execute can read and log it.
            jobDetail.getJobDataMap().put("attempt", attempt);

            SimpleTrigger trigger = new SimpleTrigger("DatabaseRecovery", "lfs", time);
            scheduler.scheduleJob(jobDetail, trigger);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
