package com.braterio.logfaces.server.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.braterio.logfaces.server.access.FilteredAccess;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Order;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.perspective.DatabasePerspective3;
import com.braterio.logfaces.server.perspective.RepositoryService;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.hibernate.JDBCException;
import org.hibernate.cfg.Configuration;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The embedded Derby storage the server ships with, and the query rules over it. */
class DerbyStorageTest extends SqlStorageScenario {

	@BeforeAll
	static void start() throws Exception {
		prepareHome("derby", null, null, Map.of());
		DatabaseManager.getInstance().start();
	}

	@AfterAll
	static void stop() {
		DatabaseManager.getInstance().close(true);
		FileUtils.deleteQuietly(root);
	}

	@BeforeEach
	void empty() {
		DatabaseManager.getInstance().getDatabase().dropData();
	}

	@Test
	void storesCountsQueriesMaintainsAndDrops() throws Exception {
		runLifeCycle(DatabaseType.DERBY);
	}


	static void store(List<com.braterio.logfaces.server.vo.LoggingEventVO> events) {
		DatabasePerspective3 bound = (DatabasePerspective3) DatabaseManager.getInstance().getDatabaseBound();
		events.forEach(bound::handleEvent);
		bound.flush();
	}

	@Test
	void sessionsThatCannotConnectReportTheConnectionError() throws Exception {
		// a database that is not there: the connection fails when a session first uses it
		Configuration missing = new Configuration().setProperty("hibernate.connection.url", "jdbc:derby:" + root + "/missing")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect")
				.setProperty("hibernate.connection.initial_pool_size", "0")
				.setProperty("hibernate.boot.allow_jdbc_metadata_access", "false");
		DatabaseHandler db = new DatabaseHandler();
		set(db, "sessionFactory", missing.buildSessionFactory());
		set(db, "sessionLock", DatabaseLock.getInstance());
		assertThrows(JDBCException.class, () -> db.countDocuments(true));
		assertThrows(JDBCException.class, () -> db.removeEntries(List.of(), false));
	}

	@Test
	void repositoryKeepsLoggersThatDifferByAWildcardCharacter() {
		RepositoryService repository = DatabaseManager.getInstance().getRepositoryService();
		repository.submitEvent(event(NOW - 1, "shop", "web-1", "order-service", LfsLevel.INFO, "a"));
		repository.submitEvent(event(NOW, "shop", "web-1", "order_service", LfsLevel.INFO, "b"));
		assertEquals(List.of("order-service", "order_service"), sorted(repository.getLoggerNames()));
	}

	@Test
	void containsTakesWildcardsLiterallyWhenEscaped() {
		store(List.of(event(NOW - 3, "a", "h", "l", LfsLevel.WARN, "disk 50% full"),
				event(NOW - 2, "a", "h", "l", LfsLevel.WARN, "disk 500 free"),
				event(NOW - 1, "a", "h", "l", LfsLevel.WARN, "temp_dir gone"),
				event(NOW, "a", "h", "l", LfsLevel.WARN, "temp dir gone")));
		JexlCriteria percent = new JexlCriteria();
		percent.addRule().addCondition("message", Operation.contains, "50%");
		Map<String, Object> c = criteria(NOW - 10, NOW, percent);
		c.put("escapeSql", true);
		assertEquals(List.of("disk 50% full"), messages(all(DatabaseManager.getInstance().openCursor(), c)));
		JexlCriteria underscore = new JexlCriteria();
		underscore.addRule().addCondition("message", Operation.notcontains, "p_d");
		c = criteria(NOW - 10, NOW, underscore);
		c.put("escapeSql", true);
		assertEquals(List.of("disk 50% full", "disk 500 free", "temp dir gone"), messages(all(new EventCrawler("c"), c)));
		// without escaping they stay wildcards
		c = criteria(NOW - 10, NOW, percent);
		assertEquals(List.of("disk 50% full", "disk 500 free"), messages(all(new EventCrawler("c"), c)));
	}

