package com.braterio.logfaces.server.ingest2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.braterio.logfaces.server.HttpServerManager;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Events posted over HTTP, in JSON and in log4j XML, reach the router with their fields. */
class ServletReceiverTest {

	@Test
	void postedJsonAndXml(@TempDir Path home) throws Exception {
		// The earlier value is kept so it can be put back in finally.
		String inst = System.getProperty("lfs.inst");
		// home/inst/admin is created, and its parent, home/inst, becomes lfs.inst.
		System.setProperty("lfs.inst", Files.createDirectories(home.resolve("inst").resolve("admin")).getParent().toString());
		System.setProperty("com.braterio.logfaces.config.ro", "true");
		Inflow inflow = new Inflow(home);
		Path lfsXml = Files.createDirectories(home.resolve("conf")).resolve("lfs.xml");
		Files.writeString(lfsXml, "<lfs><remoting host=\"127.0.0.1\" port=\"18141\" ssl=\"false\"/><database dayCapacity=\"5\"/></lfs>");
		ConfigManager.getInstance().load(lfsXml.toString());
		// Started after the configuration is loaded, so the server binds to the remoting host and
		// port that post() targets.
		HttpServerManager.getInstance().start();
		ServletReceiver json = new ServletReceiver();
		ServletReceiver xml = new ServletReceiver();
		try {
			json.configure(config("rx1", "json"));
			xml.configure(config("rx2", "xml"));
			// The one-letter keys carry the event fields: t is the timestamp, p the level, g the
			// logger, r the thread, m the message, h the host, a the application and i the
			// throwable. p_user becomes the property "user", as checked further down.
			assertEquals(200, post("rx1", "{\"t\":1700000000123,\"p\":\"ERROR\",\"g\":\"com.acme.Web\",\"r\":\"http-1\",\"m\":\"payment failed\","
					+ "\"h\":\"browser-1\",\"a\":\"webshop\",\"i\":\"java.lang.IllegalStateException: declined\",\"w\":true,\"p_user\":\"carol\"}"));
			// a body that is no event is dropped
			assertEquals(200, post("rx1", "{\"no\": \"timestamp\", \"t\": \"yesterday\"}"));
			// The hostname and application data entries become the host and domain; user becomes
			// an ordinary property.
			assertEquals(200, post("rx2", "<log4j:event logger=\"com.acme.Web\" timestamp=\"1700000000123\" level=\"WARN\" thread=\"http-2\">"
					+ "<log4j:message><![CDATA[cart abandoned]]></log4j:message><log4j:properties><log4j:data name=\"hostname\" value=\"browser-2\"/>"
					+ "<log4j:data name=\"application\" value=\"webshop\"/><log4j:data name=\"user\" value=\"dave\"/></log4j:properties></log4j:event>"));
			// a receiver switched off answers no more
			json.configure(withEnabled(config("rx1", "json"), false));
			// rx1 is now disabled, so anything but 200 is expected, and "too late" must not appear
			// among the events.
			assertNotEquals(200, post("rx1", "{\"t\":1700000000123,\"m\":\"too late\"}"));

			// Two events are expected. The body with no usable timestamp and the post to the
			// disabled receiver give none.
			List<LoggingEventVO> events = inflow.await(2);
			LoggingEventVO e = Inflow.find(events, "payment failed");
			assertEquals(1700000000123L, e.getLoggerTimeStamp());
			assertEquals(LfsLevel.ERROR.intLevel(), e.getLoggerLevel());
			assertEquals("com.acme.Web", e.getLoggerName());
			assertEquals("http-1", e.getThreadName());
			assertEquals("browser-1", e.getHostName());
			assertEquals("webshop", e.getDomainName());
			assertEquals("carol", e.getProperty("user"));
			// The receiver adds the sender's address as the property "remote".
			assertEquals("127.0.0.1", e.getProperty("remote"));
			assertEquals("java.lang.IllegalStateException: declined", e.getThrowableInfo());
			e = Inflow.find(events, "cart abandoned");
			assertEquals("browser-2", e.getHostName());
			assertEquals("dave", e.getProperty("user"));
			// Gives any late third event time to arrive before the count is checked.
			Thread.sleep(300);
			assertEquals(2, events.size());
		} finally {
			xml.stop(false);
			json.stop(false);
			HttpServerManager.getInstance().stop();
			inflow.close();
			System.clearProperty("com.braterio.logfaces.config.ro");
			if (inst != null) {
				System.setProperty("lfs.inst", inst);
			}
		}
	}

	/**
	 * The path becomes the last segment of the URL that post() calls.
	 */
	private static XmlProperties config(String path, String format) {
		XmlProperties p = new XmlProperties();
		p.setProperty("type", "servlet");
		p.setProperty("enabled", true);
		p.setProperty("description", "test " + path);
		p.setProperty("path", path);
		p.setProperty("format", format);
		return p;
	}

	private static XmlProperties withEnabled(XmlProperties p, boolean enabled) {
		p.setProperty("enabled", enabled);
		return p;
	}

	/**
	 * Posts the body as UTF-8 and returns the status. getResponseCode returns error statuses
	 * rather than throwing, so the disabled case can be asserted.
	 */
	private static int post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18141/receivers/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c.getResponseCode();
	}
}
