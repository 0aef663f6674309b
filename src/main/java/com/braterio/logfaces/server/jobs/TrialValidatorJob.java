/*
 * Re-validates the installed license every day at 08:00 and stops the engine when validation
 * fails; start() schedules the job only while the current license checks out as valid.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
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
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class TrialValidatorJob implements Job {
 private static final Logger log = LogManager.getLogger(NewDayJob.class.getName());

 public void execute(JobExecutionContext context) {
  try {
   LicenseManager.getInstance().validate();

  } catch(Exception ex) {
   // Any exception from validate() is treated as an expired license: it is reported under
   // LICENSE_EXPIRED before the engine is stopped.
   log.warn("failed to verify license: " + ex.getMessage());
   log.warn("engine will be stopped, please install valid license and restart the engine from Admin");

   ErrorReporter.getInstance().report(ErrorCode.LICENSE_EXPIRED);
   EngineManager.getInstance().stop();
  }
 }

 public static void start() throws SchedulerException {
  if (! LicenseManager.getInstance().isValid()) return;

  JobKey jobKey = JobKey.jobKey("trvld", "lfs");

  JobDetail jobDetail = JobBuilder.newJob(TrialValidatorJob.class).withIdentity(jobKey).build();

  // Misfires are dropped, so runs missed while the scheduler was down are not caught up; the job
  // waits for the next 08:00.
  Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobKey.getName(), jobKey.getGroup())
    .withSchedule(CronScheduleBuilder.cronSchedule("0 0 8 ? * *")
    .withMisfireHandlingInstructionDoNothing()).forJob(jobDetail).build();

  Scheduler scheduler = EngineManager.getInstance().getScheduler();
  // No check for an existing job precedes this, so a second start() with the same key makes Quartz
  // throw, and the SchedulerException goes to the caller.
  scheduler.scheduleJob(jobDetail, trigger);

  log.info("scheduled {} for {}", jobKey, MiscUtils.formatDate(trigger.getNextFireTime()));
 }
}
