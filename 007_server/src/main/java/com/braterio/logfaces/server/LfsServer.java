package com.braterio.logfaces.server;

import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.updates.LfsInstaller;
import com.braterio.logfaces.server.util.ConfigMigrator;
import com.braterio.logfaces.server.util.Revision;
import com.braterio.logfaces.server.util.ServerInit;

import java.io.File;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

/**
 * This is MAIN class of logFaces application.
 */
public class LfsServer
{
	private Logger log;
	private static LfsServer instance;
	private boolean running = false;
	
	/**
	 * Use getInstance()
	 */
	private LfsServer()
	{
	}
	
	public static synchronized LfsServer getInstance()
	{
		if (instance == null)
			instance = new LfsServer();
		
		return instance;
	}

	/**
	 * Start LFS application.
	 * @param parent may be null or blank, then we use ".." as default
	 */
	@SneakyThrows
	public void start(String parent)
	{
		// A blank parent, or any value that still contains the text LFS_HOME, falls back to "..".
		String sparent = StringUtils.isBlank(parent) ? ".." : parent;
		if (sparent.contains("LFS_HOME"))
			sparent = "..";
		
		// determine where are we, important step.
		if (System.getProperty("lfs.inst") == null)
		{
			// This is set only when absent, so a value set beforehand is kept, such as the
			// canonical path that LfsWrapper stores.
			System.setProperty("lfs.inst", sparent);
		}
		
		/*
		 * Disable the Quartz update check
		 */
		System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
		
		// PathConfig and the log4j config must be ready before the logger is created. Until then
		// log is null.
		PathConfig.initialize(sparent);
		ConfigMigrator.deployLog4jConfig();
		
		log = PathConfig.createLogger(LfsServer.class.getName(), "lfs_server.log");
		
		log.info("logFaces server v{} starting up, home {}", Revision.getRevision(), new File(sparent).getCanonicalPath());
		log.info("Copyright 2009-2025 Moonlit Software Ltd. All Rights Reserved.");
		
		// Removing obsolete files that linger on from previous versions.
		LfsInstaller.removeObsoleteFiles();
		ServerInit.initialize();
		
		ServerConfig.getInstance().start();
		HttpServerManager.getInstance().start();
		
		String appName = System.getProperty("com.braterio.logfaces.container");
		log.info(String.format("server initialized%s, starting engine...", appName == null ? "" : " in " + appName));
		
		// Failure of any earlier step throws out of start before running is set.
		LfsEngine.getInstance().start();
		
		// running becomes true only when every step above has returned. After a failed start,
		// stop() returns at its first check and never touches log.
		setRunning(true);
	}

	/**
	 * Shuts down all the subsystems if the server is running.
	 */
	public void stop()
	{
		if (!isRunning())
			return;
		
		log.info("terminating system");
		// The engine stops first and the database last.
		LfsEngine.getInstance().stop();
		ServerConfig.getInstance().stop();
		HttpServerManager.getInstance().stop();
		DatabaseManager2.getInstance().stop(true);
		setRunning(false);
		log.info("system is down");
	}
	
	/**
	 * Command line entry point.
	 * @param args [0] path to home
	 */
	@SuppressWarnings("unused")
	public static void main(String[] args)
	{
		LfsServer me = LfsServer.getInstance();

		try
		{
			// With no arguments this throws ArrayIndexOutOfBoundsException, which is caught here
			// and ends with exit code 1.
			me.start(args[0]);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			me.stop();
			System.exit(1);
		}
	}
	
	@SuppressWarnings("unused")
	public static void stop(String[] args)
	{
		LfsServer me = LfsServer.getInstance();
		
		me.stop();
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}
}
