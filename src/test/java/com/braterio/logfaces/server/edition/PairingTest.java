package com.braterio.logfaces.server.edition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.braterio.logfaces.server.ClientSession;
import com.braterio.logfaces.server.NodeAddress;
import com.braterio.logfaces.server.core.Detector;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.caucho.hessian.client.HessianProxyFactory;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers on loopback, behind the licence check: this one pairs with the other over Hessian
 * (PairedNodeConnection from the point after its licence comparison, its watchdog keeping the
 * session), a client's perspective here shows the events sent to the other, and the perspective
 * comes back when the other restarts and the session is made again.
 */
class PairingTest {

	/**
	 * Fixed loopback ports handed to the child: REMOTE for its HTTP /remote endpoint, SYSLOG for
	 * its UDP syslog receiver; both must be free.
	 */
	static final int REMOTE = 18612;
	static final int SYSLOG = 18611;

	@TempDir
	Path dir;

	/**
	 * The current child process; startOther replaces it.
	 */
	Process other;

	void startOther() throws Exception {
		File out = dir.resolve("other.log").toFile();
		// Deleted so a "ready" left from the previous start is not taken for the new one.
		out.delete();
		other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			PairedServer.class.getName(), dir.resolve("other").toString(), "" + REMOTE, "" + SYSLOG)
			.redirectErrorStream(true).redirectOutput(out).start();
		// Polls the child's output up to 300 times 100 ms, about 30 s, before failing with what it
		// printed.
		for (int i = 0; i < 300; i++) {
			if (out.exists() && Files.readString(out.toPath()).contains("ready")) {
				return;
			}
			Thread.sleep(100);
		}
		fail("other server did not start: " + Files.readString(out.toPath()));
	}

	static void sendSyslog(String line) throws Exception {
		// One datagram per line; UDP gives no reply and no retry, so a lost packet is simply
		// missing.
		byte[] b = line.getBytes(StandardCharsets.US_ASCII);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), SYSLOG));
		}
	}

	/**
	 * What establishSession does once verifyRemote passed: the session with the other, its ping
	 * interval and the remote published.
	 */
	static void pairBehindCheck(PairedNodeConnection connection, NodeAddress address) throws Exception {
		// The fields of the connection are set directly; pingInterval is a third of the session
		// timeout, 6000 / 3 = 2000 ms with PairedServer.
		LfsRemote remote = (LfsRemote) new HessianProxyFactory().create(LfsRemote.class, String.format("http://127.0.0.1:%d/remote", REMOTE));
		connection.address = address;
		connection.sessionId = remote.pair("127.0.0.1");
		connection.pingInterval = remote.getSessionTimeout() / 3;
		connection.setRemote(remote);
	}

	/** Polls the perspective as a client does, until an event with the message comes. */
	static List<String> await(ClientSession client, String message) throws Exception {
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < 30 && !seen.contains(message); i++) {
			List events = client.fetchEvents("view", 1);
			if (events != null) {
				for (Object e : events) {
					seen.add(((LogEvent) e).getMessage());
				}
			}
		}
		assertTrue(seen.contains(message), "not seen '" + message + "' in " + seen);
		return seen;
	}

	@Test
	void perspectiveShowsEventsOfThePairedServerAcrossItsRestart() throws Exception {
		// Home of this server; the child gets its own "other" home as an argument.
		System.setProperty("lfs.home", dir.resolve("this").toString());
		startOther();
		PairingManager pm = PairingManager.getInstance();
		NodeAddress address = new NodeAddress("127.0.0.1", REMOTE, false);
		PairedNodeConnection connection = new PairedNodeConnection();
		ClientSession client = new ClientSession(null);
		try {
			pairBehindCheck(connection, address);
			connection.connect(address);
			// Registered by hand in both collections, which isPaired and getPairedNodes then
			// report.
			pm.connections.put(address, connection);
			pm.pairedNodes.add(address);
			assertTrue(pm.isPaired(address));
			assertEquals(List.of(address), pm.getPairedNodes());

			// a client's perspective on this server, for host pos-7 only
			JexlCriteria pos7 = new JexlCriteria();
			pos7.addRule().addCondition("hostName", Operation.is, "pos-7");
			client.setupPerspective2("view", pos7);
			// With a paired node, setting up the perspective yields a NodePerspective.
			assertTrue(client.getChartPerspectives().iterator().next() instanceof NodePerspective);
			client.activatePerspective2("view");
			Thread.sleep(1000);

			sendSyslog("<11>Nov 14 22:13:20 pos-8 billing: other host");
			sendSyslog("<11>Nov 14 22:13:21 pos-7 billing: card declined");
			List<String> seen = await(client, "billing: card declined");
			// The pos-8 line was sent first, but the pos-7 rule keeps it out.
			assertTrue(!seen.contains("billing: other host"), seen.toString());

			// the other server restarts: the watchdog finds it down; once the session is made
			// again the perspective comes back by itself
			other.destroy();
			other.waitFor();
			// Waits up to 100 times 100 ms, about 10 s, for the watchdog to mark the connection
			// down; the ping interval is 2 s.
			for (int i = 0; i < 100 && connection.isConnected(); i++) {
				Thread.sleep(100);
			}
			assertTrue(!connection.isConnected());
			// its new session passes the licence comparison first: the test makes it from behind
			connection.disconnect();
			startOther();
			pairBehindCheck(connection, address);
			connection.connect(address);
			// Each attempt sends a fresh line, then fetches once; up to 20 attempts.
			for (int i = 0; i < 20; i++) {
				sendSyslog("<11>Nov 14 22:14:00 pos-7 billing: after restart " + i);
				List events = client.fetchEvents("view", 1);
				if (events != null && events.stream().anyMatch(e -> ((LogEvent) e).getMessage().startsWith("billing: after restart"))) {
					return;
				}
			}
			fail("no event after the other server's restart");
		} finally {
			client.close();
			connection.disconnect();
			// PairingManager is a singleton, so its collections are emptied for later tests.
			pm.connections.clear();
			pm.pairedNodes.clear();
			other.destroy();
		}
	}

	@Test
	void aRunningNodeRestartsItsRemotePerspective() throws Exception {
		List<String> calls = Collections.synchronizedList(new ArrayList<>());
		LfsRemote remote = (LfsRemote) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LfsRemote.class}, (self, m, a) -> {
			calls.add(m.getName());
			// A poll takes 50 ms, which keeps the node thread from spinning.
			if (m.getName().equals("pollPerspective")) {
				Thread.sleep(50);
			}
			// Only getSessionTimeout answers (30000 ms); every other call returns null.
			return m.getName().equals("getSessionTimeout") ? 30000L : null;
		});
		NodeAddress address = new NodeAddress("127.0.0.1", REMOTE, false);
		PairedNode node = (PairedNode) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PairedNode.class}, (self, m, a) -> switch (m.getName()) {
			case "getRemote" -> remote;
			case "getSessionId" -> "pair-1";
			case "getAddress" -> address;
			// Both intervals are 100 ms so the thread reacts quickly.
			case "getPingInterval", "getRetryInterval" -> 100L;
			default -> null;
		});
		Detector view = (Detector) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Detector.class},
			(self, m, a) -> m.getName().equals("getName") ? "view" : null);
		PerspectiveNodeThread runner = new PerspectiveNodeThread(node, view);
		runner.launch();
		try {
			// Waits up to about 5 s for the first activation.
			for (int i = 0; i < 50 && !calls.contains("activatePerspective"); i++) {
				Thread.sleep(100);
			}
			runner.restart();
			for (int i = 0; i < 50 && Collections.frequency(calls, "activatePerspective") < 2; i++) {
				Thread.sleep(100);
			}
			assertTrue(runner.isRunning() && runner.isAlive());
			// One setupPerspective for the first start and one for the restart: exactly two.
			assertEquals(2, Collections.frequency(calls, "setupPerspective"), calls.toString());
		} finally {
			// Stops the thread even if an assertion failed.
			runner.shutdown();
		}
	}
}
