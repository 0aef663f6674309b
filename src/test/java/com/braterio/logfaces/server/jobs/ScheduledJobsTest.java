/*
 * Runs the engine's Quartz jobs against a temporary home with the embedded database, the event
 * router and the router's disk overflow queue. The test places a Quartz scheduler in
 * EngineManager's private field and schedules jobs the way engine startup does: first the jobs
 * file, then the jobs started from code. Each test then fires one job through the scheduler, or
 * waits for it to run on its own schedule, and checks the effect. The scheduler, the temp root and
 * the list of posted event types are static and shared by all tests. The monitoring system
 * properties are set before the configuration loads and are cleared in stop.
 */
package com.braterio.logfaces.server.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.Metric;
import com.braterio.logfaces.server.core.OverflowHandler;
import com.braterio.logfaces.server.database.DatabaseHandler;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.perspective.DatabasePerspective3;
import com.braterio.logfaces.server.perspective.OverflowQueue;
import com.braterio.logfaces.server.remoting.SessionFront;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.LastError;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.hibernate.StatelessSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.quartz.simpl.SimpleClassLoadHelper;
import org.quartz.xml.XMLSchedulingDataProcessor;

/**
 * S25: the engine's jobs on a home of their own with the embedded database, scheduled as
 * EngineStarter schedules them (the jobs file of the home, then the jobs started from code), each
 * fired through the scheduler.
 */
class ScheduledJobsTest {

	/**
	 * Holds both the home and inst directories, so deleting it in stop removes everything the test
	 * wrote.
	 */
	static File root;
	static Scheduler scheduler;
	static OverflowQueue routerOverflow;
	/**
	 * The subscriber adds to this list from whatever thread posts, often a scheduler worker
	 * thread, while the tests read it, hence a copy-on-write list.
	 */
	static final List<LfsEventType> posted = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// every check counts as low memory, two in a row are reported; one thread is too many
		System.setProperty("com.braterio.logfaces.monitoring.lowMemoryThreshold", "100");
		System.setProperty("com.braterio.logfaces.monitoring.lowMemoryCount", "2");
		System.setProperty("com.braterio.logfaces.monitoring.highThreadCount", "1");
		// An idle timeout of zero lets the overflow monitor release disk space as soon as the
		// queue has been empty for any time at all.
		System.setProperty("com.braterio.logfaces.monitoring.overflowIdleTimeout", "0");

		root = Files.createTempDirectory("lfs-jobs").toFile();
		File home = new File(root, "home");
		// The path is relative, so the test must run with the project root as its working
		// directory.
		FileUtils.copyDirectory(new File("src/main/conf"), new File(home, "conf"));
		System.setProperty("lfs.inst", new File(root, "inst").getAbsolutePath());
		new File(root, "inst").mkdirs();
		EnvironmentPaths.init(home.getAbsolutePath());
		ConfigManager.getInstance().load(EnvironmentPaths.getLfsXmlFile());
		// Clearing earlier errors means reported only finds errors raised by these tests.
		ErrorReporter.getInstance().clear();

		// engine stages [1] and [3]: router with its overflow, storage
		EventRouter router = EventRouter.getInstance();
		routerOverflow = new OverflowQueue("router-overflow", router);
		// The overflow handler is attached before the router starts.
		router.setOverflowHandler(routerOverflow);
		router.resetStatistics();
		router.start();
		DatabaseManager.getInstance().start();

		scheduler = new StdSchedulerFactory().getScheduler();
		scheduler.start();
		// The private scheduler field is set by reflection and reset to null in stop.
		Field f = EngineManager.class.getDeclaredField("scheduler");
		f.setAccessible(true);
		f.set(EngineManager.getInstance(), scheduler);

		// stage [4]: the jobs file; stage [7]: the jobs started from code
		new XMLSchedulingDataProcessor(new SimpleClassLoadHelper()).processFileAndScheduleJobs(EnvironmentPaths.getJobsFile(), scheduler);
		NewDayJob.start();
		OverflowMonitorJob.start();
		HeartBeatJob.start();
		// This moves the maintenance trigger onto the cron expression from the configuration,
		// which everyJobIsScheduled then checks.
		rescheduleMaintenance();

