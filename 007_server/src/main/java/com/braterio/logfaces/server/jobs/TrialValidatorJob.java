/*
 * A scheduled job that runs only for trial installs and re-verifies the installed license every
 * day at 08:00. If verification fails, it logs a warning, records LICENSE_EXPIRED in the recent
 * errors and stops the engine. start reads isTrial from the LicenseService content, so it needs
 * the license to be loaded first; otherwise the type is unknown and nothing is scheduled.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.LfsEngine;
import com.braterio.logfaces.server.features.LicenseService;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.RecentErrors;
import com.braterio.logfaces.server.util.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

public class TrialValidatorJob implements Job {
	private static final Logger log = LogManager.getLogger(NewDayJob.class.getName());

	public void execute(JobExecutionContext context) {
		try {
			// This verifies what the license manager has installed, not the content held by the
			// service, and it includes the maintenance check; for a trial the maintenance end is
			// its notAfter.
			LicenseService.getInstance().verifyLicense();
		} catch (Exception ex) {
			log.warn("failed to verify license: " + ex.getMessage());
			log.warn("engine will be stopped, please install valid license and restart the engine from Admin");
			RecentErrors.getInstance().addError(ErrorType.LICENSE_EXPIRED);
			LfsEngine.getInstance().stop3();
		}
	}

	public static void start() throws Exception {
		if (!LicenseService.getInstance().isTrial()) {
			return;
		}

		JobDetail job = new JobDetail();
		JobDataMap jdm = job.getJobDataMap();

		job.setName("trvld");
		job.setJobClass(TrialValidatorJob.class);
		job.setGroup("lfs");
		job.setDescription("");

		CronTrigger trigger = new CronTrigger();
		trigger.setName(job.getName());
		// The fields are seconds 0, minute 0 and hour 8, on any day of the month and of the week.
		trigger.setCronExpression("0 0 8 ? * *");
		// A run missed while the scheduler was down is skipped rather than fired late, and the
		// next run waits for the following 08:00.
		trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
		trigger.setJobGroup("lfs");
		trigger.setJobName(job.getName());
		trigger.setJobDataMap(jdm);
		LfsEngine.getInstance().getScheduler().scheduleJob(job, trigger);
		log.info("scheduled " + job.getFullName() + " for " + Util.formatDate(trigger.getNextFireTime()));
	}
}
