package com.braterio.logfaces.server;

import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.remoting.SessionFront;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The server started as LfsServer starts it, on a home of its own with a free port and simple
 * authentication (realm user "client", password "secret"). No licence is there, so the engine
 * stays down; the tests start the engine's parts next to it directly (SessionFront.startParts).
 */
public class UnlicensedServer {

	private static String inst;

	/** @return the HTTP port (admin, /remote, /api) */
	public static int start(Path home) throws Exception {
		inst = System.getProperty("lfs.inst");
		Path classes = Paths.get(UnlicensedServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		System.setProperty("lfs.inst", classes.getParent().resolve("lfs").toString());
		EnvironmentPaths.init(home.toString());
		int port = SessionFront.freePort();
		edit(home.resolve("conf/lfs.xml"), "host=\"any-address\" port=\"8050\"", String.format("host=\"localhost\" port=\"%d\"", port));
		edit(home.resolve("conf/lfs.xml"), "authentication=\"none\"", "authentication=\"simple\"");
		edit(home.resolve("conf/realm.properties"), "admin: admin, admin", "admin: admin, admin\nclient: secret, client");
		LfsServer.getInstance().start(home.toString());
		return port;
	}

	public static void stop() {
		LfsServer.getInstance().stop();
		if (inst == null)
			System.clearProperty("lfs.inst");
		else
			System.setProperty("lfs.inst", inst);
	}

	private static void edit(Path file, String from, String to) throws Exception {
		String text = Files.readString(file);
		if (!text.contains(from))
			throw new IllegalStateException(file + " has no " + from);
		Files.writeString(file, text.replace(from, to));
	}
}
