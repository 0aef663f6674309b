/*
 * Shared steps for storage on an SQL server. prepareHome builds a temporary server home and its
 * config; startExternal wires the schema handler, database handler, repository and bound
 * perspective into the DatabaseManager singleton by reflection; stopExternal stops them and
 * deletes the home. runLifeCycle drives one fixed set of five events through writing, counting,
 * queries, statistics, streaming, maintenance, retention, removal, drop and schema re-creation.
 * The static helpers build events and criteria maps and read results back, and MongoStorageTest
 * reuses them.
 */
package com.braterio.logfaces.server.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.RetentionPolicy;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.perspective.DatabasePerspective3;
import com.braterio.logfaces.server.perspective.RepositoryPerspective;
import com.braterio.logfaces.server.perspective.RepositoryService;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventSinkImpl;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;
import com.braterio.logfaces.server.vo.StatVO;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.hibernate.cfg.Configuration;

/**
 * One storage life cycle, started behind the licence as the engine starts it: events and
 * repository entries written, counted, queried, maintained, cleaned up and dropped.
 */
abstract class SqlStorageScenario {

	/**
	 * Fixed at class load; all event times and query windows are offsets from it.
	 */
	static final long NOW = System.currentTimeMillis();
	static final long HOUR = 3600_000L;

	/**
	 * Temporary directory of the current run, deleted by stopExternal.
	 */
	static File root;

	/** a server home with the shipped conf files; for another database its examples are put in place */
	static File prepareHome(String name, String hibernateExample, String schemaScript, Map<String, String> connection) throws Exception {
		// A fresh directory for each call, holding inst and home side by side.
		root = Files.createTempDirectory("lfs-" + name).toFile();
		File inst = new File(root, "inst");
		File home = new File(root, "home");
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		FileUtils.copyDirectory(new File("src/main/conf"), new File(home, "conf"));
		File conf = new File(home, "conf");
		// When null, the shipped hibernate.properties and lfs.sql stay as copied.
		if (hibernateExample != null) {
			String props = Files.readString(new File(conf, hibernateExample).toPath());
			for (Map.Entry<String, String> e : connection.entrySet()) {
				// Multiline mode makes ^ and $ match each line, and the dots of the key are
				// escaped, so a line "hibernate.connection.url = anything" becomes
				// "hibernate.connection.url = " plus the given URL; a key written without " = " is
				// left as it is and nothing is added.
				props = props.replaceAll("(?m)^" + e.getKey().replace(".", "\\.") + " = .*$", e.getKey() + " = " + e.getValue());
			}
			Files.writeString(new File(conf, "hibernate.properties").toPath(), props);
			// The chosen schema script is copied over lfs.sql.
			FileUtils.copyFile(new File(conf, schemaScript), new File(conf, "lfs.sql"));
		}
		// Set, and the instance directory made, before the paths are initialised and the config is
		// loaded.
		System.setProperty("lfs.inst", inst.getAbsolutePath());
		inst.mkdirs();
		EnvironmentPaths.init(home.getAbsolutePath());
		ConfigManager.getInstance().load(EnvironmentPaths.getLfsXmlFile());
		// Maps MDC slot 0 to "user", so the "user" property set on an event in runLifeCycle is
		// stored and read back.
		MdcMapping.setMapping(0, "user");
		// D5 is the baseline policy; runLifeCycle changes it and puts it back at its end.
		ConfigManager.getInstance().setDbCapacity(RetentionPolicy.D5);
		return home;
	}

