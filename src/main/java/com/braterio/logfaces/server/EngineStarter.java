/*
 * Starts the engine in numbered stages: plugins; pivot chain, event router and scheduler; pairing;
 * database; jobs from an XML file; receiver hub, reports, triggers, alerts and summarizer; and
 * finally the periodic jobs. A failure in stage 1 or stage 5 logs a fatal message, sets the engine
 * state to idle and returns. Failures in plugins, database or job scheduling are logged or
 * recorded, and startup continues. The Quartz scheduler created in stage 1 is stored on the engine
 * and reused by the job and report stages, so that stage must come first. The state becomes
 * running, and the start time is set, only when every stage has been passed.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.ai.AiSummarizer;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.ConfigWatcher;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.EngineState;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.RetentionPolicy;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.edition.PairingManager;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.ingest2.PivotChain;
import com.braterio.logfaces.server.ingest2.ReceiverHub;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.pivot.PluginManager;
import com.braterio.logfaces.server.perspective.OverflowQueue;
import com.braterio.logfaces.server.reports.ReportManager;
import com.braterio.logfaces.server.trigger.AlertManager;
import com.braterio.logfaces.server.trigger.TriggerManager;
import com.braterio.logfaces.server.jobs.HeartBeatJob;
import com.braterio.logfaces.server.jobs.NewDayJob;
import com.braterio.logfaces.server.jobs.OverflowMonitorJob;
import com.braterio.logfaces.server.jobs.TrialValidatorJob;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.util.Revision;

import org.quartz.JobKey;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.simpl.SimpleClassLoadHelper;
import org.quartz.xml.XMLSchedulingDataProcessor;

@SuppressWarnings({
    "PMD.DoNotUseThreads",
    "PMD.AvoidCatchingThrowable"
})
class EngineStarter implements Runnable {
    final EngineManager engine;

    EngineStarter(EngineManager engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        ConfigManager configManager = ConfigManager.getInstance();
        
        /////// [0] initialize plugins manager
        try {
            // A failure here is recorded as PLUGINS_FAILED, and startup continues without a
            // working plugin manager.
            PluginManager.getInstance().initialize(EnvironmentPaths.getPluginsDir());
        } catch (Exception e) {
            engine.log.error("failed to initialize plugins manager: ", e);
            engine.errorTracker.record(ErrorCode.PLUGINS_FAILED);
        }
        
        /////// [1] pivot chain, event router and scheduler
        try {
            // The pivot chain starts before the router and becomes its filter, so every routed
            // event passes a started chain.
            PivotChain pivotChain = PivotChain.getInstance();
            pivotChain.start();

            EventRouter eventRouter = EventRouter.getInstance();
            // The overflow handler and the filter are both set before start(), so the router never
            // runs without them.
            eventRouter.setOverflowHandler(new OverflowQueue("router-overflow", eventRouter));
            eventRouter.setFilter(pivotChain);
            eventRouter.start();

            // With no arguments StdSchedulerFactory uses Quartz's default properties. The
            // scheduler is kept on the engine because stages 4 and 5 and rescheduleMaintenance use
            // it.
            SchedulerFactory sf = new StdSchedulerFactory();
            engine.scheduler = sf.getScheduler();
            engine.scheduler.start();
            TrialValidatorJob.start();
        } catch (Exception e) {
            engine.log.fatal("engine failed to start:", e);
            // This stage records the exception itself, whereas stage 5 records only ENGINE_FAILED.
            engine.errorTracker.record(e);
            engine.state = EngineState.idle;
            return;
        }
        
        /////// [2] pairing manager
        if (LicenseManager.getInstance().supportsFeature(Feature.PAIRING)) {
            PairingManager.getInstance().start();
        }
        
        /////// [3] database context
        if (LicenseManager.getInstance().supportsFeature(Feature.DATABASE)) {
            try {
                // When the database is licensed without multi-day support, capacity is forced to
                // RetentionPolicy.D1. An IllegalArgumentException from that call is only logged as
                // a warning.
                if (!LicenseManager.getInstance().supportsFeature(Feature.MULTIDAY_DATABASE)) {
                    configManager.setDbCapacity(RetentionPolicy.D1);
                }
            } catch (IllegalArgumentException e) {
                engine.log.warn("", e);
            }
            try {
                // Throwable is caught so that even an Error does not abort startup. A database
                // recovery request is posted on the event bus instead.
                DatabaseManager.getInstance().start();
            } catch (Throwable e) {
                engine.log.error("failed to initialize database context", e);
                EventBus.getInstance().post(LfsEvent.databaseRecoveryRequest());
            }
        }
        
        /////// [4] engine jobs
        String jobsFile = EnvironmentPaths.getJobsFile();
        // A null jobs file skips this stage. Otherwise job and trigger definitions are loaded from
        // the XML into the scheduler.
        if (jobsFile != null) {
            try {
                XMLSchedulingDataProcessor processor = new XMLSchedulingDataProcessor(new SimpleClassLoadHelper());
                processor.processFileAndScheduleJobs(jobsFile, engine.scheduler);
                // The loop logs the next fire time of every trigger the scheduler holds across all
                // groups, not only those just read from the file.
                for (String groupName : engine.scheduler.getJobGroupNames()) {
                    for (JobKey key : engine.scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName))) {
                        for (Trigger trigger : engine.scheduler.getTriggersOfJob(key)) { 
                            engine.log.info("internal job {} scheduled for {}", key, 
                                MiscUtils.formatDate(trigger.getNextFireTime()));
                        }
                    }
                }
            } catch (Exception e) {
                engine.log.error("failed scheduling system jobs from " + jobsFile, e);
                // A scheduling failure is recorded as JOB_FAILED_SCHEDULE, and startup continues.
                engine.errorTracker.record(ErrorCode.JOB_FAILED_SCHEDULE);
            }
        }   
        
        /////// [5] receiver hub, reports, triggers, alerts
        try {
            ReceiverHub.getInstance().start();
            // The report manager is given the scheduler created in stage 1.
            ReportManager.getInstance().start(engine.scheduler);
            TriggerManager.getInstance().start();
            AlertManager.getInstance().initialize();
            AiSummarizer.getInstance().start();
        } catch (Exception e) {
            engine.log.fatal("engine failed to start:", e);
            engine.errorTracker.record(ErrorCode.ENGINE_FAILED);
            engine.state = EngineState.idle;
            return;
        }
        
        /////// [7] engine is running
        NewDayJob.start();
        OverflowMonitorJob.start();
        HeartBeatJob.start();
        engine.rescheduleMaintenance();
        ConfigWatcher.getInstance(); // initialize config watcher
        engine.log.info("engine is running, revision: {}, admin access: {}", Revision.getRevision(), 
            configManager.getBaseUrl());
        // Assigned last, so observers see running only after every stage has been passed.
        // startTime is in milliseconds since the epoch.
        engine.state = EngineState.running;
        engine.startTime = System.currentTimeMillis();
    }
}
