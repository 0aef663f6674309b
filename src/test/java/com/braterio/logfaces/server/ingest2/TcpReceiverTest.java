/*
 * Checks TcpReceiver with real log4j2 SocketAppenders as clients. The appenders use a pattern
 * layout that writes log4j XML and a JSON template that writes the one-letter attribute codes. One
 * Inflow collector is shared by the whole class, so each test records the count it starts from and
 * waits for that count plus its own events. Each test starts its receivers on its own port through
 * Inflow.receiver and stops them in finally. The tests cover plain XML and JSON, a malformed
 * fragment, a character split across two socket writes, and TLS with a key store made on the fly.
 */
package com.braterio.logfaces.server.ingest2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.SocketAppender;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.net.Protocol;
import org.apache.logging.log4j.core.net.ssl.SslConfiguration;
import org.apache.logging.log4j.core.net.ssl.TrustStoreConfiguration;
import org.apache.logging.log4j.layout.template.json.JsonTemplateLayout;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.util.SortedArrayStringMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Events a log4j2 SocketAppender sends in log4j XML and in JSON, over plain TCP and TLS. */
class TcpReceiverTest {

	/** log4j XML events as the receivers read them, written by a log4j2 pattern. */
	static final String XML = "<log4j:event logger=\"%enc{%c}{XML}\" timestamp=\"%d{UNIX_MILLIS}\" level=\"%p\" thread=\"%enc{%t}{XML}\">"
			+ "<log4j:message><![CDATA[%m]]></log4j:message><log4j:throwable><![CDATA[%throwable]]></log4j:throwable>"
			+ "<log4j:locationInfo class=\"%C\" method=\"%M\" file=\"%F\" line=\"%L\"/><log4j:properties>"
			+ "<log4j:data name=\"hostname\" value=\"%X{hostname}\"/><log4j:data name=\"application\" value=\"%X{application}\"/>"
			+ "<log4j:data name=\"user\" value=\"%X{user}\"/></log4j:properties></log4j:event>%n";

	/** JSON events with the attribute codes the receivers read, written by a log4j2 template. */
	static final String JSON = "{\"t\":{\"$resolver\":\"timestamp\",\"epoch\":{\"unit\":\"millis\",\"rounded\":true}},"
			+ "\"p\":{\"$resolver\":\"level\",\"field\":\"name\"},\"g\":{\"$resolver\":\"logger\",\"field\":\"name\"},"
			+ "\"r\":{\"$resolver\":\"thread\",\"field\":\"name\"},\"m\":{\"$resolver\":\"message\",\"stringified\":true},"
			+ "\"h\":{\"$resolver\":\"mdc\",\"key\":\"hostname\"},\"a\":{\"$resolver\":\"mdc\",\"key\":\"application\"},"
			+ "\"p_user\":{\"$resolver\":\"mdc\",\"key\":\"user\"},"
			+ "\"i\":{\"$resolver\":\"exception\",\"field\":\"stackTrace\",\"stackTrace\":{\"stringified\":true}}}";

	@TempDir
	static Path home;
	/**
	 * One collector serves all tests, so its list already holds events from earlier tests.
	 */
	static Inflow inflow;

	@BeforeAll
	static void start() {
		inflow = new Inflow(home);
	}

	@AfterAll
	static void stop() {
		inflow.close();
	}

	@Test
	void xmlAndJsonFromLog4j2ReachTheRouterWithTheirFields() throws Exception {
		// Counts are taken relative to this, because tests run in an order that is not fixed.
		int before = inflow.collector.getEvents().size();
		TcpReceiver xml = start(Inflow.receiver("log4j", "tcp", 18111, "xml"));
		TcpReceiver json = start(Inflow.receiver("log4j", "tcp", 18112, "json"));
		try {
			// This event carries a throwable, and the source frame that send() sets fills the XML
			// location fields.
			send(18111, PatternLayout.newBuilder().withPattern(XML).build(), null, "card declined", new IllegalStateException("no funds"));
			send(18112, JsonTemplateLayout.newBuilder().setConfiguration(new DefaultConfiguration()).setEventTemplate(JSON).build(),
					null, "order shipped", null);
			// a fragment that is no event is dropped; the connection goes on
			try (Socket s = new Socket("127.0.0.1", 18111); OutputStream out = s.getOutputStream()) {
				// The fragment has only a logger and no timestamp, level or message. Closing the
				// socket ends that connection.
				out.write("<log4j:event logger=\"x\"></log4j:event>".getBytes(StandardCharsets.UTF_8));
			}
			// A new connection after the bad fragment must still be read.
			send(18111, PatternLayout.newBuilder().withPattern(XML).build(), null, "after the bad one", null);

			List<LoggingEventVO> events = inflow.await(before + 3);
			assertFields(Inflow.find(events, "card declined"), LfsLevel.WARN);
			LoggingEventVO withThrowable = Inflow.find(events, "card declined");
			assertTrue(withThrowable.isThrown());
			assertTrue(withThrowable.getThrowableInfo().contains("java.lang.IllegalStateException: no funds"));
			// File and line come from the StackTraceElement set in send(). The line arrives as the
			// string "42".
			assertEquals("TcpReceiverTest.java", withThrowable.getLocFileName());
			assertEquals("42", withThrowable.getLocLineNumber());
			// The JSON template writes no location, so only the shared fields are checked.
			assertFields(Inflow.find(events, "order shipped"), LfsLevel.WARN);
			Inflow.find(events, "after the bad one");
			// After a pause, exactly three new events proves the fragment produced none.
			Thread.sleep(300);
			assertEquals(before + 3, events.size());
		} finally {
			xml.stop(false);
			json.stop(false);
		}
	}

