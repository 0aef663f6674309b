/*
 * Singleton that runs the server engine's lifecycle. start loads access groups and access control,
 * then the license; without a license it returns with the state unchanged. Otherwise it registers
 * on the event bus, sets the state to starting and hands the rest of startup to an EngineStarter
 * thread. stop shuts subsystems down in a fixed order, returns to idle and unregisters. It also
 * reschedules the Quartz database-maintenance trigger on ADMIN_DB_GEN events and builds the GUI
 * status object, whose database fields are filled only when the database is live.
 */
package com.braterio.logfaces.server;

import com.google.common.eventbus.Subscribe;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.ai.AiSummarizer;
import com.braterio.logfaces.server.access.AccessControl;
import com.braterio.logfaces.server.access.AccessGroups;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.ConfigWatcher;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.DatabaseStats;
import com.braterio.logfaces.server.core.EngineState;
import com.braterio.logfaces.server.core.EventFactory;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.Metric;
import com.braterio.logfaces.server.core.OverflowHandler;
import com.braterio.logfaces.server.database.Database;
import com.braterio.logfaces.server.database.DatabaseBound;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.MongoDatabaseHandler;
import com.braterio.logfaces.server.edition.PairingManager;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.ingest2.PivotChain;
import com.braterio.logfaces.server.ingest2.ReceiverHub;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.pivot.PluginManager;
import com.braterio.logfaces.server.remoting.LfsService;
import com.braterio.logfaces.server.reports.ReportManager;
import com.braterio.logfaces.server.trigger.AlertManager;
import com.braterio.logfaces.server.trigger.TriggerManager;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.MiscUtils;

import java.io.File;
import java.util.Date;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * Engine orchestrator, launches the engine procedure in a dedicated thread,
 * running asynchronously. Engine state evolution can be checked via its state (see
 * {@link EngineState}).
 * 
 */
public class EngineManager implements Lifecycle {

	/**
	 * Created lazily by getInstance and shared by every caller, including the static
	 * getJobNextFireTime.
	 */
	private static EngineManager instance;

	/**
	 * Not assigned in this class; stop checks it for null, while rescheduleMaintenance and
	 * getJobNextFireTime use it as it is.
	 */
	Scheduler scheduler; // aka quartz

	/**
	 * True only after loadLicense succeeds in start, false after it fails; read by isLicensed.
	 */
	private boolean licensed; // license loaded

	/**
	 * Volatile so that transitions written by start and stop are seen by threads calling getState,
	 * isRunning or getStatus.
	 */
	volatile EngineState state = EngineState.idle;
	/**
	 * Zero means the engine has no recorded start; getUptime then reports 0.
	 */
	long startTime;
	ErrorReporter errorTracker = ErrorReporter.getInstance();
	Logger log = LogManager.getLogger(getClass().getName());

	/**
	 * Synchronized so concurrent first calls cannot create two engines.
	 */
	public static synchronized EngineManager getInstance() {
		if (instance == null) {
			instance = new EngineManager();
		}
		return instance;
	}

	@Override
	@SneakyThrows
	public void start() {
		// SneakyThrows lets this checked Exception escape although start declares none; it fires
		// when the current state does not allow a start.
		if (!state.canStart()) {
			throw new Exception(String.format("engine is %s", state));
		}

		// A security failure does not abort startup: it is logged and reported, and the engine
		// keeps starting.
		try {
			AccessGroups.getInstance().load();
			AccessControl.getInstance().start();
		} catch (Exception e) {
			log.error("security context failed to load, user access will be blocked until problem is solved: ", e);
			errorTracker.report(ErrorCode.SEC_FAILED_INIT);
		}

		// Throwable is caught so any license error ends start early; the state stays as it was and
		// the engine is not registered on the event bus, so maintenance reschedule events are not
		// received.
		try {
			LicenseManager.getInstance().loadLicense();
			licensed = true;
			log.info(String.format("logFaces server license information:%n%n%s", LicenseManager.getInstance().getLicenseInfo()));
		} catch (Throwable e) {
			log.warn("no license, engine will not start, use Admin to install license and start engine");
			licensed = false;
			errorTracker.report(ErrorCode.LICENSE_INVALID);
			return;
		}

		// Registration lets onEvent receive ADMIN_DB_GEN events while the engine is up; stop
		// unregisters.
		EventBus.getInstance().register(this);
		state = EngineState.starting;

		// start returns at once; the remaining startup runs on the new thread, so callers follow
		// progress through getState.
		new Thread(new EngineStarter(this)).start();
	}

