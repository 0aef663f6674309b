package com.braterio.logfaces.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.EngineBehindLicence;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Operation;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * L1: the client API against a running server (behind the licence): a query over a time range and
 * a live view; a wrong address gives the library's own error.
 */
class LogFacesAPITest {

	@TempDir
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		EngineBehindLicence.start(home);
	}

	@AfterAll
	static void stop() {
		LogFacesAPI.closeConnection();
		EngineBehindLicence.stop();
	}

	@Test
	void queriesATimeRangeAndListensToALiveView() throws Exception {
		int nobody;
		try (ServerSocket s = new ServerSocket(0)) {
			nobody = s.getLocalPort();
		}
		LogFacesQuery lost = LogFacesAPI.openConnection("localhost", nobody, "client", "secret").createQuery("lost");
		assertEquals("not connected to server", assertThrows(LogFacesException.class, lost::getResults).getMessage());
		LogFacesAPI.closeConnection();

		long from = System.currentTimeMillis();
		EngineBehindLicence.send("api", 60);
		LogFacesConnection connection = LogFacesAPI.openConnection("localhost", EngineBehindLicence.httpPort, "client", "secret");
		LogFacesQuery query = connection.createQuery("recent");
		query.setTimeRange(from, System.currentTimeMillis() + 60000L);
		query.setMaxSize(1000);
		CriteriaFilter shop = LogFacesAPI.makeCriteria();
		shop.addRule().addCondition(EventAttribute.domainName, Operation.is, "shop");
		query.setCriteria(shop);
		List<LoggingEvent> found = List.of();
		long end = System.currentTimeMillis() + 15000;
		while (found.size() < 50 && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			found = query.getResults();
		}
		assertTrue(found.size() >= 50, "the stored events of the range: " + found.size());
		assertEquals("api message 0", found.get(0).getRenderedMessage());
		assertEquals("shop", found.get(0).getProperty("application"));

		List<String> heard = new CopyOnWriteArrayList<>();
		LogFacesView view = connection.createView("errors");
		view.addListener(e -> heard.add(e.getLevel() + " " + e.getRenderedMessage()));
		view.include(Level.ERROR);
		view.activate();
		EngineBehindLicence.send("live", 6);
		end = System.currentTimeMillis() + 15000;
		while (heard.size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(200);
		view.deactivate();
		assertEquals(List.of("ERROR live message 2", "ERROR live message 5"), heard);
	}
}
