/*
 * Runs a Jetty server on the fixed port 18741, started once for the class and stopped after it,
 * with only the remoting servlet at /remote. The test writes a workspace file naming that host and
 * port, checks the URL the workspace builds from it, and then calls connect on a Hessian proxy to
 * that URL, expecting it to fail.
 */
package com.braterio.logfaces.client.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.remoting.RemotingServlet;
import com.caucho.hessian.client.HessianProxyFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's way to a server: the workspace's address, a Hessian proxy of the remote interface
 * (as LfsConnector makes it) and the server's remoting servlet. Without a licence the server
 * refuses the session, and the client gets its reason.
 */
class ServerConnectionTest {

	private static final int PORT = 18741;
	private static Server server;

	@BeforeAll
	static void startServer() throws Exception {
		// A fixed port, so the test fails if another process holds it.
		server = new Server(PORT);
		ServletContextHandler context = new ServletContextHandler();
		// Only the remoting servlet is registered and no engine is started, unlike the
		// SessionFront tests.
		context.addServlet(RemotingServlet.class, "/remote");
		server.setHandler(context);
		server.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	void unlicensedServerRefusesTheSessionWithItsReason(@TempDir Path dir) throws Exception {
		File file = dir.resolve("ws.xml").toFile();
		// ssl="false" gives the plain http scheme in the URL asserted below.
		Files.writeString(file.toPath(), "<lfs-workspace name=\"local\"><server host=\"localhost\" port=\"" + PORT
				+ "\" ssl=\"false\"/></lfs-workspace>", StandardCharsets.UTF_8);
		Workspace workspace = new Workspace("ws", file.getPath());
		assertEquals("http://localhost:" + PORT + "/remote", workspace.getConnectionUrl());

		LfsRemote remote = (LfsRemote) new HessianProxyFactory().create(LfsRemote.class, workspace.getConnectionUrl());
		// Any Exception is accepted, since the server's refusal may reach the caller wrapped by
		// Hessian; String.valueOf keeps a null message from throwing inside the check.
		Exception refused = assertThrows(Exception.class, remote::connect);
		assertTrue(String.valueOf(refused.getMessage()).contains("requires valid license"), refused.getMessage());
	}
}