		EventBus.getInstance().register(new Object() {
			@Subscribe
			public void onEvent(LfsEvent e) {
				posted.add(e.getType());
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		// Passing true waits for running jobs to finish before the database and router are shut
		// down.
		scheduler.shutdown(true);
		Field f = EngineManager.class.getDeclaredField("scheduler");
		f.setAccessible(true);
		f.set(EngineManager.getInstance(), null);
		DatabaseManager.getInstance().close(true);
		EventRouter.getInstance().stop();
		FileUtils.deleteQuietly(root);
		// Clearing the properties lets later tests in the same JVM run with the defaults.
		for (String p : new String[] { "lowMemoryThreshold", "lowMemoryCount", "highThreadCount", "overflowIdleTimeout" }) {
			System.clearProperty("com.braterio.logfaces.monitoring." + p);
		}
	}

	@Test
	void everyJobIsScheduled() throws Exception {
		for (String job : new String[] { "DatabaseMaintenance", "MemoryMonitor", "Statistics", "DatabaseCommit",
				"PartitionsRefresh", "OverflowMonitor", "HeartBeat" }) {
			assertFalse(scheduler.getTriggersOfJob(JobKey.jobKey(job, "lfs")).isEmpty(), job);
		}
		// The cast relies on the maintenance trigger being a cron trigger.
		CronTrigger maint = (CronTrigger) scheduler.getTrigger(TriggerKey.triggerKey("DatabaseMaintenanceTrigger", "lfs"));
		assertEquals(ConfigManager.getInstance().getDbMaintCron(), maint.getCronExpression());
		assertEquals(JobKey.jobKey("DatabaseMaintenance", "lfs"), maint.getJobKey());
	}

	@Test
	void maintenanceRefreshesTheEventTableStatistics() throws Exception {
		DatabasePerspective3 bound = (DatabasePerspective3) DatabaseManager.getInstance().getDatabaseBound();
		for (int i = 0; i < 3; i++) {
			LoggingEventVO e = new LoggingEventVO();
			e.setLoggerTimeStamp(System.currentTimeMillis() - i);
			e.setLoggerName("com.acme.Job");
			e.setLoggerLevel(LfsLevel.INFO.intLevel());
			e.setMessage("event " + i);
			bound.handleEvent(e);
		}
		bound.flush();
		// The events are stored, but the table has no statistics rows until maintenance runs.
		assertEquals(0, eventTableStatistics());
		// the maintenance schedule of the configuration, moved to every second
		String cron = ConfigManager.getInstance().getDbMaintCron();
		// In Quartz syntax this fires every second.
		ConfigManager.getInstance().setDbMaintCron("* * * * * ?");
		// The listener is registered before rescheduling, so the first run cannot go unseen.
		CountDownLatch ran = listen("DatabaseMaintenance");
		rescheduleMaintenance();
		try {
			assertTrue(ran.await(30, TimeUnit.SECONDS));
		} finally {
			// The configured cron is restored and rescheduled even when the wait fails, so other
			// tests see the real trigger.
			ConfigManager.getInstance().setDbMaintCron(cron);
			rescheduleMaintenance();
		}
		assertTrue(eventTableStatistics() > 0);
	}

	@Test
	void commitWritesEventsBelowTheCommitBuffer() throws Exception {
		DatabasePerspective3 bound = (DatabasePerspective3) DatabaseManager.getInstance().getDatabaseBound();
		for (int i = 0; i < 3; i++) {
			LoggingEventVO e = new LoggingEventVO();
			e.setLoggerTimeStamp(System.currentTimeMillis());
			e.setLoggerName("com.acme.Commit");
			bound.handleEvent(e);
		}
		// on its own schedule, not fired by hand
		assertTrue(listen("DatabaseCommit").await(30, TimeUnit.SECONDS));
		// Exactly 3 rows are expected, so no other test may use this logger name.
		assertEquals(3, rows("select count(*) from lfs_log where loggerName = 'com.acme.Commit'"));
	}

	@Test
	void statisticsTurnsTheInflowIntoRates() throws Exception {
		EventRouter router = EventRouter.getInstance();
		for (int i = 0; i < 5; i++) {
			LoggingEventVO e = new LoggingEventVO();
			e.setLoggerTimeStamp(System.currentTimeMillis());
			router.onEvent(e);
		}
		// The check is at least 5 because other tests may also have routed events.
		assertTrue(router.getMetric(Metric.INFLOW_LAST) >= 5);
		fire("Statistics");
		// The Statistics job resets the last-interval inflow to zero, while the total keeps
		// counting.
		assertEquals(0f, router.getMetric(Metric.INFLOW_LAST));
		assertTrue(router.getMetric(Metric.INFLOW_RATE_MAX) > 0);
		assertTrue(router.getMetric(Metric.INFLOW_TOTAL) >= 5);
	}

	@Test
	void memoryMonitorReportsLowMemoryAndThreads() throws Exception {
		// Two runs in a row reach the low-memory count of two set in start.
		fire("MemoryMonitor");
		fire("MemoryMonitor");
		assertTrue(reported(ErrorCode.SYS_LOW_MEMORY));
		assertTrue(reported(ErrorCode.TOO_MANY_THREADS));
	}

	@Test
	void newDayAndHeartBeatArePosted() throws Exception {
		// The NEWDAY event is expected from the PartitionsRefresh job.
		fire("PartitionsRefresh");
		fire("HeartBeat");
		assertTrue(posted.contains(LfsEventType.NEWDAY));
		assertTrue(posted.contains(LfsEventType.HEARTBEAT));
	}

	@Test
	void overflowSpaceIsReturnedOnceDrainedAndIdle() throws Exception {
		OverflowHandler overflow = EventRouter.getInstance().getOverflowHandler();
		for (int i = 0; i < 3; i++) {
			LoggingEventVO e = new LoggingEventVO();
			e.setLoggerTimeStamp(System.currentTimeMillis());
			e.setMessage("spilled " + i);
			overflow.enqueue(e);
		}
		// the growth restarts the idle clock; nothing is purged while events wait on disk
		fire("OverflowMonitor");
		long allocated = overflow.getDiskUsage();
		assertTrue(allocated > 0);
		// Waits until the router has taken every spilled event back off the disk.
		await(() -> overflow.getSize() == 0);
		// This moves the clock past the zero idle timeout before the second run.
		Thread.sleep(5);
		fire("OverflowMonitor");
		assertTrue(overflow.getDiskUsage() < allocated);
	}

	@Test
	void sessionMonitorClosesTheSessionLeftIdle() throws Exception {
		SessionFront front = new SessionFront();
		String sid = front.connect();
		long timeout = ConfigManager.getInstance().getSessionTimeout();
		// A zero timeout makes the new session count as idle once any time has passed, which the 5
		// ms sleep ensures.
		ConfigManager.getInstance().setSessionTimeout(0);
		try {
			Thread.sleep(5);
			fire("SessionMonitor");
		} finally {
			ConfigManager.getInstance().setSessionTimeout(timeout);
		}
		// A closed session makes isAlive throw.
		assertThrows(RemoteException.class, () -> front.isAlive(sid));
	}

	@Test
	void recoveryReconnectsTheLostDatabase() throws Exception {
		DatabaseManager dm = DatabaseManager.getInstance();
		// The assertions that follow expect that, by the time post returns, the database has been
		// disconnected and a DatabaseRecovery job has been scheduled.
		EventBus.getInstance().post(LfsEvent.databaseRecoveryRequest());
		assertFalse(dm.getDatabase().isConnected());
		assertNotNull(scheduler.getJobDetail(JobKey.jobKey("DatabaseRecovery", "lfs")));
		await(() -> dm.isStarted() && !dm.isRecovering());
		assertTrue(dm.getDatabase().isConnected());
		assertTrue(reported(ErrorCode.DB_FAILURE));
		assertTrue(reported(ErrorCode.DB_RECOVERY_OK));
		// The recovery job no longer exists once recovery has finished.
		assertFalse(scheduler.checkExists(JobKey.jobKey("DatabaseRecovery", "lfs")));
	}

	@Test
	void deleteFileRemovesTheFileAfterItsDelay() throws Exception {
		File zip = new File(root, "export.zip");
		Files.writeString(zip.toPath(), "x");
		// With a 300 ms delay, the file must still exist right after the call.
		DeleteFileJob.start(zip, 300);
		assertTrue(zip.exists());
		await(() -> !zip.exists());
	}

	/** as EngineStarter does once the engine runs: the maintenance trigger follows the configuration */
	static void rescheduleMaintenance() throws Exception {
		// rescheduleMaintenance is private and is called by reflection on the EngineManager
		// singleton.
		Method reschedule = EngineManager.class.getDeclaredMethod("rescheduleMaintenance");
		reschedule.setAccessible(true);
		reschedule.invoke(EngineManager.getInstance());
	}

	/** counts down once the job has run */
	static CountDownLatch listen(String job) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				// Quartz keys job listeners by name, so the latch's hash code gives each call its
				// own listener.
				return "wait-" + job + done.hashCode();
			}

			// The latch counts down even when the job threw, which is when e is not null.
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
				done.countDown();
			}
		}, KeyMatcher.keyEquals(JobKey.jobKey(job, "lfs")));
		return done;
	}

	/** triggers the job now and waits until it has run */
	static void fire(String job) throws Exception {
		// The listener is added before triggerJob so a fast run is not missed.
		CountDownLatch done = listen(job);
		scheduler.triggerJob(JobKey.jobKey(job, "lfs"));
		assertTrue(done.await(30, TimeUnit.SECONDS), job);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times at 100 ms intervals, about 30 seconds, and the final assertion
		// fails if the condition still does not hold.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	static boolean reported(ErrorCode code) {
		// Each reported error is cast to LastError to read its type.
		return ErrorReporter.getInstance().getErrors().stream().anyMatch(e -> ((LastError) e).getErrorType() == code);
	}

	/** rows of index statistics the embedded database keeps for the event table */
	static int eventTableStatistics() {
		// These are the embedded database's system catalog tables, where table names are stored in
		// upper case.
		return rows("select count(*) from sys.sysstatistics s, sys.systables t where s.tableid = t.tableid and t.tablename = 'LFS_LOG'");
	}

	static int rows(String countSql) {
		// The stateless session is closed in finally whether the query succeeds or throws.
		StatelessSession s = ((DatabaseHandler) DatabaseManager.getInstance().getHandler()).openStatelessSession();
		try {
			return s.doReturningWork(c -> {
				try (ResultSet rs = c.createStatement().executeQuery(countSql)) {
					// A count query returns exactly one row.
					rs.next();
					return rs.getInt(1);
				}
			});
		} finally {
			s.close();
		}
	}
}
