/*
 * Starts two syslog receivers behind an Inflow collector: UDP on 18131, and TCP on 18132 with a
 * pattern over the message. It sends a plain message and one with structured data over UDP, and a
 * plain line over TCP. It then checks how host, application, facility, severity, process id,
 * timestamp and structured data land in the events.
 */
package com.braterio.logfaces.server.ingest2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Syslog messages over UDP and TCP, plain and with structured data, reach the router. */
class SyslogReceiverTest {

	@Test
	void udpAndTcpSyslog(@TempDir Path home) throws Exception {
		Inflow inflow = new Inflow(home);
		SyslogReceiver2 udp = new SyslogReceiver2();
		SyslogReceiver2 tcp = new SyslogReceiver2();
		XmlProperties tcpConfig = Inflow.receiver("syslog", "tcp", 18132, null);
		// a pattern over the message takes the thread from it
		tcpConfig.setProperty("pattern", "^\\S+: \\[(?<threadName>[^\\]]+)\\] (?<message>.*)$");
		udp.configure(Inflow.receiver("syslog", "udp", 18131, null));
		tcp.configure(tcpConfig);
		try {
			assertTrue(udp.isRunning() && tcp.isRunning());
			// PRI 11 is facility 1 × 8 + severity 3. That gives the logger syslog.USER and level
			// ERROR. The tag stays in the message as "billing: card declined".
			byte[] plain = "<11>Nov 14 22:13:20 pos-7 billing: card declined".getBytes(StandardCharsets.US_ASCII);
			// PRI 165 is facility 20 × 8 + severity 5, which gives the logger shop.LOCAL4 and
			// level INFO. The app name shop becomes the domain and 4711 the thread. Each
			// structured-data parameter becomes the property element.name, while the empty size
			// gives none.
			byte[] structured = ("<165>1 2023-11-14T22:13:20.123Z pos-7 shop 4711 ID47 [order@32473 user=\"bob\" size=\"\"] order shipped")
					.getBytes(StandardCharsets.US_ASCII);
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.send(new DatagramPacket(plain, plain.length, InetAddress.getLoopbackAddress(), 18131));
				socket.send(new DatagramPacket(structured, structured.length, InetAddress.getLoopbackAddress(), 18131));
			}
			try (Socket socket = new Socket("127.0.0.1", 18132); OutputStream out = socket.getOutputStream()) {
				out.write("<14>Nov 14 22:13:21 pos-8 app: [worker-3] over tcp\n".getBytes(StandardCharsets.US_ASCII));
			}

			// Three events are expected, two over UDP and one over TCP.
			List<LoggingEventVO> events = inflow.await(3);
			LoggingEventVO e = Inflow.find(events, "billing: card declined");
			assertEquals("pos-7", e.getHostName());
			assertEquals("appliances", e.getDomainName());
			assertEquals("syslog.USER", e.getLoggerName());
			assertEquals(LfsLevel.ERROR.intLevel(), e.getLoggerLevel());

			e = Inflow.find(events, "order shipped");
			assertEquals("shop", e.getDomainName());
			assertEquals("shop.LOCAL4", e.getLoggerName());
			assertEquals("4711", e.getThreadName());
			assertEquals(LfsLevel.INFO.intLevel(), e.getLoggerLevel());
			assertEquals(1700000000123L, e.getLoggerTimeStamp());
			assertEquals("bob", e.getProperty("order@32473.user"));
			assertEquals(null, e.getProperty("order@32473.size"));

			e = Inflow.find(events, "over tcp");
			assertEquals("worker-3", e.getThreadName());
			assertEquals("pos-8", e.getHostName());
		} finally {
			// Both receivers are stopped in finally so their ports are freed even when an
			// assertion fails.
			udp.stop(false);
			tcp.stop(false);
			inflow.close();
		}
	}
}
