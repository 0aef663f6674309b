/*
 * Starts one unlicensed server on a free port in a temporary home, then checks sign-in and
 * shutdown in a fixed order. start() finds a free port by briefly opening a ServerSocket on port
 * 0. It writes that port into lfs.xml and records base for the get/post helpers. Order 1 checks
 * the login redirects, a refused password and a remembered sign-in replayed on a fresh client.
 * Order 2 checks the unpacked conf files, the idle engine and the recorded licence error. It then
 * stops the server itself, so it must run last.
 */
package com.braterio.logfaces.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.EngineState;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.LastError;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * S1 and S2: the server started as LfsServer.main starts it, on an empty home and a free port,
 * with no licence.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LfsServerTest {

	@TempDir
	static Path home;
	/**
	 * Picked in start() and shared with the helpers through base.
	 */
	static int port;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// the install folder the build makes: <build dir>/lfs holding admin/
		Path classes = Paths.get(LfsServerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		System.setProperty("lfs.inst", classes.getParent().resolve("lfs").toString());

		// unpack the default conf, then move the server to a free port on this machine
		EnvironmentPaths.init(home.toString());
		// Port 0 makes the system choose a free port; the socket is closed before the server binds
		// to it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path lfsXml = home.resolve("conf/lfs.xml");
		// Plain text replace; if the default binding text is absent, nothing changes and the
		// server keeps its default port.
		String xml = Files.readString(lfsXml).replace("host=\"any-address\" port=\"8050\"",
				String.format("host=\"localhost\" port=\"%d\"", port));
		Files.writeString(lfsXml, xml);
		base = "http://localhost:" + port;

		LfsServer.getInstance().start(home.toString());
	}

	@AfterAll
	static void stop() {
		LfsServer.getInstance().stop();
	}

	@Test
	@Order(1)
	void adminSignsInAndReachesHome() throws Exception {
		// Redirects are not followed, so each 302 and its Location can be asserted; the cookie
		// manager carries the session between calls.
		HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NEVER).build();

		HttpResponse<String> r = get(http, "/home");
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/login"));

		// A wrong password sends the browser back to the login page, which then shows "Access is
		// denied"; home still redirects.
		r = post(http, "/loginForm", "username=admin&password=wrong");
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/login"));
		assertTrue(get(http, "/login").body().contains("Access is denied"));
		assertEquals(302, get(http, "/home").statusCode());

		// remember=on asks for the remembered sign-in cookie checked just below.
		r = post(http, "/loginForm", "username=admin&password=admin&remember=on");
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/home"));
		// Keeps only the name=value part of the lfsa cookie, before its first ";", so it can be
		// sent by hand as a Cookie header.
		String remembered = r.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("lfsa="))
				.findFirst().orElseThrow().split(";")[0];
		r = get(http, "/home");
		assertEquals(200, r.statusCode());
		// the folder the tools' files are served from is there from the start
		assertEquals(200, get(http, "/temp/").statusCode());
		for (String tab : new String[] { "connectivityTab", "securityTab", "databaseTab", "contextTab",
				"notificationsTab", "licenseTab", "toolsTab", "statusTab" }) {
			assertTrue(r.body().contains("href=\"" + tab + "\""), tab);
		}

		// a new browser session gets in with the remembered sign-in
		r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/home")).header("Cookie", remembered)
				.GET().build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode());
	}

	@Test
	@Order(2)
	void startsOnEmptyHomeWithEngineDownAndStops() throws Exception {
		// The defaults unpacked into the empty home by EnvironmentPaths.init.
		for (String f : new String[] { "lfs.xml", "environment.properties", "log4j2.xml", "jobs.xml", "hub.properties",
				"hibernate.properties", "realm.properties", "patterns.properties", "hosts.properties", "sequence" }) {
			assertTrue(Files.exists(home.resolve("conf").resolve(f)), f);
		}
		// no licence: the engine stays down, the admin pages run
		assertFalse(EngineManager.getInstance().isLicensed());
		assertEquals(EngineState.idle, EngineManager.getInstance().getState());
		// The licence failure at startup is among the recorded errors.
		assertTrue(((List<LastError>) ErrorReporter.getInstance().getErrors()).stream()
				.anyMatch(e -> e.getErrorType() == ErrorCode.LICENSE_INVALID));

		HttpClient http = HttpClient.newHttpClient();
		assertEquals(200, get(http, "/login").statusCode());

		// @AfterAll calls stop again later, so this test relies on a second stop doing no harm.
		LfsServer.getInstance().stop();
		assertFalse(LfsServer.getInstance().isRunning());
		// A refused connection shows the HTTP port was released.
		assertThrows(IOException.class, () -> new Socket("localhost", port).close());
	}

	private static HttpResponse<String> get(HttpClient http, String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> post(HttpClient http, String path, String form) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
