/*
 * Checks the MongoDB storage end to end against an in-memory MongoDB wire server on a free
 * loopback port. The class setup writes mongodb.properties with that port, selects mongodb as the
 * storage and starts DatabaseManager its normal way, and all tests share that started singleton
 * and the static server. Events go through both the database perspective and the repository
 * service, then are counted, queried by criteria, streamed through a role filter and read back as
 * repository data.
 */
package com.braterio.logfaces.server.database;

import static com.braterio.logfaces.server.database.SqlStorageScenario.all;
import static com.braterio.logfaces.server.database.SqlStorageScenario.criteria;
import static com.braterio.logfaces.server.database.SqlStorageScenario.event;
import static com.braterio.logfaces.server.database.SqlStorageScenario.lines;
import static com.braterio.logfaces.server.database.SqlStorageScenario.messages;
import static com.braterio.logfaces.server.database.SqlStorageScenario.sorted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.access.FilteredAccess;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.perspective.DatabasePerspective2;
import com.braterio.logfaces.server.perspective.RepositoryService;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MongoDB storage behind the licence: the storage manager started on a MongoDB wire server, events
 * committed by the database perspective, entries kept by the repository store, both read back.
 */
class MongoStorageTest {

	/**
	 * Fixed once per class load; every event time and query window is an offset from it, so they
	 * stay consistent with each other.
	 */
	static final long NOW = System.currentTimeMillis();
	/**
	 * Shared by all tests; importFailsWhenTheServerIsDown replaces it with a new, empty backend on
	 * the same port.
	 */
	static MongoServer server;

	@BeforeAll
	static void start(@TempDir Path home) throws Exception {
		server = new MongoServer(new MemoryBackend());
		// Port 0 lets the system pick a free port, read back on the next line and written into
		// mongodb.properties.
		server.bind("127.0.0.1", 0);
		int port = server.getLocalAddress().getPort();
		// createDirectories returns home/inst/temp, so getParent gives home/inst as lfs.inst, with
		// its temp directory already made.
		System.setProperty("lfs.inst", Files.createDirectories(home.resolve("inst/temp")).getParent().toString());
		EnvironmentPaths.init(home.toString());
		Files.writeString(Path.of(EnvironmentPaths.getConfDir(), "mongodb.properties"), String.format(
				"com.braterio.logfaces.config.mongodb.connection = 127.0.0.1:%d%n"
						+ "com.braterio.logfaces.config.mongodb.writeConcern = ACKNOWLEDGED%n", port));
		// Set before the config load and the manager start that follow.
		System.setProperty("com.braterio.logfaces.config.storage", "mongodb");
		ConfigManager.getInstance().load(EnvironmentPaths.getLfsXmlFile());
		DatabaseManager.getInstance().start();
	}

	@AfterAll
	static void stop() {
		DatabaseManager.getInstance().stop(true);
		server.shutdownNow();
	}

	@Test
	void eventsAndEntriesAreStoredCountedAndReadBack() throws Exception {
		DatabaseManager dm = DatabaseManager.getInstance();
		// Three events inside the last hour on two hosts, plus one three hours old that every
		// one-hour query window below leaves out.
		List<LoggingEventVO> events = List.of(
				event(NOW - 600000, "shop", "web1", "shop.cart", LfsLevel.ERROR, "cart opened"),
				event(NOW - 300000, "shop", "web1", "shop.pay", LfsLevel.ERROR, "payment refused"),
				event(NOW - 60000, "shop", "web2", "shop.cart", LfsLevel.ERROR, "cart closed"),
				event(NOW - 3 * 3600000, "shop", "web1", "shop.cart", LfsLevel.ERROR, "old event"));
		DatabasePerspective2 bound = (DatabasePerspective2) dm.getDatabaseBound();
		RepositoryService repository = dm.getRepositoryService();
		for (LoggingEventVO e : events) {
			bound.handleEvent(e);
			repository.submitEvent(e);
		}
		// Commits what handleEvent collected, so the count and the queries below see all four
		// events.
		bound.flush();

		assertEquals(4, dm.getDatabase().countDocuments(true));
		JexlCriteria web1 = new JexlCriteria();
		web1.addRule().addCondition("hostName", Operation.is, "web1");
		// Window is the last hour and the rule keeps web1: the 10- and 5-minute-old web1 events
		// match, web2's event and the three-hour-old one do not.
		assertEquals(List.of("cart opened", "payment refused"), messages(all(dm.openCursor(), criteria(NOW - 3600000, NOW, web1))));
		assertEquals(List.of("web1", "web2"), sorted(repository.getHostNames()));
		// Three entries, one per distinct application, host and logger: shop/web1/shop.cart,
		// shop/web1/shop.pay and shop/web2/shop.cart.
		assertEquals(3, repository.getRepositoryData().size());
		// a user's role criteria as lfs.xml holds it, an MDC name beside an event attribute
		JexlCriteria role = new JexlCriteria(DocumentHelper.parseText("<group><criteria>"
				+ "<rule><condition attr=\"hostName\" oper=\"is\" value=\"web2\"/></rule>"
				+ "<rule><condition attr=\"tenant\" oper=\"is\" value=\"t1\"/></rule></criteria></group>").getRootElement());
		EventCursor cursor = dm.openCursor();
		// The two rules are or-ed; no event carries a tenant property, so over the last hour only
		// web2's "cart closed" passes this access filter.
		cursor.setAccessFilter(new FilteredAccess(null, role));
		Map<String, Object> streamed = criteria(NOW - 3600000, NOW, null);
		// Uncompressed, so the stream can be read back as text lines.
		streamed.put("compress", false);
		List<String> lines = lines(cursor, streamed);
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).contains("cart closed"), lines.get(0));
		// removing a logger leaves the loggers whose names merely start with its name
		assertEquals(0, dm.getDatabase().removeEntries(List.of(new RepositoryEntryVO("shop", "", "shop.car")), true));
	}

	@Test
	void importFailsWhenTheServerIsDown() throws Exception {
		// Kept so the replacement server listens where the storage manager already points.
		int port = server.getLocalAddress().getPort();
		server.shutdownNow();
		try {
			// importEvents must surface the lost connection as an exception.
			assertThrows(Exception.class, () -> DatabaseManager.getInstance().getDatabase()
					.importEvents(List.of(event(NOW, "shop", "web3", "shop.cart", LfsLevel.ERROR, "not stored"))));
		} finally {
			// A new MemoryBackend starts empty, so events stored by other tests are gone once this
			// test has run.
			server = new MongoServer(new MemoryBackend());
			server.bind("127.0.0.1", port);
		}
	}

	@Test
	void conditionWithoutOperationIsRefused() {
		JexlCriteria none = new JexlCriteria();
		// A condition with Operation.none makes queryPage throw IllegalArgumentException.
		none.addRule().addCondition("hostName", Operation.none, "web1");
		EventCursor cursor = DatabaseManager.getInstance().openCursor();
		assertThrows(IllegalArgumentException.class, () -> cursor.queryPage(criteria(NOW - 3600000, NOW, none), 100, 1000));
	}
}