	@Test
	void aCharacterSplitAcrossTwoReadsKeepsItsText() throws Exception {
		int before = inflow.collector.getEvents().size();
		TcpReceiver xml = start(Inflow.receiver("log4j", "tcp", 18114, "xml"));
		try (Socket s = new Socket("127.0.0.1", 18114); OutputStream out = s.getOutputStream()) {
			String event = "<log4j:event logger=\"com.acme.Billing\" timestamp=\"1700000000123\" level=\"WARN\" thread=\"worker-1\">"
					+ "<log4j:message><![CDATA[caf\u00e9 au lait]]></log4j:message></log4j:event>\n";
			// If the default charset is UTF-8, é takes two bytes. cut is the length of the bytes
			// before é, plus one, so the first write ends after é's first byte and the second
			// starts with its second byte.
			byte[] bytes = event.getBytes(Charset.defaultCharset());
			// the first write ends inside the encoded character, the second brings the rest
			int cut = event.substring(0, event.indexOf('\u00e9')).getBytes(Charset.defaultCharset()).length + 1;
			out.write(bytes, 0, cut);
			out.flush();
			// The pause makes the two halves likely to arrive as separate reads.
			Thread.sleep(300);
			out.write(bytes, cut, bytes.length - cut);
			out.flush();
			Inflow.find(inflow.await(before + 1), "caf\u00e9 au lait");
		} finally {
			xml.stop(false);
		}
	}

	@Test
	void tlsReceiverTakesEventsOverASecureSocket(@TempDir Path dir) throws Exception {
		File store = dir.resolve("keystore.p12").toFile();
		// keytool makes a PKCS12 store holding an RSA key pair for CN=localhost, valid for two
		// days. The same file serves as the server's key store and the client's trust store.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "lfs",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// Exit code 0 means the store was written.
		assertEquals(0, keytool.waitFor());
		// Set before the receiver is configured, so the "ssl" receiver can open the store when it
		// starts.
		System.setProperty("com.braterio.logfaces.security.keyStore", store.getPath());
		System.setProperty("com.braterio.logfaces.security.keyPass", "secret");
		TcpReceiver tls = start(Inflow.receiver("log4j", "ssl", 18113, "xml"));
		try {
			int before = inflow.collector.getEvents().size();
			// The client trusts the same store, so the server's self-signed certificate is
			// accepted.
			SslConfiguration ssl = SslConfiguration.createSSLConfiguration("TLS", null,
					TrustStoreConfiguration.createKeyStoreConfiguration(store.getPath(), "secret".toCharArray(), null, null, "PKCS12", null));
			send(18113, PatternLayout.newBuilder().withPattern(XML).build(), ssl, "over tls", null);
			assertFields(Inflow.find(inflow.await(before + 1), "over tls"), LfsLevel.WARN);
		} finally {
			tls.stop(false);
			System.clearProperty("com.braterio.logfaces.security.keyStore");
			System.clearProperty("com.braterio.logfaces.security.keyPass");
		}
	}

	/**
	 * Fails at once if configure did not leave the receiver running.
	 */
	private static TcpReceiver start(XmlProperties config) throws Exception {
		TcpReceiver receiver = new TcpReceiver();
		receiver.configure(config);
		assertTrue(receiver.isRunning());
		return receiver;
	}

	/**
	 * The expected values are exactly what send() puts into each event and its MDC.
	 */
	private static void assertFields(LoggingEventVO e, LfsLevel level) {
		assertEquals(1700000000123L, e.getLoggerTimeStamp());
		assertEquals(level.intLevel(), e.getLoggerLevel());
		assertEquals("com.acme.Billing", e.getLoggerName());
		assertEquals("pos-7", e.getHostName());
		assertEquals("shop", e.getDomainName());
		assertEquals("worker-1", e.getThreadName());
		assertEquals("bob", e.getProperty("user"));
	}

	/**
	 * Builds a fresh appender for every call. With immediate flush the event is written before
	 * stop() closes the connection. A non-null ssl switches the protocol to SSL.
	 */
	private static void send(int port, Layout<?> layout, SslConfiguration ssl, String message, Throwable thrown) {
		SocketAppender appender = SocketAppender.newBuilder().setName("to-" + port).setHost("127.0.0.1").setPort(port)
				.setProtocol(ssl != null ? Protocol.SSL : Protocol.TCP).setSslConfiguration(ssl).setLayout(layout)
				.setImmediateFlush(true).setConfiguration(new DefaultConfiguration()).build();
		appender.start();
		// These keys are read by %X{...} in the XML pattern and by the mdc resolvers for h, a and
		// p_user in the JSON template.
		SortedArrayStringMap mdc = new SortedArrayStringMap();
		mdc.putValue("hostname", "pos-7");
		mdc.putValue("application", "shop");
		mdc.putValue("user", "bob");
		// setIncludeLocation together with an explicit source lets %C, %M, %F and %L print
		// Billing, charge, TcpReceiverTest.java and 42.
		appender.append(Log4jLogEvent.newBuilder().setLoggerName("com.acme.Billing").setLevel(Level.WARN)
				.setMessage(new SimpleMessage(message)).setThreadName("worker-1").setTimeMillis(1700000000123L)
				.setContextData(mdc).setThrown(thrown).setIncludeLocation(true)
				.setSource(new StackTraceElement("com.acme.Billing", "charge", "TcpReceiverTest.java", 42)).build());
		appender.stop();
	}
}
