/*
 * A lazily created singleton that drives the server's lifecycle. start checks that the engine is
 * idle and loads the security context, where a failure is only logged. It then loads the license,
 * where a failure leaves the engine idle. After that it registers on the event bus, sets the state
 * to starting and hands the rest to EngineStarter on a new thread. stop acts only when running and
 * shuts the components down in a fixed order before returning to idle. restart and
 * applyConfiguration wrap stop and start around an HTTP server restart and a property reload. The
 * state, scheduler, startTime and errorLog fields are package-visible, and EngineStarter writes
 * them from its own thread.
 */
package com.braterio.logfaces.server;

import com.google.common.eventbus.Subscribe;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.access.AccessManager;
import com.braterio.logfaces.server.access.RealmManager;
import com.braterio.logfaces.server.conf.ConfigChangeMonitor;
import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.EventType;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEventDispatcher;
import com.braterio.logfaces.server.core.SequencedEventFactory;
import com.braterio.logfaces.server.core.ServiceState;
import com.braterio.logfaces.server.core.StatsMetric;
import com.braterio.logfaces.server.core.StatsSource;
import com.braterio.logfaces.server.database.ConnectionSettings;
import com.braterio.logfaces.server.database.DatabaseBackend;
import com.braterio.logfaces.server.database.DatabaseContext;
import com.braterio.logfaces.server.database.DatabaseStorage;
import com.braterio.logfaces.server.features.LicenseService;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.pairing.PairingManager;
import com.braterio.logfaces.server.plugins.PluginRegistry;
import com.braterio.logfaces.server.receivers.EventRouter;
import com.braterio.logfaces.server.receivers.ReceiverManager;
import com.braterio.logfaces.server.receivers.ReceiverRegistry;
import com.braterio.logfaces.server.remoting.LfsService;
import com.braterio.logfaces.server.reports.ReportManager;
import com.braterio.logfaces.server.trigger.AlertManager;
import com.braterio.logfaces.server.trigger.TriggerManager;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.RecentErrors;
import com.braterio.logfaces.server.util.Util;

import java.io.File;
import java.util.Date;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.calendar.MonthlyCalendar;

@SuppressWarnings({ "UnusedDeclaration" })
public class LfsEngine implements Lifecycle {
	// Moves from idle to starting (start), then running (EngineStarter), then stopping and back to
	// idle (stop); EngineStarter sets it back to idle on a fatal failure.
	ServiceState state = ServiceState.idle;
	// Null until EngineStarter creates it; each start makes a new one, and stop checks for null
	// before shutting it down.
	Scheduler scheduler;
	// Set when EngineStarter finishes; getUptime measures from it.
	long startTime;
	RecentErrors errorLog = RecentErrors.getInstance();	
	Logger log = LogManager.getLogger(getClass().getName());
	// True only while the last loadLicense call in start succeeded.
	private boolean licensed;
	private static LfsEngine instance;

	// Synchronized, so two threads making the first call concurrently still share one instance.
	public static synchronized LfsEngine getInstance() {
		if (instance == null)
			instance = new LfsEngine();

		return instance;
	}

	@Override
	@SneakyThrows
	public void start() {
		// @SneakyThrows lets this checked Exception escape undeclared; calling start while
		// starting, running or stopping throws, with the state in the message.
		if (!state.isIdle())
			throw new Exception(String.format("engine is %s", state));

		// load security context, if it fails users will not be able to login
		try {
			// A security failure does not stop start, so the engine can run while logins stay
			// blocked.
			RealmManager.getInstance().initialize();
			AccessManager.getInstance().load();
		} catch (Exception ex) {
			log.error("security context failed to load, user access will be blocked until problem is solved: ", ex);
			errorLog.addError(ErrorType.SEC_FAILED_INIT);
		}

		// no license - no fun
		try {
			// Any Throwable counts as no license; the early return happens before event-bus
			// registration and before the state changes, so the engine stays idle and start can be
			// called again.
			LicenseService.getInstance().loadLicense();
			licensed = true;
			log.info(String.format("logFaces server license information:%n%n%s", LicenseService.getInstance().getLicenseInfo()));
		} catch (Throwable ex) {
			log.warn("no license, engine will not start, use Admin to install license and start engine");
			licensed = false;
			errorLog.addError(ErrorType.LICENSE_INVALID);
			return;
		}

		// Registration lets onLfsEvent receive events; stop unregisters.
		EventBus.getInstance().register(this);
		state = ServiceState.starting;
		// start returns right away; the state reads starting until EngineStarter sets it to
		// running or back to idle.
		new Thread(new EngineStarter(this)).start();
	}