	@Override
	public void stop() {
		// The check and the move to stopping happen together under the lock, so a concurrent stop
		// sees stopping before it decides.
		synchronized (this) {
			if (!state.canStop()) {
				return;
			}

			state = EngineState.stopping;
		}

		log.info("going down...");
		// Reports and the Quartz scheduler go down first, so no scheduled jobs fire while other
		// subsystems close; a SchedulerException is only logged and shutdown continues.
		try {
			ReportManager.getInstance().stop();
			if (scheduler != null) {
				scheduler.shutdown();
			}
		} catch (SchedulerException e) {
			log.warn(e.getMessage(), e);
		}

		ConfigWatcher.getInstance().stop();
		LfsService.getInstance().removeAllSessions();
		PairingManager.getInstance().stop();

		// The ingest path (summarizer, router, receivers, pivot chain) is stopped before triggers,
		// alerts and the database connection are closed.
		AiSummarizer.getInstance().stop();
		EventRouter.getInstance().stop();
		ReceiverHub.getInstance().stop();
		PivotChain.getInstance().stop();

		TriggerManager.getInstance().stop();
		AlertManager.getInstance().terminate();
		DatabaseManager.getInstance().close(false);

		PluginManager.getInstance().terminate();

		AccessGroups.getInstance().unload();
		AccessControl.getInstance().stop();

		EventFactory.getInstance().save();

		// Idle is set only after every subsystem has been stopped, so isRunning stays true until
		// shutdown finishes.
		state = EngineState.idle;

		EventBus.getInstance().unregister(this);
		log.info("engine is down");

	}

	/**
	 * Restart the engine together with the http server, reloading the environment in between.
	 * 
	 */
	@Override
	public void restart() {
		// HttpServerManager.stop clears its singleton, so the getInstance call that follows builds
		// a fresh manager; its start blocks until Jetty accepts connections, so the engine
		// restarts only after the web server is back up.
		log.info("restarting engine");

		stop();

		HttpServerManager.getInstance().stop();
		MiscUtils.sleep(1000);

		EnvironmentPaths.reload();

		HttpServerManager.getInstance().start();
		start();
	}

	@Override
	public boolean isRunning() {
		return state.canStop();
	}

	/**
	 * Process configuration file asynchronously
	 * 
	 * @param config
	 *            config file to apply
	 */
	public void processFileAsync(File config) {
		// Each call starts its own thread, so several applies can run at the same time in no set
		// order.
		new Thread(new ConfigApplier(this, config)).start();
	}

	/**
	 * Obtain engine state
	 * 
	 * @return the state
	 */
	public EngineState getState() {
		return state;
	}

	@Subscribe
	public void onEvent(LfsEvent event) {
		// Only ADMIN_DB_GEN causes a reschedule; every other bus event is ignored.
		if (!event.is(LfsEventType.ADMIN_DB_GEN)) {
			return;
		}
		rescheduleMaintenance();
	}

	final void rescheduleMaintenance() {
		// A blank cron pauses the maintenance job and leaves its trigger in place; otherwise a new
		// trigger with the same key and job replaces the old one. For example "0 0 3 * * ?" fires
		// daily at 03:00, and do-nothing misfire handling skips fire times missed while down and
		// waits for the next one.
		String cron = ConfigManager.getInstance().getDbMaintCron();
		try {
			TriggerKey trigKey = TriggerKey.triggerKey("DatabaseMaintenanceTrigger", "lfs");
			Trigger trig = scheduler.getTrigger(trigKey);

			if (StringUtils.isBlank(cron)) {
				scheduler.pauseJob(trig.getJobKey());
				return;
			}

			Trigger newTrigger = TriggerBuilder.newTrigger().withIdentity(trigKey).forJob(trig.getJobKey()).withSchedule(CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionDoNothing()).build();
			scheduler.rescheduleJob(trigKey, newTrigger);
		} catch (Exception e) {
			log.error("failed scheduling database maintenance job");
			errorTracker.report(ErrorCode.JOB_FAILED_SCHEDULE);
		}
	}

	/**
	 * Obtain the underlying quartz scheduler
	 * 
	 * @return the scheduler
	 */
	public Scheduler getScheduler() {
		return scheduler;
	}

	/**
	 * The engine uptime
	 * 
	 * @return milliseconds since start
	 */
	public long getUptime() {
		// an engine that never ran has no start time
		return startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
	}

	public boolean isLicensed() {
		return licensed;
	}

