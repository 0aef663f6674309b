package com.braterio.logfaces.server.database;

import static com.braterio.logfaces.server.database.SqlStorageScenario.all;
import static com.braterio.logfaces.server.database.SqlStorageScenario.criteria;
import static com.braterio.logfaces.server.database.SqlStorageScenario.event;
import static com.braterio.logfaces.server.database.SqlStorageScenario.messages;
import static com.braterio.logfaces.server.database.SqlStorageScenario.sorted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.core.DatabaseWriter;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.perspective.DatabasePerspective;
import com.braterio.logfaces.server.perspective.RepositoryService;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.stubs.BigQueryStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BigQuery storage behind the licence, against the BigQuery stand-in: events written by the
 * Storage Write API writer of the database perspective and by the insertAll writer, repository
 * entries kept by the BigQuery repository, all counted and read back.
 */
class BigQueryStorageTest {

	static final long NOW = System.currentTimeMillis();
	static BigQueryStandIn standIn;

	@BeforeAll
	static void start(@TempDir Path home) throws Exception {
		standIn = new BigQueryStandIn();
		Path trust = home.resolve("stand-in.p12");
		standIn.start(0, 0, trust.toFile());
		int rest = standIn.getRestPort();
		System.setProperty("javax.net.ssl.trustStore", trust.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

		System.setProperty("lfs.inst", Files.createDirectories(home.resolve("inst/temp")).getParent().toString());
		EnvironmentPaths.init(home.toString());
		Files.writeString(Path.of(EnvironmentPaths.getBqPropertiesFile()), String.format(
				"com.braterio.logfaces.config.bq.project = lfs-test%n"
						+ "com.braterio.logfaces.config.bq.dataset = lfsdb%n"
						+ "com.braterio.logfaces.config.bq.host = http://127.0.0.1:%d%n"
						+ "com.braterio.logfaces.config.bq.writeEndpoint = localhost:%d%n", rest, standIn.getWritePort()));
		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		keys.initialize(2048);
		String pem = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(keys.generateKeyPair().getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		Files.writeString(Path.of(EnvironmentPaths.getBqCredentialsFile()), new JSONObject()
				.put("type", "service_account").put("project_id", "lfs-test").put("private_key_id", "1")
				.put("private_key", pem).put("client_email", "lfs@lfs-test.iam.gserviceaccount.com")
				.put("client_id", "1").put("token_uri", String.format("http://127.0.0.1:%d/token", rest)).toString());
		System.setProperty("com.braterio.logfaces.config.storage", "bigquery");
		ConfigManager.getInstance().load(EnvironmentPaths.getLfsXmlFile());
		DatabaseManager.getInstance().start();
	}

	@AfterAll
	static void stop() {
		DatabaseManager.getInstance().stop(true);
		standIn.stop();
	}

	@Test
	void eventsAndEntriesAreStoredCountedAndReadBack() {
		DatabaseManager dm = DatabaseManager.getInstance();
		List<LoggingEventVO> events = List.of(
				event(NOW - 600000, "shop", "web1", "shop.cart", LfsLevel.ERROR, "cart opened"),
				event(NOW - 300000, "shop", "web1", "shop.pay", LfsLevel.ERROR, "payment refused"),
				event(NOW - 60000, "shop", "web2", "shop.cart", LfsLevel.ERROR, "cart closed"),
				event(NOW - 3 * 3600000, "shop", "web1", "shop.cart", LfsLevel.ERROR, "old event"));

		// two through the perspective and its Storage Write API writer, two through insertAll
		DatabasePerspective bound = (DatabasePerspective) dm.getDatabaseBound();
		assertTrue(bound.isActive());	// takes the router's events under the default retention
		bound.handleEvent(events.get(0));
		bound.handleEvent(events.get(1));
		bound.flush();
		// stopping lets the writes in progress end
		bound.stop();
		DatabaseWriter legacy = new LegacyBigQueryWriter();
		legacy.start();
		legacy.write(events.subList(2, 4));
		legacy.stop();
		RepositoryService repository = dm.getRepositoryService();
		for (LoggingEventVO e : events) {
			repository.submitEvent(e);
		}

		assertEquals(4, dm.getDatabase().countDocuments(true));

		JexlCriteria web1 = new JexlCriteria();
		web1.addRule().addCondition("hostName", Operation.is, "web1");
		assertEquals(List.of("cart opened", "payment refused"), messages(all(dm.openCursor(), criteria(NOW - 3600000, NOW, web1))));
		JexlCriteria refused = new JexlCriteria();
		refused.addRule().addCondition("message", Operation.regex, "refused|can't pay");
		assertEquals(List.of("payment refused"), messages(all(dm.openCursor(), criteria(NOW - 3600000, NOW, refused))));
		assertEquals(List.of("web1", "web2"), sorted(repository.getHostNames()));
		assertEquals(3, repository.getRepositoryData().size());
	}

	@Test
	void importOfRejectedRowsFails() {
		// an MDC name mapped after the table was made has no column there
		MdcMapping.setMapping(10, "order");
		LoggingEventVO e = event(NOW, "shop", "web3", "shop.cart", LfsLevel.ERROR, "order taken");
		e.setProperty("order", "17");
		assertThrows(IllegalStateException.class, () -> DatabaseManager.getInstance().getDatabase().importEvents(List.of(e)));
	}
}
