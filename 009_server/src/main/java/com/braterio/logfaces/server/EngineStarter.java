/*
 * Runs the engine's startup sequence and stores what it builds (cache manager, scheduler) in
 * fields of the given EngineService. The order is fixed: the overflow cache comes first, and it is
 * optional. Receivers, the event router and the scheduler come next, and a failure there aborts
 * the whole startup. The licensed database follows, then system jobs from a file named by a system
 * property, report jobs and the trigger registry. Failures in these later steps are recorded
 * through the server's error list, and startup continues until the server is marked running.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.config.LfsEnvironment;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.alerts.DatabasePerspective;
import com.braterio.logfaces.server.alerts.RepositoryPerspective;
import com.braterio.logfaces.server.cursor.LogDatabase;
import com.braterio.logfaces.server.jobs.DatabaseRecoveryJob;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseService;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.LastError;
import com.braterio.logfaces.server.util.Revision;
import com.braterio.logfaces.server.util.Utils;

import net.sf.ehcache.CacheManager;

import org.quartz.JobDetail;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.SimpleClassLoadHelper;
import org.quartz.xml.JobSchedulingDataProcessor;
import org.springframework.core.io.FileSystemResource;

class EngineStarter implements Runnable {
	
	final EngineService server;
	
	EngineStarter(EngineService server) {
		this.server = server;
	}
	
	public void run() {
		try {
			// overflow cache
			FileSystemResource res = new FileSystemResource(LfsEnvironment.getCacheFilePath());
			if (!res.exists()) {
				throw new Exception("missing cache configuration file: " + res.getFilename());
			}
			// The existing singleton cache manager is shut down first, so that create builds a new
			// manager from this configuration file.
			CacheManager.getInstance().shutdown();
			this.server.cacheManager = CacheManager.create(res.getInputStream());
			server.log.info("overflow cache initialized");
		} catch (Exception e) {
			// Any exception here, including the missing-file case, only logs a warning, and
			// startup goes on without the overflow cache.
			server.log.warn("overflow cache disabled because it can't be initialized");
		}
		
		try {
			// set receivers
			ReceiverHub.getInstance().initialize(ServerConfig.getInstance().getReceivers());
					
			LogEventRouter.getInstance().start();
			LogEventRouter.getInstance().setMdcNames(ServerConfig.getInstance().getMdcMappings());
			
			// scheduler
			SchedulerFactory sf = new StdSchedulerFactory();
			this.server.scheduler = sf.getScheduler();
			// The scheduler must be started here, because trial validation, system jobs and report
			// jobs are all scheduled on it afterwards.
			this.server.scheduler.start();

			this.server.scheduleTrialValidation();
		} catch (Exception e) {
			server.log.fatal("engine failed to start:", e);
			this.server.lastErrors.add(new LastError(e));
			// Returning here skips the database, jobs and registry, and the server is never marked
			// running.
			return;
		}
		
		// log database
		if (LicenseService.getInstance().hasFeature(Feature.DATABASE)) {
			// single day capacity unless multiday database is licensed
			try {
				if (!LicenseService.getInstance().hasFeature(Feature.MULTIDAY_DATABASE)) {
					// Without the multiday feature, day capacity is forced to a single day; a
					// rejected name only logs a warning.
					ServerConfig.getInstance().setDayCapacityByName("1 Day");
				}
			} catch (IllegalArgumentException e) {
				server.log.warn("", e);
			}
			
			try {
				// The database is initialised before both perspectives. Any failure records
				// DB_INIT_FAILED and starts the recovery job, and the engine continues without a
				// database.
				LogDatabase.getInstance().init();
				// initialize database repositories perspective
				RepositoryPerspective.getInstance().initialize();
				// initialize database perspective
				DatabasePerspective.getInstance().initialize();
			} catch (Exception e) {
				server.addLastError(ErrorType.DB_INIT_FAILED);
				server.log.error("failed to initialize database, running in router mode.", e);

				// activate db recovery job
				DatabaseRecoveryJob.start();
			}
		}
		
		//
		// schedule reoccurring tasks
		//
		String configFile = System.getProperty("com.braterio.logfaces.config.jobs");
		// When the property is unset, no system jobs are scheduled from a file.
		if (configFile != null) {
			try {
				JobSchedulingDataProcessor processor = new JobSchedulingDataProcessor(new SimpleClassLoadHelper(), false, false);
				// The final true lets jobs from the file replace jobs of the same name already in
				// the scheduler.
				processor.processFileAndScheduleJobs(configFile, this.server.scheduler, true);
				// Only triggers in group "lfs" are listed, and each is logged with its job name
				// and next fire time.
				String[] triggerNames = this.server.scheduler.getTriggerNames("lfs");
				for (int i = 0; i < triggerNames.length; i++) {
					Trigger trigger = this.server.scheduler.getTrigger(triggerNames[i], "lfs");
					JobDetail job = this.server.scheduler.getJobDetail(trigger.getJobName(), "lfs");
					server.log.debug("scheduled " + job.getFullName() + " for " + Utils.timeStamp(trigger.getNextFireTime()));
				}
			} catch (Exception e) {
				server.log.error("failed scheduling system jobs from " + configFile, e);
				server.addLastError(ErrorType.JOB_FAILED_SCHEDULE);
			}
		}
		
		// report scheduler
		if (LicenseService.getInstance().hasFeature(Feature.REPORTING)) {
			try {
				ReportScheduler.getInstance().reloadJobs();
			} catch (Exception e) {
				// failed to schedule jobs
				server.log.warn("problem scheduling reports", e);
				server.addLastError(ErrorType.JOB_FAILED_SCHEDULE);
			}
		}
		
		// This call is outside any try block, so an exception here leaves run before the server is
		// marked running.
		TriggerRegistry.getInstance().load();

		// mark server as running
		this.server.setRunning(true);
		// This runs after every step above, even when the database or job scheduling failed.
		server.log.info(String.format("Copyright 2010 Acme Corp. All Rights Reserved.%n" +
				"license info:%n" +
				"%s",
				LicenseService.getInstance().describe()));
		server.log.info("engine is running, revision: " + Revision.getRevision());
	}

}