	/**
	 * Obtain a json representation of important system stats to be monitored at GUI level
	 * 
	 * @return status dbObject
	 */
	public DBObject getStatus() {
		// Defaults such as "n/a", "0" and false are put first, so the GUI always gets these keys;
		// the database block below overwrites them only when the database is live.
		DatabaseManager dm = DatabaseManager.getInstance();
		EventRouter er = EventRouter.getInstance();
		Database db = dm.getDatabase();
		DatabaseBound dbi = dm.getDatabaseBound();

		DBObject ret = new BasicDBObject();
		ret.put("uptime", MiscUtils.formatDuration(getUptime()));
		ret.put("status", getState().name());
		ret.put("nofLastErrors", ErrorReporter.getInstance().getErrors().size());
		ret.put("maxMemory", MiscUtils.formatBytes(Runtime.getRuntime().maxMemory()));
		ret.put("totalMemory", MiscUtils.formatBytes(Runtime.getRuntime().totalMemory()));
		ret.put("freeMemory", MiscUtils.formatBytes(Runtime.getRuntime().freeMemory()));
		ret.put("nofThreads", Long.toString(Thread.activeCount()));
		ret.put("nofClients", LfsService.getInstance().getClientsCounter());
		ret.put("nofAppenders", ReceiverHub.getInstance().totalBacklog());
		// True only when the root logger's level name equals TRACE.
		ret.put("verbose", LogManager.getRootLogger().getLevel().name().equals(LfsLevel.TRACE.toString()));

		ret.put("totalRx", MiscUtils.formatFloat("%.0f", er.getMetric(Metric.INFLOW_TOTAL)));
		ret.put("loadAct", MiscUtils.formatFloat("%.0f", er.getMetric(Metric.INFLOW_RATE_ACT)));
		ret.put("loadAvg", MiscUtils.formatFloat("%.0f", er.getMetric(Metric.INFLOW_RATE_AVG)));
		ret.put("loadMax", MiscUtils.formatFloat("%.0f", er.getMetric(Metric.INFLOW_RATE_MAX)));

		ret.put("dbTotalCommit", "n/a");
		ret.put("dbThroughputAvg", "n/a");
		ret.put("dbThroughputAct", "n/a");

		ret.put("overload", "0");

		ret.put("overloadAlarm", false);

		ret.put("overflowHit", false);

		// The overflow cache and disk keys are present only when an overflow handler exists.
		OverflowHandler overflowHandler = dm.getOverflowHandler();
		if (overflowHandler != null) {
			ret.put("overflowCache", overflowHandler.getSize());
			ret.put("overflowDisk", overflowHandler.getDiskUsage());
		}

		// after all that stuff was prepared, lets calculate what we might
		// have with database
		boolean isDbLive = isRunning() && db != null && db.isConnected() && dbi != null && dbi.isActive();
		// Disk size is read only for supported handlers or the Mongo handler; if it throws,
		// isDbLive drops to false, so databaseOK becomes false and the remaining database stats
		// are skipped.
		if (isDbLive && (db.isSupported() || db instanceof MongoDatabaseHandler)) {
			try {
				ret.put("dbSize", MiscUtils.formatBytes(db.getDiskSize(false)));
			} catch (Exception e) {
				isDbLive = false;
			}
		}

		if (isDbLive) {
			if (dbi != null && dbi instanceof DatabaseStats) {
				DatabaseStats s = (DatabaseStats) dbi;
				// Example: an overload of 12.5 with the default threshold of 10 gives "12.50" and
				// overloadAlarm true; an unparsable threshold leaves overloadAlarm at its false
				// default.
				float val = s.getMetric(Metric.OVERLOAD);
				ret.put("overload", MiscUtils.formatFloat("%.2f", val));
				ret.put("overflowHit", (long) s.getMetric(Metric.OVERFLOW_HIT));
				// may be disabled, but try find out in any case
				try {
					// countEnabled is set before counting, so it survives a countDocuments
					// failure, which leaves dbCount as an empty string.
					ret.put("countEnabled", ConfigManager.getInstance().isDbCount());
					ret.put("dbCount", db.countDocuments(false));
				} catch (Exception e) {
					ret.put("dbCount", "");
				}
				ret.put("dbTotalCommit", MiscUtils.formatFloat("%.0f", s.getMetric(Metric.COMMITS)));
				ret.put("dbThroughputAct", MiscUtils.formatFloat("%.0f", s.getMetric(Metric.DB_THROUGHPUT_ACT)));
				ret.put("dbThroughputAvg", MiscUtils.formatFloat("%.0f", s.getMetric(Metric.DB_THROUGHPUT_AVG)));
				try {
					float ov = Float.parseFloat(System.getProperty("com.braterio.logfaces.monitoring.overloadThreshold", "10"));
					ret.put("overloadAlarm", val >= ov);
				} catch (Exception e) {
					// guard
				}
			}
			try {
				ret.put("dbInfo", db.getProperties());
			} catch (Exception e) {
				// guard
			}
			// database maintenance
			try {
				// The next fire time is null, shown as "not scheduled", when the job has no
				// trigger, its trigger is paused (blank cron) or the scheduler throws.
				Date nft = getJobNextFireTime("DatabaseMaintenance", "lfs");
				ret.put("dbMaintRelevant", !dm.isMaintenanceDisabled());
				ret.put("dbMaint", nft != null ? MiscUtils.formatDate(nft) : "not scheduled");
			} catch (Exception e) {
				// guard
			}
		}
		ret.put("databaseOK", isDbLive);
		return ret;

	}

	/**
	 * Looks only at the first trigger of the job and returns null when there is none, when it is
	 * paused, or on a SchedulerException.
	 */
	public static Date getJobNextFireTime(String name, String group) {
		try {
			JobKey jobKey = JobKey.jobKey(name, group);
			Scheduler s = EngineManager.getInstance().getScheduler();
			Iterator<? extends Trigger> triggetIter = s.getTriggersOfJob(jobKey).iterator();
			if (!triggetIter.hasNext()) {
				return null;
			}
			Trigger trigger = triggetIter.next();
			if (s.getTriggerState(trigger.getKey()) == Trigger.TriggerState.PAUSED) {
				return null;
			}
			return trigger.getNextFireTime();
		} catch (SchedulerException e) {
			return null;
		}
	}

}
