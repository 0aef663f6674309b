/*
 * Runs the rest of engine startup on its own thread, which LfsEngine.start launches after it sets
 * the state to starting. The steps run in this order: plugins, the receivers and event router, a
 * new Quartz scheduler, and the trial validator. Then come the license-gated pairing and database,
 * system jobs from the jobs file, and the registry, report, trigger and alert managers. Last come
 * the recurring system jobs, the maintenance schedule and the config monitor. A failure in the
 * router/scheduler block or the managers block sets the state back to idle and stops startup.
 * Plugin, database and jobs-file failures are only logged, and startup goes on.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.conf.ConfigChangeMonitor;
import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.RetentionPeriod;
import com.braterio.logfaces.server.core.ServiceState;
import com.braterio.logfaces.server.database.DatabaseContext;
import com.braterio.logfaces.server.features.LicenseFeature;
import com.braterio.logfaces.server.features.LicenseService;
import com.braterio.logfaces.server.jobs.HeartBeatJob;
import com.braterio.logfaces.server.jobs.NewDayJob;
import com.braterio.logfaces.server.jobs.OverflowMonitorJob;
import com.braterio.logfaces.server.jobs.TrialValidatorJob;
import com.braterio.logfaces.server.c.ServerContext;
import com.braterio.logfaces.server.pairing.PairingManager;
import com.braterio.logfaces.server.plugins.PluginRegistry;
import com.braterio.logfaces.server.receivers.EventRouter;
import com.braterio.logfaces.server.receivers.ReceiverManager;
import com.braterio.logfaces.server.receivers.ReceiverRegistry;
import com.braterio.logfaces.server.reports.ReportManager;
import com.braterio.logfaces.server.trigger.AlertManager;
import com.braterio.logfaces.server.trigger.TriggerManager;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.Revision;
import com.braterio.logfaces.server.util.Util;

import org.quartz.JobDetail;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.SimpleClassLoadHelper;
import org.quartz.xml.JobSchedulingDataProcessor;

@SuppressWarnings({ "Duplicates" })
class EngineStarter implements Runnable {
	final LfsEngine engine;

	EngineStarter(LfsEngine engine) {
		this.engine = engine;
	}

	@Override
	public void run() {
		final ServerConfig serverConfig = ServerConfig.getInstance();
		try {
			// A plugin failure is logged and recorded in the recent-errors list, but it does not
			// stop startup; the later steps run anyway.
			PluginRegistry.getInstance().initialize(PathConfig.getPluginsDir());
		} catch (Exception ex) {
			engine.log.error("failed to initialize plugins manager: ", ex);
			engine.errorLog.addError(ErrorType.PLUGINS_FAILED);
		}

		try {
			ReceiverManager receivers = ReceiverManager.getInstance();
			receivers.start();

			// start overflow cache always, independently from license or db state
			EventRouter routerLayer = EventRouter.getInstance();
			// Both contexts are attached before the router's start call, so the router has them
			// from the moment it runs.
			routerLayer.attach(new ServerContext("router-overflow", routerLayer));
			routerLayer.attach(receivers);
			routerLayer.start();

			// The scheduler is stored on the engine here because the jobs file, ReportManager,
			// scheduleDatabaseMaintenance and LfsEngine.stop all use it, so this has to come
			// before them.
			SchedulerFactory schedulerFactory = new StdSchedulerFactory();
			engine.scheduler = schedulerFactory.getScheduler();
			engine.scheduler.start();

			TrialValidatorJob.start();
		} catch (Exception ex) {
			// Setting the state back to idle means a later LfsEngine.start passes its idle check;
			// returning skips every later step.
			engine.log.fatal("engine failed to start:", ex);
			engine.errorLog.addError(ex);
			engine.state = ServiceState.idle;
			return;
		}

		// license should be installed already at this place
		if (LicenseService.getInstance().isFeatureEnabled(LicenseFeature.PAIRING))
			PairingManager.getInstance().start();

		// conditionally start persistence context if installed license enables database
		if (LicenseService.getInstance().isFeatureEnabled(LicenseFeature.DATABASE)) {
			try {
				// Without the multi-day feature, the capacity is forced to one day before the
				// database context starts; an IllegalArgumentException from that setter is only
				// logged as a warning.
				if (!LicenseService.getInstance().isFeatureEnabled(LicenseFeature.MULTIDAY_DATABASE)) {
					serverConfig.setDbCapacity(RetentionPeriod.D1);
				}
			} catch (IllegalArgumentException ex) {
				engine.log.warn("", ex);
			}

			try {
				DatabaseContext.getInstance().start();
			} catch (Throwable ex) {
				engine.log.error("failed to initialize database context", ex);
				EventBus.getInstance().post(LfsEvent.databaseRecoveryRequest());
			}
		}

		// check system jobs loaded and enabled
		String scheduleFileName = PathConfig.getJobsFile();
		if (scheduleFileName != null) {
			try {
				JobSchedulingDataProcessor jobSchedulingDataProcessor
						= new JobSchedulingDataProcessor(new SimpleClassLoadHelper(), /* needValidation */false, /* validateSchema() */ false);

				// With overwrite set to true, jobs already in the scheduler under the same names
				// are replaced; validation of the file is turned off.
				jobSchedulingDataProcessor.processFileAndScheduleJobs(scheduleFileName, engine.scheduler, /* overwrite */true);

				// just to watch scheduled jobs for first trigger
				String[] triggerNames = engine.scheduler.getTriggerNames("lfs");
				for (int i = 0; i < triggerNames.length; i++) {
					Trigger trigger = engine.scheduler.getTrigger(triggerNames[i], "lfs");
					JobDetail jobDetail = engine.scheduler.getJobDetail(trigger.getJobName(), "lfs");
					engine.log.info("scheduled " + jobDetail.getFullName() + " for " + Util.formatDate(trigger.getNextFireTime()));
				}
			} catch (Exception ex) {
				engine.log.error("failed scheduling system jobs from " + scheduleFileName, ex);
				engine.errorLog.addError(ErrorType.JOB_FAILED_SCHEDULE);
			}
		}

		// trigger and alert managers
		try {
			ReceiverRegistry.getInstance().start();

            // The report manager is given the scheduler created above.
            ReportManager.getInstance().start(engine.scheduler);
			TriggerManager.getInstance().initialize();
			AlertManager.getInstance().start();
		} catch (Exception ex) {
			engine.log.fatal("engine failed to start:", ex);
			engine.errorLog.addError(ErrorType.ENGINE_FAILED);
			engine.state = ServiceState.idle;
			return;
		}

		// start system jobs
		NewDayJob.start();
		OverflowMonitorJob.start();
		HeartBeatJob.start();
		// This looks up "DatabaseMaintenanceTrigger" in group "lfs"; if it is missing, the method
		// logs the failure and records JOB_FAILED_SCHEDULE instead of throwing.
		engine.scheduleDatabaseMaintenance();

		// init live config update monitor
		ConfigChangeMonitor.getInstance();

		engine.log.info("engine is running, revision: {}, admin access: {}", Revision.getRevision(), serverConfig.getServerUrl());
		// The state becomes running only after every step, so isActive and LfsEngine.stop act only
		// once startup has finished; startTime is the base for getUptime.
		engine.state = ServiceState.running;
		engine.startTime = System.currentTimeMillis();
	}
}
