package com.braterio.logfaces.server;

import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.EngineState;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.util.EventBus;

import de.schlichtherle.license.LicenseContent;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

/**
 * A server for the tests of the remote interfaces (Hessian /remote, REST /api, client API). It is
 * started as LfsServer starts it, on a home of its own with free ports and simple authentication
 * (realm user "client", password "secret"); there is no licence, so the engine stays down. Then,
 * behind the licence check, the engine's parts are started directly as EngineStarter starts them
 * once a licence allows, with the licence's features and terms held in memory (no client limit
 * stated); no licence is read or made.
 */
public class EngineBehindLicence {

	public static int httpPort;
	public static int tcpPort;

	public static void start(Path home) throws Exception {
		Path classes = Paths.get(EngineBehindLicence.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		System.setProperty("lfs.inst", classes.getParent().resolve("lfs").toString());
		EnvironmentPaths.init(home.toString());
		httpPort = freePort();
		tcpPort = freePort();
		edit(home.resolve("conf/lfs.xml"), "host=\"any-address\" port=\"8050\"",
				String.format("host=\"localhost\" port=\"%d\"", httpPort));
		edit(home.resolve("conf/lfs.xml"), "authentication=\"none\"", "authentication=\"simple\"");
		edit(home.resolve("conf/hub.properties"), "55200", Integer.toString(tcpPort));
		Files.writeString(home.resolve("conf/realm.properties"),
				Files.readString(home.resolve("conf/realm.properties")) + "\nclient: secret, client\n");

		LfsServer.getInstance().start(home.toString());

		LicenseManager licence = LicenseManager.getInstance();
		((Set) field(LicenseManager.class, "features").get(licence)).addAll(EnumSet.allOf(Feature.class));
		LicenseContent terms = new LicenseContent();
		terms.setExtra(new Properties());
		field(LicenseManager.class, "license").set(licence, terms);
		EngineManager engine = EngineManager.getInstance();
		field(EngineManager.class, "licensed").setBoolean(engine, true);
		EventBus.getInstance().register(engine);
		engine.state = EngineState.starting;
		new EngineStarter(engine).run();
	}

	public static void stop() {
		LfsServer.getInstance().stop();
	}

	/**
	 * Sends n log4j XML events to the server's TCP receiver: application "shop", host "web1",
	 * logger "com.acme.(tag)", message "(tag) message (i)", levels INFO, WARN, ERROR in turn.
	 */
	public static void send(String tag, int n) throws Exception {
		String[] levels = {"INFO", "WARN", "ERROR"};
		try (Socket s = new Socket("localhost", tcpPort)) {
			OutputStream out = s.getOutputStream();
			for (int i = 0; i < n; i++) {
				String event = String.format("<log4j:event logger=\"com.acme.%s\" timestamp=\"%d\" level=\"%s\" thread=\"main\">"
						+ "<log4j:message><![CDATA[%s message %d]]></log4j:message><log4j:properties>"
						+ "<log4j:data name=\"application\" value=\"shop\"/><log4j:data name=\"hostname\" value=\"web1\"/>"
						+ "</log4j:properties></log4j:event>%n", tag, System.currentTimeMillis(), levels[i % 3], tag, i);
				out.write(event.getBytes(StandardCharsets.UTF_8));
			}
			out.flush();
		}
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void edit(Path file, String from, String to) throws Exception {
		String text = Files.readString(file);
		if (!text.contains(from))
			throw new IllegalStateException(file + " has no " + from);
		Files.writeString(file, text.replace(from, to));
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
