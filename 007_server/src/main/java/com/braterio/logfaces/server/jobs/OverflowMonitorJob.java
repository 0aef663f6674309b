/*
 * Watches the overflow of two event dispatchers once a minute and purges an overflow that has
 * stopped growing. Slot 1 is the database statistics dispatcher and slot 2 the router's
 * dispatcher. Their state lives in the scheduler context between runs: overflowSize1/2 hold the
 * last failed size and incrementTime1/2 the time of last growth, with 0 meaning no purge is
 * pending. start seeds these keys before the job is first scheduled. Each run compares the current
 * failed size with the stored one, restarts the idle clock on growth, and purges once the idle
 * timeout has passed with nothing sent.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.LfsEngine;
import com.braterio.logfaces.server.core.LogEventDispatcher;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.receivers.EventRouter;
import com.braterio.logfaces.server.util.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerContext;

public class OverflowMonitorJob
implements Job {
    private static final Logger log = LogManager.getLogger(OverflowMonitorJob.class.getName());

    public void execute(JobExecutionContext ctx) {
        // The number passed selects which pair of scheduler-context keys the dispatcher uses, and
        // which name appears in the log.
        this.checkAndPurge(ctx, DatabaseManager2.getInstance().getStatistics(), 1);
        this.checkAndPurge(ctx, EventRouter.getInstance().getDispatcher(), 2);
    }

    /**
     * A dispatcher that is absent or has overflow disabled is skipped and its stored state is left
     * as it was.
     */
    private void checkAndPurge(JobExecutionContext ctx, LogEventDispatcher disp, int overflowId) {
        if (disp == null || !disp.isOverflowEnabled()) {
            return;
        }

        try {
            SchedulerContext jobCtx = ctx.getScheduler().getContext();
            long overflowSize = jobCtx.getLong("overflowSize" + overflowId);
            long currentOverflowSize = disp.getFailed();
            long incrementTime = jobCtx.getLong("incrementTime" + overflowId);

            // Growth restarts the idle clock, so a purge only follows a full idle timeout without
            // further growth.
            if (currentOverflowSize > overflowSize) {
                log.info(String.format("%s overflow allocation changed from %s to %s on local disk", overflowId == 1
                        ? "database" : "router", Util.formatBytes(overflowSize), Util.formatBytes(currentOverflowSize)));
                jobCtx.put("incrementTime" + overflowId, System.currentTimeMillis());
            }
            else if (this.isTimeToPurge(incrementTime) && disp.getSent() == 0) {
                disp.purge();
                jobCtx.put("incrementTime" + overflowId, 0L);
                log.info(String.format("%s overflow disk space returned to OS (purged)", overflowId == 1 ? "database"
                        : "router"));
            }

            // Re-reads the failed size after a possible purge, so the next run compares against
            // the post-purge value.
            jobCtx.put("overflowSize" + overflowId, disp.getFailed());
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * The timeout is read from a system property in minutes, on each call. With the default of 5,
     * the limit is 300000 ms: growth stamped at 10:00 allows a purge on the first run after 10:05.
     * A non-numeric property throws here and is logged by the caller's catch.
     */
    private boolean isTimeToPurge(long incrementTime) {
        if (incrementTime <= 0) {
            return false;
        }

        int m = Integer.parseInt(System.getProperty("com.braterio.logfaces.monitoring.overflowIdleTimeout", "5"));
        long timeout = 60 * 1000L * m;

        return System.currentTimeMillis() - incrementTime > timeout;
    }

    public static void start() {
        try {
            Scheduler scheduler = LfsEngine.getInstance().getScheduler();
            SchedulerContext ctx = scheduler.getContext();

            // When the job already exists, the stored sizes and times are left untouched, so a
            // repeated start does not reset a pending purge.
            if (scheduler.getJobDetail("OverflowMonitor", "lfs") != null) {
                return;
            }

            LogEventDispatcher disp = DatabaseManager2.getInstance().getStatistics();

            if (disp != null) {
                ctx.put("overflowSize1", disp.getFailed());
            }

            disp = EventRouter.getInstance().getDispatcher();

            if (disp != null) {
                ctx.put("overflowSize2", disp.getFailed());
            }

            // Both slots start their idle clock now, even for a dispatcher that was null above.
            ctx.put("incrementTime1", System.currentTimeMillis());
            ctx.put("incrementTime2", System.currentTimeMillis());

            JobDetail jobDetail = new JobDetail("OverflowMonitor", "lfs", OverflowMonitorJob.class);
            // Marks the job as volatile, so a persistent Quartz job store does not keep it across
            // restarts.
            jobDetail.setVolatility(true);

            CronTrigger trigger = new CronTrigger();
            trigger.setGroup("lfs");
            trigger.setName("OverflowMonitor");
            // run every minute
            trigger.setCronExpression("0 0/1 * * * ?");

            scheduler.scheduleJob(jobDetail, trigger);

            trigger.getNextFireTime();
        }
        catch (Exception e) {
            log.fatal(e.getMessage(), e);
        }
    }
}
