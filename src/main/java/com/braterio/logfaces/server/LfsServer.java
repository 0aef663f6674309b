package com.braterio.logfaces.server;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.updates.LfsInstaller;
import com.braterio.logfaces.server.util.KeyStoreUtils;
import com.braterio.logfaces.server.util.LegacyConfigUpdater;
import com.braterio.logfaces.server.util.Revision;

import java.io.File;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

/**
 * The main server class, delegating functionality to specialized managers.<br>
 * 
 * Involves the startup sequence.
 * 
 */
public class LfsServer {

	private Logger logger;
	private static LfsServer instance;
	private boolean running;

	private LfsServer() {
	}

	public static synchronized LfsServer getInstance() {
		if (instance == null) {
			instance = new LfsServer();
		}
		return instance;
	}

	/**
	 * Startup server components, sequence is important
	 * 
	 * @param home
	 *            server installation directory
	 */
	@SneakyThrows
	public void start(String home) {

		// A blank home and a home that still contains the text LFS_HOME are both treated the same
		// way: they fall back to the parent of the working directory.
		if (StringUtils.isBlank(home)) {
			home = "..";
		}

		if (home.contains("LFS_HOME")) {
			home = "..";
		}

		// A value already given for lfs.inst, such as a -D option, wins over the home passed in.
		if (System.getProperty("lfs.inst") == null) {
			System.setProperty("lfs.inst", home);
		}
		System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");

		// Paths must be initialised before the logging config is updated and the logger is
		// created, since both are resolved through EnvironmentPaths.
		EnvironmentPaths.init(home);

		LegacyConfigUpdater.updateLoggingConfig();
		logger = EnvironmentPaths.getLogger(LfsServer.class.getName(), "lfs_server.log");

		logger.info("logFaces server v{} starting up, home {}", Revision.getRevision(), new File(home).getCanonicalPath());
		logger.info("Copyright 2009-2026 Acme Corp. All Rights Reserved.");

		// From here on the order matters. The HTTP server must be up before the engine starts, and
		// EngineManager.restart repeats the same HTTP-then-engine order.
		LfsInstaller.removeObsoleteFiles();

		KeyStoreUtils.refreshSslState();

		ConfigManager.getInstance().start();

		// start http server. returns when jetty has been started
		HttpServerManager.getInstance().start();

		String container = System.getProperty("com.braterio.logfaces.container");
		logger.info(String.format("server initialized%s, starting engine...", container != null ? " in " + container : ""));

		EngineManager.getInstance().start();

		// Running is set only after every step returns. If start throws, stop() is a no-op.
		setRunning(true);

	}

	/**
	 * Stop server main modules, see {@link #start(String)}
	 * 
	 */
	public void stop() {

		if (!isRunning()) {
			return;
		}

		logger.info("terminating system");
		EngineManager.getInstance().stop();

		ConfigManager.getInstance().stop();
		HttpServerManager.getInstance().stop();
		DatabaseManager.getInstance().close(true);
		setRunning(false);

		logger.info("system is down");
	}

	/**
	 * Main entry point to server - and start it
	 * 
	 * @param args
	 *            installation directory name
	 */
	public static void main(String[] args) {
		LfsServer server = LfsServer.getInstance();
		// Started from a console, the server stops when the JVM is told to end (Ctrl+C, kill).
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "lfs-shutdown"));
		try {
			// A missing argument throws ArrayIndexOutOfBoundsException, which this catch turns
			// into exit code 1.
			server.start(args[0]);
		} catch (Exception e) {
			e.printStackTrace();
			server.stop();
			System.exit(1);
		}
	}

	/**
	 * Shutdown server
	 * 
	 * @param args
	 *            not used
	 */
	public static void shutdown(String[] args) {
		getInstance().stop();
	}

	/**
	 * Synchronized because shutdown() may be called from another thread than the one that ran
	 * start().
	 */
	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized void setRunning(boolean running) {
		this.running = running;
	}
}
