/*
 * Tests the embedded session end to end. Fixed ports go into an in-memory preference node that
 * replaces Application's static prefs, connect starts the receivers, and XML events and syslog
 * lines are sent to them over TCP and UDP. The view collects what its criteria let through, the
 * repository singleton is checked for names from every received event, and the collected list is
 * written out with LogFile and read back.
 */
package com.braterio.logfaces.client.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.util.LogFile;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's server mode behind its licence check: the embedded session starts the local TCP,
 * UDP and syslog receivers on the ports of the connectivity preferences; what they receive goes
 * through the router into the view's perspective and the repository, and the view's events can be
 * saved to a log file.
 */
class EmbeddedReceiversTest {

	/**
	 * The placeholders are logger, timestamp, level and message; application shop and hostname
	 * web1 are fixed and turn up as domain and host in the repository checks below.
	 */
	private static final String XML = "<log4j:event logger=\"%s\" timestamp=\"%d\" level=\"%s\" thread=\"main\">"
			+ "<log4j:message><![CDATA[%s]]></log4j:message><log4j:properties>"
			+ "<log4j:data name=\"application\" value=\"shop\"/><log4j:data name=\"hostname\" value=\"web1\"/>"
			+ "</log4j:properties></log4j:event>";

	@Test
	void receivedEventsReachTheViewTheRepositoryAndTheLogFile(@TempDir Path dir) throws Exception {
		IEclipsePreferences prefs = new EclipsePreferences();
		// Fixed ports 18810 to 18813, so the test fails if another process holds one of them; only
		// the two UDP receivers get an enable flag here.
		prefs.putInt("tcp_port_num", 18810);
		prefs.putInt("udp_port_num", 18811);
		prefs.putBoolean("udp_enabled", true);
		prefs.putInt("tcp_sys_port_num", 18812);
		prefs.putInt("udp_sys_port_num", 18813);
		prefs.putBoolean("udp_sys_enabled", true);
		// the node Application.start takes from the configuration scope, here without the workbench
		Field field = Application.class.getDeclaredField("prefs");
		field.setAccessible(true);
		// A static field, put back to null in the finally block so that later code does not see
		// this node.
		field.set(null, prefs);

		LfsEmbeddedSession session = new LfsEmbeddedSession(new NullProgressMonitor());
		session.connect();
		try {
			JexlCriteria criteria = new JexlCriteria();
			// Keeps "audit ignored" out of the view, although that event still reaches the
			// repository.
			criteria.addRule().addCondition(EventAttribute.message, Operation.notcontains, "ignored");
			session.setupPerspective(null, "local", criteria);
			// A thread-safe list, because events can be added while the test thread reads its
			// size.
			List<LogEvent> view = new CopyOnWriteArrayList<LogEvent>();
			session.setListener("local", view::add);
			session.activatePerspective(null, "local");

			long now = System.currentTimeMillis();
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 18810)) {
				OutputStream out = socket.getOutputStream();
				out.write(String.format(XML, "com.shop.Cart", now, "INFO", "cart opened").getBytes(StandardCharsets.UTF_8));
				out.write(String.format(XML, "com.shop.Pay", now, "ERROR", "payment refused").getBytes(StandardCharsets.UTF_8));
				out.flush();
				// Gives the receiver 300 ms to read both events while the connection is still
				// open.
				Thread.sleep(300);
			}
			try (DatagramSocket udp = new DatagramSocket()) {
				send(udp, 18811, String.format(XML, "com.shop.Stock", now, "WARN", "stock low"));
				// a packet that is no well-formed XML is dropped, the next one still arrives
				send(udp, 18811, "<log4j:event logger=\"broken\"><log4j:message>unclosed</log4j:event>");
				send(udp, 18811, String.format(XML, "com.shop.Audit", now, "DEBUG", "audit ignored"));
				// An RFC 5424 line to the UDP syslog port: host router1 and app name firewall,
				// which the repository check below expects as host and domain.
				send(udp, 18813, "<11>1 2024-05-01T10:00:00.000Z router1 firewall 77 SCAN [origin ip=\"10.0.0.9\"] port scan blocked");
			}
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 18812)) {
				// PRI 14 is the user facility, which together with the app name makes the logger
				// dhcp.USER checked in the log file; the newline ends the message on the TCP
				// stream.
				socket.getOutputStream().write("<14>1 2024-05-01T10:00:01.000Z router2 dhcp 78 LEASE [lease mac=\"00:11\"] lease renewed\n".getBytes(StandardCharsets.UTF_8));
				socket.getOutputStream().flush();
				Thread.sleep(300);
			}

			long until = System.currentTimeMillis() + 10000;
			// Waits up to 10 s for five events, then 300 ms more, so that an unexpected sixth one
			// makes the exact assertion fail.
			while (view.size() < 5 && System.currentTimeMillis() < until) {
				Thread.sleep(100);
			}
			Thread.sleep(300);
			// Sorted because the four receivers deliver in no fixed order.
			List<String> messages = view.stream().map(LogEvent::getMessage).sorted().toList();
			// Five of the seven sends: the malformed packet is dropped and the DEBUG audit event
			// is filtered out by the criteria.
			assertEquals(List.of("cart opened", "lease renewed", "payment refused", "port scan blocked", "stock low"), messages);

			// the repository view fills from the same traffic, the event the view's criteria leave out included
			RepositoryModel repo = RepositoryModel.getInstance();
			assertTrue(repo.getDomainNames().containsAll(List.of("shop", "firewall", "dhcp")), repo.getDomainNames().toString());
			assertTrue(repo.getLoggerNames().containsAll(List.of("com.shop.Cart", "com.shop.Pay", "com.shop.Stock", "com.shop.Audit")), repo.getLoggerNames().toString());
			assertTrue(repo.getHostNames().containsAll(List.of("web1", "router1", "router2")), repo.getHostNames().toString());

			// the view saved to a log file, as the view's export does
			Path file = dir.resolve("local.log");
			LogFile logFile = new LogFile();
			logFile.getOptions().setProperty("file", file.toString());
			// %-5p pads the level to five characters, %X{application} is the application property,
			// %c the logger and %m the message, with one line per event.
			logFile.getOptions().setProperty("format", "[%-5p] %X{application} %c - %m%n");
			logFile.initialize();
			logFile.write(view);
			logFile.terminate();
			String text = Files.readString(file);
			assertTrue(text.contains("[ERROR] shop com.shop.Pay - payment refused"), text);
			// For the syslog event both the application and the logger prefix come from the app
			// name dhcp.
			assertTrue(text.contains("dhcp dhcp.USER - lease renewed"), text);
			// Five lines for the five events in the view, so no message spans more than one line.
			assertEquals(5, text.lines().count(), text);
		} finally {
			session.disconnect(null);
			// Runs after disconnect so that the session shuts down with the node it started with.
			field.set(null, null);
		}
	}

	private static void send(DatagramSocket udp, int port, String text) throws Exception {
		// Sends one packet to the loopback address and pauses 100 ms before the next one.
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		udp.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		Thread.sleep(100);
	}
}
