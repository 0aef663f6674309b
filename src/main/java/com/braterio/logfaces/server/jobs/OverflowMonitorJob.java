/*
 * Watches the on-disk overflow storage of the database (index 1) and the event router (index 2)
 * once a minute, and returns its disk space to the OS after it has stopped growing and holds no
 * events. start() registers the job and seeds the scheduler context with "overflowSize1/2" (last
 * seen disk usage) and "incrementTime1/2" (when usage last grew, or 0 once purged). Each run of
 * execute reads and updates these keys for both handlers.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.core.OverflowHandler;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.util.MiscUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerContext;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class OverflowMonitorJob implements Job {
 private static final Logger log = LogManager.getLogger(OverflowMonitorJob.class.getName());

 public void execute(JobExecutionContext context) {
  checkAndPurge(context, DatabaseManager.getInstance().getOverflowHandler(), 1);
  checkAndPurge(context, EventRouter.getInstance().getOverflowHandler(), 2);
 }

 /**
  * Growth in disk usage restarts the idle clock. No growth past the timeout, with an empty buffer,
  * triggers a purge; after that incrementTime is 0, so no further purge happens until usage grows
  * again. Any failure is logged and the run ends without rethrowing.
  */
 private void checkAndPurge(JobExecutionContext context, OverflowHandler overflowHandler, int overflowIndex) {
  if (overflowHandler == null || ! overflowHandler.isActive()) return;

  try {
   SchedulerContext sctx = context.getScheduler().getContext();
   long prevSize = sctx.getLong("overflowSize" + overflowIndex);
   long currentSize = overflowHandler.getDiskUsage();
   long incrementTime = sctx.getLong("incrementTime" + overflowIndex);

   if (currentSize > prevSize) {
    log.info(String.format("%s overflow allocation changed from %s to %s on local disk",
      overflowIndex == 1 ? "database" : "router", MiscUtils.formatBytes(prevSize),
      MiscUtils.formatBytes(currentSize)));
    sctx.put("incrementTime" + overflowIndex, System.currentTimeMillis());

   } else if (isTimeToPurge(incrementTime)) {
    long currentUsage = overflowHandler.getSize();

    // Purge only when no event is waiting, so no buffered events are dropped.
    if (currentUsage == 0) {
     overflowHandler.purge();
     sctx.put("incrementTime" + overflowIndex, 0l);

     log.info(String.format("%s overflow disk space returned to OS (purged)",
       overflowIndex == 1 ? "database" : "router"));
    }
   }
   // Disk usage is read again rather than reusing currentSize, so a purge in this run shows up in
   // the next comparison.
   sctx.put("overflowSize" + overflowIndex, overflowHandler.getDiskUsage());

  } catch(Exception ex) {
   log.error(ex.getMessage(), ex);
  }
 }

 /**
  * The timeout is the overflowIdleTimeout system property in minutes, default 5, so 300000 ms.
  * With growth last seen at T, the first run after T+300000 ms may purge. A zero incrementTime
  * means already purged, so it never qualifies.
  */
 private boolean isTimeToPurge(long incrementTime) {
  if (incrementTime <= 0) return false;

  long timeout = 60000l * Integer.parseInt(System.getProperty(
    "com.braterio.logfaces.monitoring.overflowIdleTimeout", "5"));
  return System.currentTimeMillis() - incrementTime > timeout;
 }

 public static void start() {
  try {
   JobKey jobKey = JobKey.jobKey("OverflowMonitor", "lfs");

   Scheduler scheduler = EngineManager.getInstance().getScheduler();
   SchedulerContext context = scheduler.getContext();

   // An existing job with this key makes the call a no-op, so repeated starts neither reseed the
   // context nor schedule twice.
   if (scheduler.getJobDetail(jobKey) != null) {
    return;
   }

   OverflowHandler overflowHandler = DatabaseManager.getInstance().getOverflowHandler();
   if (overflowHandler != null) {
    context.put("overflowSize1", overflowHandler.getDiskUsage());
   }

   overflowHandler = EventRouter.getInstance().getOverflowHandler();
   if (overflowHandler != null) {
    context.put("overflowSize2", overflowHandler.getDiskUsage());
   }

   // Seeded with the start time, so a handler whose usage never grows still becomes eligible for a
   // purge after the idle timeout.
   context.put("incrementTime1", System.currentTimeMillis());
   context.put("incrementTime2", System.currentTimeMillis());

   JobDetail jobDetail = JobBuilder.newJob(OverflowMonitorJob.class).withIdentity(jobKey).storeDurably(false).build();

   Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobKey.getName(), jobKey.getGroup())
     .withSchedule(CronScheduleBuilder.cronSchedule("0 0/1 * * * ?")).forJob(jobDetail).build();

   scheduler.scheduleJob(jobDetail, trigger);
   trigger.getNextFireTime();

  } catch(Exception ex) {
   log.fatal(ex.getMessage(), ex);
  }
 }
}
