/*
 * Checks that ConnectionDetails reads its defaults from an empty in-memory preference node, and
 * that values saved to the node are read back by a second instance over that same node.
 */
package com.braterio.logfaces.client.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.jupiter.api.Test;

class ConnectionDetailsTest {

	@Test
	void savedConnectionIsReadBackFromThePreferenceStore() {
		IEclipsePreferences prefs = new EclipsePreferences();

		ConnectionDetails details = new ConnectionDetails(prefs);
		// The defaults of an empty node: host localhost, port 8050 and server mode off.
		assertEquals("localhost", details.getLfsHost());
		assertEquals(8050, details.getLfsPort());
		assertFalse(details.isServerMode());

		details.setLfsHost("127.0.0.1");
		details.setLfsPort(18750);
		details.setSsl(true);
		details.setAutoLogin(true);
		details.setCurrentWorkspace("second");
		details.setUdpEnabled(true);
		details.setUdpPort(18751);
		// Without this call the second instance below would see only the defaults.
		details.save();

		// A new instance reads only what save wrote to the node, so a field that save leaves out
		// fails here.
		ConnectionDetails again = new ConnectionDetails(prefs);
		assertEquals("127.0.0.1", again.getLfsHost());
		assertEquals(18750, again.getLfsPort());
		assertTrue(again.isSsl());
		assertTrue(again.isAutoLogin());
		assertEquals("second", again.getCurrentWorkspace());
		assertTrue(again.isUdpEnabled());
		assertEquals(18751, again.getUdpPort());
		// hosts used before stay on offer
		assertTrue(again.getHostNames().contains("localhost"));
		// The old default host is kept beside the new one.
		assertTrue(again.getHostNames().contains("127.0.0.1"));
	}
}