	/**
	 * What DatabaseManager.start does for an external database once the licence allows it: the
	 * schema handler connects and creates the schema, the handler, repository and bound start.
	 */
	static void startExternal() throws Exception {
		// loadConfiguration is invoked reflectively, and the session factory built from the
		// configuration it leaves is set back into the schema handler before createSchema uses it.
		DatabaseSchemaHandler schema = DatabaseSchemaHandler.getInstance();
		Method load = DatabaseSchemaHandler.class.getDeclaredMethod("loadConfiguration");
		load.setAccessible(true);
		load.invoke(schema);
		Configuration cfg = (Configuration) field(schema, "configuration");
		set(schema, "sessionFactory", cfg.buildSessionFactory());
		schema.createSchema(true);

		DatabaseManager dm = DatabaseManager.getInstance();
		// A new handler gets the schema handler's session factory, the shared DatabaseLock and
		// connected=true, and is set as the manager's database.
		DatabaseHandler handler = new DatabaseHandler();
		set(dm, "database", handler);
		set(handler, "sessionFactory", schema.getSessionFactory());
		set(handler, "sessionLock", DatabaseLock.getInstance());
		set(handler, "connected", true);
		RepositoryPerspective repository = new RepositoryPerspective();
		DatabasePerspective3 bound = new DatabasePerspective3();
		set(dm, "repositoryService", repository);
		set(dm, "databaseBound", bound);
		// The repository and bound perspective are set into the manager first and only then
		// started; running is set last, after everything has started.
		repository.start();
		bound.start();
		set(dm, "running", true);
	}

	/**
	 * Stops the repository, the bound perspective and the database in that order, but only if the
	 * manager reports it is started; the temporary root is deleted in every case.
	 */
	static void stopExternal() throws Exception {
		DatabaseManager dm = DatabaseManager.getInstance();
		if (dm.isStarted()) {
			dm.getRepositoryService().stop();
			dm.getDatabaseBound().stop();
			dm.getDatabase().stop(false);
			set(dm, "running", false);
		}
		FileUtils.deleteQuietly(root);
	}

	/**
	 * An event with the given fields and thread name "main"; the level is stored as its int value.
	 */
	static LoggingEventVO event(long time, String app, String host, String logger, LfsLevel level, String message) {
		LoggingEventVO e = new LoggingEventVO();
		e.setLoggerTimeStamp(time);
		e.setDomainName(app);
		e.setHostName(host);
		e.setLoggerName(logger);
		e.setLoggerLevel(level.intLevel());
		e.setMessage(message);
		e.setThreadName("main");
		return e;
	}

	/**
	 * Without a filter no "criteria" key is put, and the query selects by time range alone.
	 */
	static Map<String, Object> criteria(long from, long to, JexlCriteria filter) {
		Map<String, Object> m = new HashMap<>();
		m.put("fromTime", from);
		m.put("toTime", to);
		if (filter != null)
			m.put("criteria", filter);
		return m;
	}

	/**
	 * Collects every page: the first from queryPage, the rest from nextBatch until it returns
	 * null, then closes the cursor. On an empty result the first page is null and the list stays
	 * empty.
	 */
	static List<LogEvent> all(EventCursor cursor, Map<String, Object> criteria) {
		List<LogEvent> found = new ArrayList<>();
		List page = cursor.queryPage(criteria, 2, -1);
		while (page != null) {
			found.addAll(page);
			page = cursor.nextBatch();
		}
		cursor.close();
		return found;
	}