	@Override
	public void stop() {
		// While idle or starting this does nothing, so a stop during startup is ignored.
		if (!state.isRunning())
			return;

		state = ServiceState.stopping;
		log.info("going down...");

        // report manager
        try {
            // The report manager is stopped before the scheduler shuts down; a SchedulerException
            // is only logged, so the rest of the shutdown still runs.
            ReportManager.getInstance().stop();
            if (scheduler != null) {
                scheduler.shutdown();
            }
        } catch (SchedulerException ex) {
            log.warn(ex.getMessage(), ex);
        }

		// config change monitor
		ConfigChangeMonitor.getInstance().stop();

		// kill all remoting services
		LfsService.getInstance().removeAllSessions();

		// pairing manager
		PairingManager.getInstance().stop();

		// reclaim io sessions
		EventRouter.getInstance().stop();
		// The router is stopped before the registry and the receiver manager that feed it.
		ReceiverRegistry.getInstance().stop();
		ReceiverManager.getInstance().stop();

		// trigger and alert engines
		TriggerManager.getInstance().shutdown();
		AlertManager.getInstance().stop();

		// database context
		DatabaseContext.getInstance().stop(false);

		// unload plugins, then stop security context
		PluginRegistry.getInstance().unload();
		RealmManager.getInstance().shutdown();
		AccessManager.getInstance().unload();

		// reset sequencer
		SequencedEventFactory.getInstance().stop();

		// Going back to idle lets a later start pass its check; unregistering stops further
		// onLfsEvent calls.
		state = ServiceState.idle;
		EventBus.getInstance().unregister(this);
		log.info("engine is down");
	}

	@Override
	public void restart() {
		// Unlike ConfigReloader, this neither stops nor starts ServerConfig and unpacks nothing;
		// if the state is not idle after stop, start throws.
		log.info("restarting engine");
		stop();

		// stop server and reload configuration
		HttpServerManager.getInstance().stop();

		// give some time to finalize
		Util.sleepQuietly(1000);

		// reload all properties
		PathConfig.reload();

		// properties might have changed, so re-initialize server
		HttpServerManager.getInstance().start();
		start();
	}

	@Override
	public boolean isActive() {
		// Only running counts, so a starting or stopping engine reports inactive.
		return state.isRunning();
	}

	public void applyConfiguration(File file) {
		// ConfigReloader waits a second, stops the engine, the HTTP server and ServerConfig,
		// unpacks the zip into the config directory, reloads properties and starts everything
		// again; errors there are only logged.
		new Thread(new ConfigReloader(this, file)).start();
	}

	public ServiceState getState() {
		return state;
	}

	@Subscribe
	public void onLfsEvent(LfsEvent event) {
		// Only ADMIN_DB_GEN events reschedule the job; every other event is ignored.
		if (!event.is(EventType.ADMIN_DB_GEN))
			return;

		scheduleDatabaseMaintenance();
	}

