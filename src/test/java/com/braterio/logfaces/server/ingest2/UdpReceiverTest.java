/*
 * Sends GELF datagrams over loopback UDP to a receiver configured for port 18121, then checks the
 * events that reach the router. One message is sent whole, one gzip-compressed and one split into
 * two chunks that are sent in reverse order, along with one datagram that is not JSON. Exactly
 * three events must arrive, each carrying the fields that check expects. The receiver is
 * configured before anything is sent, and it is stopped before the Inflow collector is closed.
 */
package com.braterio.logfaces.server.ingest2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GELF datagrams, whole, gzipped and in chunks, reach the router with their fields. */
class UdpReceiverTest {

	/**
	 * %1$s is the message, and it is reused in the _user field so that check can compare that
	 * property with the message plus "-user". %2$d is the GELF level, and the assertions expect 3
	 * to become ERROR, 4 WARN and 6 INFO.
	 */
	static final String GELF = "{\"version\":\"1.1\",\"host\":\"gelf-host\",\"short_message\":\"%1$s\",\"timestamp\":1700000000.5,"
			+ "\"level\":%2$d,\"_application\":\"shop\",\"_LoggerName\":\"com.acme.Gelf\",\"_Thread\":\"t-9\",\"_user\":\"%1$s-user\"}";

	@Test
	void plainGzippedAndChunkedGelf(@TempDir Path home) throws Exception {
		Inflow inflow = new Inflow(home);
		UdpReceiver receiver = new UdpReceiver();
		// The port given here must match the one send targets.
		receiver.configure(Inflow.receiver("log4j", "udp", 18121, "gelf"));
		try (DatagramSocket socket = new DatagramSocket()) {
			send(socket, String.format(GELF, "plain", 3).getBytes(StandardCharsets.UTF_8));
			send(socket, gzip(String.format(GELF, "zipped", 4)));
			// a datagram that is no JSON is dropped
			send(socket, "not a gelf message".getBytes(StandardCharsets.UTF_8));
			// the chunks of one message, the second first
			byte[] whole = String.format(GELF, "chunked", 6).getBytes(StandardCharsets.UTF_8);
			// For example, a 201-byte message gives a first chunk of 100 bytes and a second of
			// 101.
			int half = whole.length / 2;
			send(socket, chunk(77L, 1, 2, Arrays.copyOfRange(whole, half, whole.length)));
			send(socket, chunk(77L, 0, 2, Arrays.copyOfRange(whole, 0, half)));

			// The events are looked up by message text rather than by position in the list.
			List<LoggingEventVO> events = inflow.await(3);
			assertEquals(LfsLevel.ERROR.intLevel(), check(Inflow.find(events, "plain")).getLoggerLevel());
			assertEquals(LfsLevel.WARN.intLevel(), check(Inflow.find(events, "zipped")).getLoggerLevel());
			assertEquals(LfsLevel.INFO.intLevel(), check(Inflow.find(events, "chunked")).getLoggerLevel());
			// The pause gives an event wrongly made from the dropped datagram time to arrive
			// before the count is checked.
			Thread.sleep(300);
			assertEquals(3, events.size());
		} finally {
			receiver.stop(false);
			inflow.close();
		}
	}

	private static LoggingEventVO check(LoggingEventVO e) {
		// The GELF timestamp 1700000000.5 seconds becomes 1700000000500 milliseconds.
		assertEquals(1700000000500L, e.getLoggerTimeStamp());
		assertEquals("gelf-host", e.getHostName());
		// _application maps to the domain name, _LoggerName and _Thread map to their own fields,
		// and _user becomes the property "user" without its underscore.
		assertEquals("shop", e.getDomainName());
		assertEquals("com.acme.Gelf", e.getLoggerName());
		assertEquals("t-9", e.getThreadName());
		assertEquals(e.getMessage() + "-user", e.getProperty("user"));
		return e;
	}

	private static void send(DatagramSocket socket, byte[] data) throws Exception {
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 18121));
		Thread.sleep(50);
	}

	private static byte[] chunk(long id, int sequence, int count, byte[] payload) {
		// The 12-byte GELF chunk header is made of two magic bytes, an 8-byte message id, a 1-byte
		// sequence number and a 1-byte chunk count, followed by the payload.
		return ByteBuffer.allocate(12 + payload.length).put((byte) 0x1e).put((byte) 0x0f).putLong(id)
				.put((byte) sequence).put((byte) count).put(payload).array();
	}

	private static byte[] gzip(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so toByteArray runs only after this block.
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}
}
