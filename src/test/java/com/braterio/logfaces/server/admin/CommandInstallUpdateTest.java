/*
 * Points the update URL at a local port nothing listens on and runs CommandInstallUpdate
 * synchronously. It checks that the command ends FAILED with "Connection refused" in its progress
 * text, within five seconds. The update URL property is cleared afterwards and lfs.inst is
 * restored when it had a value.
 */
package com.braterio.logfaces.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The status page's install command when the update site can not be reached: the page shows why,
 * and no installer is launched.
 */
class CommandInstallUpdateTest {

	@Test
	void unreachableSiteFailsWithItsReason(@TempDir Path inst) throws Exception {
		int port;
		// The port is free and the socket is closed, so the update request is refused rather than
		// answered.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String old = System.getProperty("lfs.inst");
		System.setProperty("lfs.inst", Files.createDirectories(inst).toString());
		System.setProperty("com.braterio.logfaces.url.updates", "http://127.0.0.1:" + port + "/lfs-updates.xml");
		try {
			CommandInstallUpdate command = new CommandInstallUpdate("statusTab");
			long t0 = System.currentTimeMillis();
			command.process();
			assertEquals(Command.STATUS.FAILED, command.getStatus());
			assertTrue(command.getProgressInfo().contains("Connection refused"), command.getProgressInfo());
			// The five-second bound shows the failure comes from the refused connection, not from
			// waiting out a timeout.
			assertTrue(System.currentTimeMillis() - t0 < 5000);
		} finally {
			System.clearProperty("com.braterio.logfaces.url.updates");
			if (old != null) {
				System.setProperty("lfs.inst", old);
			}
		}
	}
}