	/**
	 * On UI settings change or on engine start this needs to be invoked to reschedule the maintenance job
	 * to reflect schedule changes. A blank schedule pauses the job.
	 */
	final void scheduleDatabaseMaintenance() {
		// StringUtils.isBlank treats null, empty and whitespace alike, so any of these pauses the
		// job.
		final String cron = ServerConfig.getInstance().getMaintCron();
		try {
			// A missing trigger, a null scheduler or a trigger that is not a CronTrigger throws
			// here; the catch below logs it and records JOB_FAILED_SCHEDULE.
			CronTrigger cronTrigger = (CronTrigger) scheduler.getTrigger("DatabaseMaintenanceTrigger", "lfs");
			JobDetail jobDetail = scheduler.getJobDetail(cronTrigger.getJobName(), "lfs");
			if (!StringUtils.isBlank(cron)) {
				cronTrigger.setCronExpression(cron);
				cronTrigger.computeFirstFireTime(new MonthlyCalendar()); // whatever, just to get rid of old meaning
				// In Quartz, deleting the job also removes its triggers, so the changed trigger
				// can be scheduled again under the same name.
				scheduler.deleteJob(jobDetail.getName(), jobDetail.getGroup());
				scheduler.scheduleJob(jobDetail, cronTrigger);
			} else {
				// Pausing keeps the job and trigger in the scheduler; getJobNextFireTime then
				// returns null for it.
				scheduler.pauseJob(jobDetail.getName(), jobDetail.getGroup());
			}
		} catch (Exception ex) {
			log.error("failed scheduling database maintenance job");
            errorLog.addError(ErrorType.JOB_FAILED_SCHEDULE);
		}
	}	

	public Scheduler getScheduler() {
		return scheduler;
	}

	public long getUptime() {
		// Milliseconds since startup finished.
		return System.currentTimeMillis() - startTime;
	}

	public boolean isLicensed() {
		return licensed;
	}

