/*
 * Starts one engine with its TCP receiver and one SessionFront for the whole class, then drives
 * the client API through them. The tests cover two failing openConnection attempts, a time-range
 * query with criteria, live views filtered by level, and a query whose filters each let through
 * only some of the events sent. Because the engine is shared, each test sends events under its own
 * tag and uses its own view or query name. Each test then waits for delivery by polling up to a
 * deadline before it asserts.
 */
package com.braterio.logfaces.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.api.impl.Perspective;
import com.braterio.logfaces.api.impl.Query;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.remoting.SessionFront;
import com.caucho.hessian.client.HessianProxyFactory;

import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * L1: the client API. Before it opens a session, its connection asks the server whether the API
 * is enabled (a licence feature): against an address where no server is, and against a server
 * without a licence, its calls end in its own error. Behind that check, with the session the
 * server gives, its query over a time range and its live view run against SessionFront (the
 * engine's parts started directly) and get the events sent.
 */
class LogFacesAPITest {

	@TempDir
	static Path home;
	/**
	 * Kept before anything runs so that stop can restore lfs.inst, or clear it when it was unset.
	 */
	static String inst = System.getProperty("lfs.inst");
	static int tcpPort;
	static int frontPort;
	static SessionFront front = new SessionFront();

	@BeforeAll
	static void start() throws Exception {
		tcpPort = SessionFront.freePort();
		// The engine stores under the class-wide temporary directory and receives events on
		// tcpPort, where SessionFront.send writes them.
		SessionFront.startEngine(home.toString(), tcpPort);
		frontPort = SessionFront.freePort();
		// connection() reaches this front as a Hessian endpoint at /remote on frontPort.
		front.serve(frontPort);
	}

	@AfterAll
	static void stop() {
		front.stop();
		SessionFront.stopEngine();
		if (inst == null)
			System.clearProperty("lfs.inst");
		else
			System.setProperty("lfs.inst", inst);
	}

	/** the session, as SharedConnection opens it past its check */
	static LogFacesConnection connection() throws Exception {
		// Opens the session directly with connect, so the tests get a sid past the check that the
		// first loop shows failing. The server's MDC mapping is copied into the static MdcMap
		// before any query or view runs.
		LfsRemote remote = (LfsRemote) new HessianProxyFactory().create(LfsRemote.class, "http://localhost:" + frontPort + "/remote");
		String sid = remote.connect();
		long timeout = remote.getSessionTimeout();
		MdcMap.setMap(remote.getMdcMapping());
		// The proxy answers only getConnection, getSid and getSessionTimeout; any other method of
		// LogFacesConnection returns null.
		return (LogFacesConnection) Proxy.newProxyInstance(LogFacesAPITest.class.getClassLoader(),
				new Class<?>[] {LogFacesConnection.class}, (self, method, args) -> switch (method.getName()) {
					case "getConnection" -> remote;
					case "getSid" -> sid;
					case "getSessionTimeout" -> timeout;
					default -> null;
				});
	}

	@Test
	void queriesATimeRangeAndListensToALiveView() throws Exception {
		// The first port is a fresh one and the second is the unlicensed front; in both cases
		// openConnection and createQuery return, and the failure only shows when getResults is
		// called.
		for (int port : new int[] {SessionFront.freePort(), frontPort}) {
			LogFacesQuery lost = LogFacesAPI.openConnection("localhost", port).createQuery("lost");
			assertEquals("not connected to server", assertThrows(LogFacesException.class, lost::getResults).getMessage());
			// Closes the static connection, so the second attempt opens its own connection.
			LogFacesAPI.closeConnection();
		}

		LogFacesConnection connection = connection();
		// Taken before sending, so the range starts no later than the first event; the end lies a
		// minute ahead so that events still being stored fall inside it.
		long from = System.currentTimeMillis();
		SessionFront.send(tcpPort, "api", 60);
		LogFacesQuery query = new Query("recent", connection);
		query.setTimeRange(from, System.currentTimeMillis() + 60000L);
		query.setMaxSize(1000);
		CriteriaFilter shop = LogFacesAPI.makeCriteria();
		shop.addRule().addCondition(EventAttribute.domainName, Operation.is, "shop");
		query.setCriteria(shop);
		List<LoggingEvent> found = List.of();
		long end = System.currentTimeMillis() + 15000;
		// Polls every 500 ms for up to 15 s, stopping once 50 of the 60 events are back; the
		// assertion below needs 50, not all 60.
		while (found.size() < 50 && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			found = query.getResults();
		}
		assertTrue(found.size() >= 50, "the stored events of the range: " + found.size());
		// The first result is the first event sent, and the domain that the criteria match on
		// comes back as the event's application property.
		assertEquals("api message 0", found.get(0).getRenderedMessage());
		assertEquals("shop", found.get(0).getProperty("application"));

		List<String> heard = new CopyOnWriteArrayList<>();
		LogFacesView view = new Perspective("errors", connection);
		view.addListener(e -> heard.add(e.getLevel() + " " + e.getRenderedMessage()));
		// Of the six live events, only messages 2 and 5 reach the listener, and the assertion
		// expects both at ERROR.
		view.include(Level.ERROR);
		view.activate();
		SessionFront.send(tcpPort, "live", 6);
		end = System.currentTimeMillis() + 15000;
		while (heard.size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(200);
		// Deactivated before asserting, and the assertion asks for an exact list, so a third event
		// heard before this point fails the test.
		view.deactivate();
		assertEquals(List.of("ERROR live message 2", "ERROR live message 5"), heard);
	}

	@Test
	void aViewOfHostsKeepsItsLevel() throws Exception {
		LogFacesConnection connection = connection();
		List<String> heard = new CopyOnWriteArrayList<>();
		LogFacesView view = new Perspective("hostErrors", connection);
		view.addListener(e -> heard.add(e.getLevel() + " " + e.getRenderedMessage()));
		// Level ERROR is narrowed to the domain shop, the logger com.acme and the host web1, and
		// the expected list is the same as in the plain ERROR view.
		view.include(Level.ERROR, "shop", "com.acme", "web1");
		view.activate();
		SessionFront.send(tcpPort, "hosts", 6);
		long end = System.currentTimeMillis() + 15000;
		while (heard.size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(200);
		view.deactivate();
		assertEquals(List.of("ERROR hosts message 2", "ERROR hosts message 5"), heard);
	}

	@Test
	void anExcludedLevelIsMuted() throws Exception {
		List<String> heard = new CopyOnWriteArrayList<>();
		LogFacesView view = new Perspective("noWarn", connection());
		view.addListener(e -> heard.add(e.getLevel() + " " + e.getRenderedMessage()));
		view.include(Level.INFO);
		// Events 0 and 2 come through as INFO and ERROR, so include(INFO) admits the higher levels
		// too, while exclude removes WARN, the level of event 1.
		view.exclude(Level.WARN);
		view.activate();
		SessionFront.send(tcpPort, "mute", 3);
		long end = System.currentTimeMillis() + 15000;
		while (heard.size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(200);
		view.deactivate();
		assertEquals(List.of("INFO mute message 0", "ERROR mute message 2"), heard);
	}

	@Test
	void queryFiltersReachTheServer() throws Exception {
		// Added before connection(), which copies the server's mapping into MdcMap, so that user
		// is a known key; the p_user field in the JSON below carries it.
		MdcMapping.addMapping("user");
		LogFacesConnection connection = connection();
		long from = System.currentTimeMillis();
		// Event 1 passes every filter set below and event 2 differs only in being api and WARN,
		// which are both allowed. Events 3 to 9 each break one filter: application, host, level,
		// logger, message, thrown and user, in that order.
		String[] events = { // application host level logger thrown user message
				"web h1 ERROR com.acme.shop true bob order 1", "api h1 WARN com.acme.pay true bob order 2",
				"batch h1 ERROR com.acme.shop true bob order 3", "web h2 ERROR com.acme.shop true bob order 4",
				"web h1 INFO com.acme.shop true bob order 5", "web h1 ERROR org.other true bob order 6",
				"web h1 ERROR com.acme.shop true bob login 7", "web h1 ERROR com.acme.shop false bob order 8",
				"web h1 ERROR com.acme.shop true ann order 9"};
		try (Socket s = new Socket("127.0.0.1", tcpPort)) {
			for (int i = 0; i < events.length; i++) {
				// The limit of 7 keeps the message, "order 1" for example, as one field with its
				// space.
				String[] f = events[i].split(" ", 7);
				// t is from + i, so all nine events fall inside the queried range in the order
				// sent; w is written unquoted, so true and false go out as JSON booleans.
				s.getOutputStream().write(String.format("{\"t\":%d,\"a\":\"%s\",\"h\":\"%s\",\"p\":\"%s\",\"g\":\"%s\",\"w\":%s,"
						+ "\"p_user\":\"%s\",\"m\":\"%s\"}%n", from + i, f[0], f[1], f[2], f[3], f[4], f[5], f[6]).getBytes(StandardCharsets.UTF_8));
			}
		}
		Query query = new Query("filtered", connection);
		query.setTimeRange(from, from + 60000L);
		query.setApplications(new String[] {"web", "api"});
		query.setHosts(new String[] {"h1"});
		// log4j's WARN value: WARN and ERROR pass and the INFO of event 5 does not.
		query.setLevel(30000);
		query.setLoggers(new String[] {"com.acme"});
		query.setMessageMatcher("order");
		query.setOnlyThrown(true);
		query.setMdc(new HashMap<>(Map.of("user", "bob")));
		List<String> found = List.of();
		long end = System.currentTimeMillis() + 15000;
		while (found.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			found = query.getResults().stream().map(LoggingEvent::getRenderedMessage).toList();
		}
		// An exact list, so any of events 3 to 9 getting through fails the test.
		assertEquals(List.of("order 1", "order 2"), found);
	}
}