	@Test
	void aLoggerNameTooLongForItsColumnIsCutToWholeCharacters() {
		// 200 three-byte characters for a column of 512 bytes
		store(List.of(event(NOW - 1, "a", "h", "\u65e5".repeat(200), LfsLevel.WARN, "cut")));
		LogEvent stored = all(DatabaseManager.getInstance().openCursor(), criteria(NOW - 10, NOW, null)).get(0);
		assertEquals("\u65e5".repeat(170), ((com.braterio.logfaces.server.vo.LoggingEventVO) stored).getLoggerName());
	}

	@Test
	void levelsByNameTimeBoundsOrderLimitAndCategory() {
		store(List.of(event(NOW - 300, "a", "h", "l", LfsLevel.DEBUG, "first"),
				event(NOW - 200, "a", "h", "l", LfsLevel.ERROR, "second"),
				event(NOW - 100, "a", "h", "l", LfsLevel.WARN, "third")));
		JexlCriteria warn = new JexlCriteria();
		warn.addRule().addCondition("loggerLevel", Operation.emore, "WARN");
		// both bounds of the time range are inclusive
		Map<String, Object> c = criteria(NOW - 300, NOW - 100, warn);
		assertEquals(List.of("second", "third"), messages(all(DatabaseManager.getInstance().openCursor(), c)));
		c = criteria(NOW - 300, NOW - 100, null);
		c.put("order", Order.DESCENDING);
		c.put("limit", 2);
		assertEquals(List.of("third", "second"), messages(all(new EventCrawler("c"), c)));
		// a distribution asked for no category is refused
		Map<String, Object> none = criteria(NOW - 300, NOW, null);
		none.put("statcategory", "none");
		assertThrows(Exception.class, () -> DatabaseManager.getInstance().openCursor().query(none));
	}

	@Test
	void limitZeroReadsEveryEvent() {
		store(List.of(event(NOW - 2, "a", "h", "l", LfsLevel.WARN, "first"),
				event(NOW - 1, "a", "h", "l", LfsLevel.WARN, "second")));
		Map<String, Object> c = criteria(NOW - 10, NOW, null);
		c.put("limit", 0);
		assertEquals(List.of("first", "second"), messages(all(DatabaseManager.getInstance().openCursor(), c)));
		assertEquals(List.of("first", "second"), messages(all(new EventCrawler("c"), c)));
	}

	@Test
	void queryOneAnswersOnlyEventsTheAccessFilterAllows() {
		store(List.of(event(NOW - 2, "shop", "web-1", "l", LfsLevel.ERROR, "allowed"),
				event(NOW - 1, "bank", "db-1", "l", LfsLevel.ERROR, "refused")));
		List<LogEvent> stored = all(DatabaseManager.getInstance().openCursor(), criteria(NOW - 10, NOW, null));
		// the access of a user whose role allows only the shop application
		JexlCriteria shop = new JexlCriteria();
		shop.addRule().addCondition("domainName", Operation.is, "shop");
		FilteredAccess role = new FilteredAccess(null, shop);
		for (EventCursor cursor : List.of(DatabaseManager.getInstance().openCursor(), new EventCrawler("c"))) {
			cursor.setAccessFilter(role);
			assertEquals("allowed", cursor.queryOne(stored.get(0).getId(), "message"));
			assertNull(cursor.queryOne(stored.get(1).getId(), "message"));
		}
	}

	@Test
	void crawlerDistributionReleasesTheDatabaseLock() throws Exception {
		store(List.of(event(NOW - 1, "a", "h", "l", LfsLevel.WARN, "one")));
		Map<String, Object> stats = criteria(NOW - 10, NOW, null);
		stats.put("statcategory", "level");
		stats.put("statrate", 0L);
		new EventCrawler("c").query(stats);
		// another thread takes the database lock afterwards
		FutureTask<Long> count = new FutureTask<>(() -> DatabaseManager.getInstance().getDatabase().countDocuments(true));
		Thread counter = new Thread(count);
		counter.setDaemon(true);
		counter.start();
		assertEquals(1L, count.get(20, TimeUnit.SECONDS));
	}
}