    // Builds a map of display strings for the admin UI; the database keys get defaults ("n/a",
    // "0", false) first, so they exist even when the database checks fail.
    public DBObject getStatus() {
        final DatabaseContext ctx = DatabaseContext.getInstance();
        final EventRouter routerLayer = EventRouter.getInstance();
        final DatabaseStorage db = ctx.getStorage();
		final DatabaseBackend storage = ctx.getBackend();

        final DBObject ret = new BasicDBObject();
        ret.put("uptime", Util.formatDuration(getUptime()));
        ret.put("status", getState().name());

        ret.put("nofLastErrors", RecentErrors.getInstance().getErrors().size());

        ret.put("maxMemory", Util.formatBytes(Runtime.getRuntime().maxMemory()));
        ret.put("totalMemory", Util.formatBytes(Runtime.getRuntime().totalMemory()));
        ret.put("freeMemory", Util.formatBytes(Runtime.getRuntime().freeMemory()));
        ret.put("nofThreads", Long.toString(Thread.activeCount()));

        ret.put("nofClients", LfsService.getInstance().getClientsCounter());
        ret.put("nofAppenders", ReceiverRegistry.getInstance().getAppenderCount());
        ret.put("verbose", LogManager.getRootLogger().getLevel().name().equals(LfsLevel.TRACE.toString()));

        ret.put("totalRx", Util.formatFloat("%.0f", routerLayer.getStat(StatsMetric.INFLOW_TOTAL)));
        ret.put("loadAct", Util.formatFloat("%.0f", routerLayer.getStat(StatsMetric.INFLOW_RATE_ACT)));
        ret.put("loadAvg", Util.formatFloat("%.0f", routerLayer.getStat(StatsMetric.INFLOW_RATE_AVG)));
        ret.put("loadMax", Util.formatFloat("%.0f", routerLayer.getStat(StatsMetric.INFLOW_RATE_MAX)));

        ret.put("dbTotalCommit", "n/a");
        ret.put("dbThroughputAvg", "n/a");
        ret.put("dbThroughputAct", "n/a");

        ret.put("overload", "0");
        ret.put("overloadAlarm", false);
        ret.put("overflowHit", false);

        LogEventDispatcher overflow = ctx.getStatistics();
        // Overflow counters are added only when the context has statistics.
        if (overflow != null) {
            ret.put("overflowCache", overflow.getSent());
            ret.put("overflowDisk", overflow.getFailed());
        }

        // The database counts as OK only when the engine is running and the storage is present,
        // writable and enabled.
        boolean databaseOK = isActive() && db != null && !db.isReadOnly() && storage != null && storage.isEnabled();

		// collecting disk sizes may fail for some storages,
		// so, on exception reset below flag, avoiding chained exception handling
		if (databaseOK && (db.isAvailable() || db instanceof ConnectionSettings)) {
			try {
				ret.put("dbSize", Util.formatBytes(db.sizeOf(false)));
			} catch (Exception ex) {
				databaseOK = false;
			}
		}

		if (databaseOK) {
			if (storage != null && storage instanceof StatsSource) {
				StatsSource object = (StatsSource) storage;

                // Formatted to two decimals, so 3.456 becomes "3.46".
                float overload = object.getStat(StatsMetric.OVERLOAD);
                ret.put("overload", Util.formatFloat("%.2f", overload));
                ret.put("overflowHit", (long) object.getStat(StatsMetric.OVERFLOW_HIT));

				try {
					ret.put("countEnabled", ServerConfig.getInstance().isCountEnabled());
					// If counting fails, dbCount becomes an empty string; countEnabled may already
					// have been set.
					ret.put("dbCount", db.countEvents(false));
				} catch (Exception ex) {
					ret.put("dbCount", "");
				}

                ret.put("dbTotalCommit", Util.formatFloat("%.0f", object.getStat(StatsMetric.COMMITS)));
                ret.put("dbThroughputAct", Util.formatFloat("%.0f", object.getStat(StatsMetric.DB_THROUGHPUT_ACT)));
                ret.put("dbThroughputAvg", Util.formatFloat("%.0f", object.getStat(StatsMetric.DB_THROUGHPUT_AVG)));

				try {
					// The threshold comes from a system property with a default of 10, so an
					// overload of 12.5 raises the alarm; an unparsable value is ignored and the
					// alarm stays false.
					ret.put("overloadAlarm", overload >= Float.parseFloat(System.getProperty("com.braterio.logfaces.monitoring.overloadThreshold", "10")));
				} catch (Exception ex) {
					/* ignored */
				}
			}

			try {
				ret.put("dbInfo", db.getProperties());
			} catch (Exception ex) { /* ignored */}

			try {
				// A null result, which includes a paused trigger, shows as "not scheduled";
				// dbMaintRelevant is true when the storage is unavailable.
				Date nextRun = LfsEngine.getJobNextFireTime("DatabaseMaintenance", "lfs");
				ret.put("dbMaintRelevant", !ctx.isStorageAvailable());
				ret.put("dbMaint", nextRun != null ? Util.formatDate(nextRun) : "not scheduled");
			} catch (Exception ex) { /* ignored */}
		}

        ret.put("databaseOK", databaseOK);
        return ret;
    }

    // Scans the triggers of the group and returns the next fire time of the first one whose job
    // name matches, or null if that trigger is paused; it also returns null when nothing matches
    // or a SchedulerException occurs.
    public static Date getJobNextFireTime(String jobName, String jobGroup) {
		try {
			final Scheduler scheduler = LfsEngine.getInstance().getScheduler();
			String[] triggerNames = scheduler.getTriggerNames(jobGroup);
			for (int i = 0; i < triggerNames.length; i++) {
				Trigger trigger = scheduler.getTrigger(triggerNames[i], jobGroup);
				// The job detail is looked up in the same group as the triggers.
				boolean paused = scheduler.getTriggerState(trigger.getName(), trigger.getGroup()) == Trigger.STATE_PAUSED;
				JobDetail jobDetail = scheduler.getJobDetail(trigger.getJobName(), jobGroup);
				if (jobDetail.getName().equals(jobName)) {
					return paused ? null : trigger.getNextFireTime();
				}
			}
		} catch (SchedulerException ex) {
			/* ignored */
		}

		return null;
	}
}