	/** the job: write, count, query, maintain, clean up, drop */
	void runLifeCycle(DatabaseType expected) throws Exception {
		// The manager's database is the handler that startExternal set.
		DatabaseManager dm = DatabaseManager.getInstance();
		Database db = dm.getDatabase();
		assertEquals(expected, db.getDialect());
		assertTrue(db.isConnected());
		// Emptied first so the counts below start from zero, whatever earlier runs left on the
		// shared server.
		db.dropData();

		DatabasePerspective3 bound = (DatabasePerspective3) dm.getDatabaseBound();
		RepositoryService repository = dm.getRepositoryService();
		List<LoggingEventVO> events = List.of(
				event(NOW - 5 * HOUR, "shop", "web-1", "com.shop.Cart", LfsLevel.INFO, "cart opened"),
				event(NOW - 4 * HOUR, "shop", "web-1", "com.shop.Cart", LfsLevel.WARN, "disk 50% full"),
				event(NOW - 3 * HOUR, "shop", "web-2", "com.shop.Pay", LfsLevel.ERROR, "payment refused"),
				event(NOW - 2 * HOUR, "bank", "db-1", "com.bank.Ledger", LfsLevel.DEBUG, "disk 500 free"),
				event(NOW - 1 * HOUR, "bank", "db-1", "com.bank.Ledger", LfsLevel.ERROR, "ledger locked"));
		// The third event carries an exception and the fifth a "user" property, both checked
		// later.
		events.get(2).setThrown(true);
		events.get(2).setThrowableInfo("java.lang.IllegalStateException: refused");
		events.get(4).setProperty("user", "ann");
		for (LoggingEventVO e : events) {
			bound.handleEvent(e);
			repository.submitEvent(e);
		}
		// Commits the collected events; the count expects all five.
		bound.flush();

		// counted
		assertEquals(5, db.countDocuments(true));

		// queried by time range and criteria: errors and warnings of the last four and a half hours
		JexlCriteria severe = new JexlCriteria();
		severe.addRule().addCondition("loggerLevel", Operation.emore, LfsLevel.WARN.intLevel());
		// The window starts one millisecond before NOW-4h, so the -4h event is inside and the -5h
		// one out; of the four inside, the DEBUG event fails the level rule, leaving three.
		List<LogEvent> found = all(dm.openCursor(), criteria(NOW - 4 * HOUR - 1, NOW, severe));
		assertEquals(List.of("disk 50% full", "payment refused", "ledger locked"), messages(found));
		// found.get(2) is "ledger locked", whose "user" came back through MDC slot 0.
		assertEquals("ann", ((LoggingEventVO) found.get(2)).getProperty("user"));
		// rules are or-ed, the conditions of a rule and-ed
		JexlCriteria either = new JexlCriteria();
		either.addRule().addCondition("domainName", Operation.is, "bank").addCondition("loggerLevel", Operation.is, LfsLevel.ERROR.intLevel());
		either.addRule().addCondition("hostName", Operation.is, "web-2");
		// First rule (bank and ERROR) matches "ledger locked", the second (host web-2) "payment
		// refused"; results come in time order.
		assertEquals(List.of("payment refused", "ledger locked"), messages(all(new EventCrawler("crawler"), criteria(NOW - 6 * HOUR, NOW, either))));

		// wildcards in a search text taken literally, as the database's LIKE escapes them
		JexlCriteria percent = new JexlCriteria();
		percent.addRule().addCondition("message", Operation.contains, "50%");
		Map<String, Object> escaped = criteria(NOW - 6 * HOUR, NOW, percent);
		// Unescaped, "50%" as a LIKE pattern would also match "disk 500 free"; escaped, only "disk
		// 50% full" remains.
		escaped.put("escapeSql", true);
		assertEquals(List.of("disk 50% full"), messages(all(dm.openCursor(), escaped)));

		// one attribute of one event
		Object id = found.get(1).getId();
		assertEquals("payment refused", dm.openCursor().queryOne(id, "message"));

		// distribution by level, one bucket
		Map<String, Object> stats = criteria(NOW - 6 * HOUR, NOW, null);
		stats.put("statcategory", "level");
		stats.put("statrate", 0L);
		Map<String, Float> byLevel = new HashMap<>();
		for (Object o : dm.openCursor().query(stats))
			byLevel.put(((StatVO) o).getProjection(), ((StatVO) o).getCount());
		// Over six hours: two ERROR events ("payment refused", "ledger locked") and one DEBUG,
		// counted as floats.
		assertEquals(2f, byLevel.get("ERROR"));
		assertEquals(1f, byLevel.get("DEBUG"));

		// streamed and written to a file by the query runner
		File out = new File(EnvironmentPaths.getTempDir(), "query.txt");
		EventSinkImpl sink = new EventSinkImpl();
		sink.getConfig().setProperty("file", out.getPath());
		// The severe criteria over six hours select three events; the earliest, "disk 50% full",
		// comes first.
		QueryRunner runner = new QueryRunner(sink, criteria(NOW - 6 * HOUR, NOW, severe));
		assertEquals(3, runner.runQuery());
		assertEquals("disk 50% full", runner.getFirstEvent().getMessage());
		assertTrue(Files.readString(out.toPath()).contains("ledger locked"));
		Map<String, Object> streamed = criteria(NOW - 6 * HOUR, NOW, null);
		streamed.put("compress", false);
		// Five lines, one per stored event, since no filter is given.
		assertEquals(5, lines(dm.openCursor(), streamed).size());

		// the repository filled: one entry for each application, host and logger, and one for the exception
		List entries = repository.getRepositoryData();
		// Four entries: shop/web-1/Cart, shop/web-2/Pay and bank/db-1/Ledger, plus one for the
		// exception of the third event.
		assertEquals(4, entries.size());
		assertEquals(List.of("bank", "shop"), sorted(repository.getDomainNames()));

		// maintenance runs (compression of the embedded database, then conf/maintenance.sql)
		ErrorReporter.getInstance().clear();
		db.runMaintenance();
		assertTrue(ErrorReporter.getInstance().getErrors().isEmpty());

		// retention: a commit removes what is older than the policy, counted from the last event
		ConfigManager.getInstance().setDbCapacity(RetentionPolicy.D1);
		bound.handleEvent(event(NOW - 30 * HOUR, "bank", "db-1", "com.bank.Ledger", LfsLevel.INFO, "stale"));
		bound.handleEvent(event(NOW + 1, "bank", "db-1", "com.bank.Ledger", LfsLevel.INFO, "fresh"));
		bound.flush();
		// 5 + 2 - 1 = 6: "fresh" is kept and "stale", 30 hours behind it, is removed at commit
		// under D1.
		assertEquals(6, db.countDocuments(true));
		// and the purge of the maintenance removes it when retention was off while it came in
		ConfigManager.getInstance().setDbCapacity(RetentionPolicy.NONE);
		bound.handleEvent(event(NOW - 30 * HOUR, "bank", "db-1", "com.bank.Ledger", LfsLevel.INFO, "stale"));
		bound.flush();
		// Under NONE nothing is removed at commit, so "stale" stays: 7.
		assertEquals(7, db.countDocuments(true));
		ConfigManager.getInstance().setDbCapacity(RetentionPolicy.D1);
		((DatabaseHandler) db).purgeOldRecords();
		// Back under D1, the purge removes "stale" again: 6.
		assertEquals(6, db.countDocuments(true));

		// removing a logger leaves the loggers whose names merely start with its name
		assertEquals(0, db.removeEntries(List.of(new RepositoryEntryVO("shop", "", "com.shop.Car")), true));
		// removing a repository entry removes its events
		assertEquals(2, db.removeEntries(List.of(new RepositoryEntryVO("shop", "web-1", "com.shop.Cart")), true));
		// "cart opened" and "disk 50% full" were shop/web-1/com.shop.Cart: 6 - 2 = 4.
		assertEquals(4, db.countDocuments(true));

		// drop empties both tables
		db.dropData();
		assertEquals(0, db.countDocuments(true));
		EventCursor empty = dm.openCursor();
		// On an empty store queryPage returns null.
		assertNull(empty.queryPage(criteria(0, Long.MAX_VALUE, null), 10, -1));
		empty.close();
		assertTrue(repository.getRepositoryData().isEmpty());

		// the schema dropped and created anew takes events again
		db.reinitialize();
		bound.handleEvent(event(NOW, "bank", "db-1", "com.bank.Ledger", LfsLevel.INFO, "after"));
		bound.flush();
		assertEquals(1, db.countDocuments(true));
		// Restores the baseline policy set in prepareHome.
		ConfigManager.getInstance().setDbCapacity(RetentionPolicy.D5);
	}

	/**
	 * Each event must be a LoggingEventVO, or the cast throws ClassCastException.
	 */
	static List<String> messages(List<LogEvent> events) {
		List<String> m = new ArrayList<>();
		for (LogEvent e : events)
			m.add(((LoggingEventVO) e).getMessage());
		return m;
	}

	/**
	 * Copies the list and sorts it in natural order, leaving the argument as it was.
	 */
	static List<String> sorted(List list) {
		List<String> s = new ArrayList<>(list);
		s.sort(null);
		return s;
	}

	/**
	 * Reads the cursor's stream as UTF-8 text, one string per line; the reader closes the stream.
	 */
	static List<String> lines(EventCursor cursor, Map<String, Object> criteria) throws Exception {
		List<String> lines = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(cursor.openStream(criteria), StandardCharsets.UTF_8))) {
			String l;
			while ((l = r.readLine()) != null)
				lines.add(l);
		}
		assertNotNull(lines);
		return lines;
	}

	/**
	 * getDeclaredField finds only fields declared on the runtime class itself, not inherited ones;
	 * otherwise it throws NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Same lookup as field: only fields declared on the runtime class itself.
	 */
	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
