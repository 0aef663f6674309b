package com.braterio.logfaces.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.UnlicensedServer;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.remoting.SessionFront;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S19: the REST API under /api with a JWT from /api/login, on the server started without a licence
 * and the engine's parts started directly next to it (the API hands its calls to them).
 */
class ApiTest {

	@TempDir
	static Path home;
	static HttpClient http = HttpClient.newHttpClient();
	static int httpPort;
	static int tcpPort;

	@BeforeAll
	static void start() throws Exception {
		httpPort = UnlicensedServer.start(home);
		tcpPort = SessionFront.freePort();
		SessionFront.startParts(tcpPort);
	}

	@AfterAll
	static void stop() {
		SessionFront.stopEngine();
		UnlicensedServer.stop();
	}

	@Test
	void tokenOpensListensToAndRemovesAPerspective() throws Exception {
		assertEquals(500, login("wrong").statusCode(), "a wrong password gets no token");
		String token = new JSONObject(login("secret").body()).getString("token");

		String criteria = "{\"criteria\":[[{\"attr\":\"loggerLevel\",\"oper\":\"higher or equals\",\"expr\":\"40000\"}]]}";
		HttpResponse<String> created = send(token, HttpRequest.newBuilder(uri("/api/perspectives"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(criteria)));
		assertEquals(200, created.statusCode());
		String pid = new JSONObject(created.body()).getString("pid");

		SessionFront.send(tcpPort, "rest", 6);
		List<String> messages = new ArrayList<>();
		long end = System.currentTimeMillis() + 15000;
		while (messages.size() < 2 && System.currentTimeMillis() < end) {
			JSONObject heard = new JSONObject(send(token, HttpRequest.newBuilder(uri("/api/perspectives/" + pid + "/listen?timeout=1"))).body());
			assertTrue(heard.getBoolean("more"));
			JSONArray events = heard.getJSONArray("events");
			for (int i = 0; i < events.length(); i++)
				messages.add(events.getJSONObject(i).getString("m"));
		}
		assertEquals(List.of("rest message 2", "rest message 5"), messages, "only the ERROR events");

		assertEquals(200, send(token, HttpRequest.newBuilder(uri("/api/perspectives/" + pid + "/remove"))
				.POST(HttpRequest.BodyPublishers.noBody())).statusCode());
		assertFalse(new JSONObject(send(token, HttpRequest.newBuilder(uri("/api/perspectives/" + pid + "/listen?timeout=1"))).body())
				.getBoolean("more"), "a removed perspective has no more events");

		String forged = token.substring(0, token.length() - 2) + "xx";
		assertEquals(403, send(forged, HttpRequest.newBuilder(uri("/api/perspectives/" + pid + "/listen?timeout=1"))).statusCode());
	}

	@Test
	void loggedOutTokenIsRefusedAndOtherTokensAreNot() throws Exception {
		String token = new JSONObject(login("secret").body()).getString("token");
		Thread.sleep(1100);
		String other = new JSONObject(login("secret").body()).getString("token");
		assertEquals(200, send(token, HttpRequest.newBuilder(uri("/api/logout")).POST(HttpRequest.BodyPublishers.noBody())).statusCode());
		assertEquals(403, send(token, HttpRequest.newBuilder(uri("/api/perspectives/none/listen?timeout=1"))).statusCode(),
				"the token that logged out is refused");
		assertEquals(200, send(other, HttpRequest.newBuilder(uri("/api/perspectives/none/listen?timeout=1"))).statusCode(),
				"another client's token is still accepted");
		String again = new JSONObject(login("secret").body()).getString("token");
		assertEquals(200, send(again, HttpRequest.newBuilder(uri("/api/perspectives/none/listen?timeout=1"))).statusCode(),
				"a token from a new login right after the logout is accepted");
	}

	@Test
	void anotherUserNeitherHearsNorRemovesAPerspective() throws Exception {
		// with authorization each signed-in user has an access of his own
		ConfigManager.getInstance().setAuthorization(true);
		try {
			String token = new JSONObject(login("secret").body()).getString("token");
			String admin = new JSONObject(login("admin", "admin").body()).getString("token");
			String pid = new JSONObject(send(token, HttpRequest.newBuilder(uri("/api/perspectives")).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString("{\"criteria\":[]}"))).body()).getString("pid");
			assertFalse(new JSONObject(send(admin, HttpRequest.newBuilder(uri("/api/perspectives/" + pid + "/listen?timeout=1"))).body())
					.getBoolean("more"), "another user does not hear it");
			send(admin, HttpRequest.newBuilder(uri("/api/perspectives/" + pid + "/remove")).POST(HttpRequest.BodyPublishers.noBody()));
			assertTrue(new JSONObject(send(token, HttpRequest.newBuilder(uri("/api/perspectives/" + pid + "/listen?timeout=1"))).body())
					.getBoolean("more"), "nor removes it");
		} finally {
			ConfigManager.getInstance().setAuthorization(false);
		}
	}

	private static HttpResponse<String> login(String password) throws Exception {
		return login("client", password);
	}

	private static HttpResponse<String> login(String user, String password) throws Exception {
		return http.send(HttpRequest.newBuilder(uri("/api/login")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("user=" + user + "&password=" + password)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> send(String token, HttpRequest.Builder request) throws Exception {
		return http.send(request.header("Authorization", token).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static URI uri(String path) {
		return URI.create("http://localhost:" + httpPort + path);
	}
}
