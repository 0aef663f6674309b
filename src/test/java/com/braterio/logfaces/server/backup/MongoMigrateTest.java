package com.braterio.logfaces.server.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.EventCursor;
import com.braterio.logfaces.server.database.MongoDatabaseHandler;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SQL to MongoDB migration: events and repository entries kept in Derby are copied into
 * MongoDB and read back there. Without a licence the command line copies nothing.
 */
class MongoMigrateTest {

	@Test
	void copiesDerbyEventsIntoMongo(@TempDir Path home) throws Exception {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 0);
		int port = server.getLocalAddress().getPort();
		try {
			System.setProperty("lfs.inst", Files.createDirectories(home.resolve("inst/temp")).getParent().toString());
			System.setProperty("derby.system.home", home.resolve("db").toString());
			EnvironmentPaths.init(home.toString());
			Files.writeString(Path.of(EnvironmentPaths.getConfDir(), "mongodb.properties"), String.format(
					"com.braterio.logfaces.config.mongodb.connection = 127.0.0.1:%d%n"
							+ "com.braterio.logfaces.config.mongodb.writeConcern = ACKNOWLEDGED%n", port));
			System.setProperty("com.braterio.logfaces.config.storage", "sql");
			ConfigManager.getInstance().load(EnvironmentPaths.getLfsXmlFile());
			DatabaseManager dm = DatabaseManager.getInstance();
			dm.start();
			long now = System.currentTimeMillis();
			List events = new ArrayList();
			for (int i = 0; i < 5; i++) {
				LoggingEventVO e = new LoggingEventVO();
				e.setDomainName("shop");
				e.setHostName(i < 3 ? "web1" : "web2");
				e.setLoggerName("shop.cart");
				e.setLoggerLevel(40000);
				e.setThreadName("main");
				e.setLoggerTimeStamp(now - (5 - i) * 60000L);
				e.setMessage("event " + i);
				events.add(e);
				dm.getRepositoryService().submitEvent(e);
			}
			dm.getDatabase().importEvents(events);

			// the command line stops at the licence check
			new MongoMigrate().migrate(home.toString());
			MongoMigrate migrate = new MongoMigrate();
			migrate.writer = new MongoBatchWriter(migrate);
			migrate.writer.connect();
			assertEquals(0, migrate.writer.countDocuments(true));

			// past the licence check, as migrate() goes on
			MongoMigrate.logger = LogManager.getLogger(MongoMigrate.class);
			migrate.writer.dropData();
			migrate.converter = new LogEventConverter();
			migrate.migrateEvents();
			migrate.migrateRepository();
			migrate.writer.stop(true);
			dm.stop(true);

			System.setProperty("com.braterio.logfaces.config.storage", "mongodb");
			dm.start();
			assertEquals(5, dm.getDatabase().countDocuments(true));
			JexlCriteria web2 = new JexlCriteria();
			web2.addRule().addCondition("hostName", Operation.is, "web2");
			Map q = new HashMap();
			q.put("fromTime", now - 3600000);
			q.put("toTime", now);
			q.put("criteria", web2);
			EventCursor cursor = dm.openCursor();
			List<String> messages = new ArrayList<>();
			for (Object e : cursor.queryPage(q, 100, 1000)) {
				messages.add(((LoggingEventVO) e).getMessage());
			}
			cursor.close();
			assertEquals(List.of("event 3", "event 4"), messages);
			assertEquals(2, dm.getRepositoryService().getRepositoryData().size());
			dm.stop(true);
		} finally {
			server.shutdownNow();
		}
	}
}
