/*
 * Talks to the server through Hessian proxies of LfsRemote. The unlicensed server started on an
 * HTTP port must refuse every call, while a SessionFront on its own port hands calls to engine
 * parts started on a TCP port. A single test logs in and then covers a live perspective, paged
 * queries over stored events, repository data, workspaces and pins. The servers are started once
 * and stopped in reverse order.
 */
package com.braterio.logfaces.server.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.UnlicensedServer;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.caucho.hessian.client.HessianProxyFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S18: a Hessian client (a proxy of LfsRemote, built as the client and the client API build it).
 * The server's own /remote (LfsService) refuses without a licence; behind its check the engine's
 * parts are started directly and SessionFront hands the calls on as LfsService does once its check
 * is passed.
 */
class RemotingTest {

	@TempDir
	static Path home;
	/**
	 * This is the unlicensed server's HTTP port, where /remote refuses every call.
	 */
	static int httpPort;
	/**
	 * Engine parts listen on this port, and SessionFront.send delivers test events to it.
	 */
	static int tcpPort;
	static int frontPort;
	static SessionFront front = new SessionFront();

	@BeforeAll
	static void start() throws Exception {
		// start returns the port the unlicensed server listens on.
		httpPort = UnlicensedServer.start(home);
		tcpPort = SessionFront.freePort();
		SessionFront.startParts(tcpPort);
		frontPort = SessionFront.freePort();
		front.serve(frontPort);
	}

	@AfterAll
	static void stop() {
		front.stop();
		SessionFront.stopEngine();
		UnlicensedServer.stop();
	}

	@Test
	void clientLogsInWatchesQueriesAndSharesOverHessian() throws Exception {
		Exception refused = assertThrows(Exception.class, () -> proxy(httpPort).connect());
		assertTrue(refused.getMessage().contains("requires valid license"), refused.getMessage());
		// Without a licence, terminate is refused too, so the server keeps running.
		assertThrows(Exception.class, () -> proxy(httpPort).terminate("sid-none"), "no session, the server is not stopped");

		LfsRemote remote = proxy(frontPort);
		// With simple authentication, connect returns no session until a login succeeds.
		assertNull(remote.connect(), "simple authentication: no session without a login");
		assertNull(remote.login("client", "wrong"), "a wrong password is refused");
		String sid = remote.login("client", "secret");
		assertNotNull(sid);

		CriteriaFilter warnings = new JexlCriteria();
		// The rule keeps events at level 30000 or above in domain "shop", which the test expects
		// to be the WARN and ERROR events.
		warnings.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, 30000)
				.addCondition(EventAttribute.domainName, Operation.is, "shop");
		remote.setupPerspective(sid, "warnings", warnings);
		remote.activatePerspective(sid, "warnings");
		assertEquals(List.of("warnings"), remote.getListOfPerspectives(sid));

		// Sends 60 events to the engine. The assertions below expect 40 of them to pass the rule,
		// including message 1 but not message 0.
		SessionFront.send(tcpPort, "remote", 60);
		List<String> live = new ArrayList<>();
		long end = System.currentTimeMillis() + 15000;
		// Polls until 40 messages have arrived or 15 seconds have passed.
		while (live.size() < 40 && System.currentTimeMillis() < end) {
			List<LogEvent> polled = remote.pollPerspective(sid, "warnings", 1);
			if (polled != null)
				polled.forEach(e -> live.add(e.getMessage()));
		}
		assertEquals(40, live.size(), "the WARN and ERROR events of 60 arrive live");
		assertTrue(live.contains("remote message 1") && !live.contains("remote message 0"));
		remote.removePerspective(sid, "warnings");

		Map<String, Object> query = new HashMap<>();
		query.put("fromTime", System.currentTimeMillis() - 3600000L);
		query.put("toTime", System.currentTimeMillis() + 60000L);
		query.put("criteria", warnings);
		List<LogEvent> page = null;
		List<LogEvent> next = null;
		end = System.currentTimeMillis() + 15000;
		// The whole begin, next and end cycle is repeated until the second page holds 10 events or
		// 15 seconds pass.
		while ((next == null || next.size() < 10) && System.currentTimeMillis() < end) {
			// the stored events show once the database perspective has committed them
			Thread.sleep(500);
			page = remote.queryBegin(sid, "q", query, 10, 100);
			next = remote.queryNext(sid, "q");
			remote.queryEnd(sid, "q");
		}
		assertEquals(10, page.size(), "a first page of stored events");
		// The stored warnings begin with message 1, which also came first in the live feed.
		assertEquals("remote message 1", page.get(0).getMessage());
		assertEquals(10, next.size(), "and the next page");

		// A repository entry prints as domain, host and logger name joined by @.
		assertTrue(remote.getRepositoryData(sid).stream().anyMatch(e -> e.toString().equals("shop@web1@com.acme.remote")));
		assertTrue(remote.getRepositoryHosts(sid).contains("web1"));

		remote.uploadWorkspace(sid, "team.xml", false, new ByteArrayInputStream("<workspace/>".getBytes(StandardCharsets.UTF_8)));
		assertEquals(List.of("team.xml"), remote.listWorkspaces(sid));
		assertEquals("<workspace/>", new String(remote.downloadWorkspace(sid, "team.xml").readAllBytes(), StandardCharsets.UTF_8).trim());
		assertThrows(RemoteException.class, () -> remote.uploadWorkspace(sid, "team.xml", false,
				new ByteArrayInputStream("<other/>".getBytes(StandardCharsets.UTF_8))), "no overwrite unless asked");
		// A name that climbs out of the workspace directory must be refused.
		assertThrows(RemoteException.class, () -> remote.downloadWorkspace(sid, "../conf/realm.properties"));

		remote.addPin(sid, "pin-1", "<query name=\"errors\"/>");
		assertEquals(List.of("<query name=\"errors\"/>"), remote.listPins(sid));
		// An unknown session id is refused with a RemoteException.
		assertThrows(RemoteException.class, () -> remote.listPins("sid-none"), "no session, no access");
	}

	private static LfsRemote proxy(int port) throws Exception {
		// Each proxy targets /remote on localhost at the given port.
		return (LfsRemote) new HessianProxyFactory().create(LfsRemote.class, "http://localhost:" + port + "/remote");
	}
}
