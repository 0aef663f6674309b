/*
 * Runs the server in a separate JVM on LfsWrapper, working in the install folder's bin and using a
 * conf copied from src/main/conf with a free port. It waits for the ready line in the server log
 * and checks the login page and the logged home path. It then destroys the process, which on Unix
 * sends SIGTERM. Finally it checks the log for a clean exit and the port for being closed.
 */
package com.braterio.logfaces.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S28: the server run as a service: a JVM started on LfsWrapper from the install folder's bin/, as
 * the service wrapper starts it, and stopped as the system stops a service (SIGTERM).
 */
class LfsWrapperTest {

	@TempDir
	Path home;

	@Test
	void wrapperStartsAndStopsTheServer() throws Exception {
		// the install folder the build makes (<build dir>/lfs); the wrapper runs in its bin/
		Path classes = Paths.get(LfsWrapperTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Created if absent, since the child process needs it as its working directory.
		Path bin = Files.createDirectories(classes.getParent().resolve("lfs/bin"));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Relative path, resolved against the test JVM's working directory, so the test must run
		// from the project root.
		FileUtils.copyDirectory(new File("src/main/conf"), home.resolve("conf").toFile());
		Path lfsXml = home.resolve("conf/lfs.xml");
		Files.writeString(lfsXml, Files.readString(lfsXml).replace("host=\"any-address\" port=\"8050\"",
				String.format("host=\"localhost\" port=\"%d\"", port)));

		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), LfsWrapper.class.getName(), home.toString())
				.directory(bin.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("wrapper.out").toFile()).start();
		Path log = home.resolve("log/lfs_server.log");
		try {
			// Polls every 100 ms up to 600 times, about one minute; it does not fail on timeout,
			// and the login request below would then fail instead.
			for (int i = 0; i < 600 && !(Files.exists(log) && Files.readString(log).contains("ready to accept connections")); i++) {
				Thread.sleep(100);
			}
			HttpResponse<String> login = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/login")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, login.statusCode());
			// Compared with the real path, symbolic links resolved.
			assertTrue(Files.readString(log).contains("home " + home.toRealPath()));
		} finally {
			// In finally, so the child JVM is asked to stop even when an assertion fails; waitFor
			// bounds that stop to 60 seconds.
			p.destroy();
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		}
		String text = Files.readString(log);
		// The log must show exit code 0 and the shutdown line after the termination signal.
		assertTrue(text.contains("exiting, code = 0"), text);
		assertTrue(text.contains("system is down"));
		assertThrows(IOException.class, () -> new Socket("localhost", port).close());
	}
}
