/*
 * Entry point that brings the server up and down in order. start() loads the environment from the
 * home directory passed as the first argument, opens the log, loads the configuration, starts HTTP
 * and waits for it, then starts the engine and sets the running flag. stop() reverses this:
 * engine, configuration save, HTTP server, database, flag.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.config.LfsEnvironment;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.cursor.LogDatabase;
import com.braterio.logfaces.server.util.Revision;

import org.apache.log4j.Logger;

/**
 *  Logfaces Server
 */
public class LfsServer
{

	private Logger log;
	
	private boolean running;
	
	private static LfsServer instance;

	
	private LfsServer()
	{
	}

	
	public static LfsServer getInstance()
	{
		if (instance == null)
			instance = new LfsServer();
		return instance;
	}
	
	
	public void start(final String optionHome)
	{
		LfsEnvironment.loadEnvironment(optionHome);
		log = LfsEnvironment.createLogger(LfsServer.class.getName(), "lfs_server.log");

		ServerConfig.getInstance().load();
		try
		{
			JettyHttpServer httpd = JettyHttpServer.getInstance();
			JettyHttpServer.getInstance().start();
			// 50 polls of 200 ms give about 10 seconds. On timeout the failure is logged as fatal
			// and start returns with the flag still false, so a later stop() does nothing.
			int limit = 50;
			while (!httpd.isRunning())
			{
				Thread.sleep(200);
				limit--;
				if (limit == 0)
					throw new Exception("failed to start http server");
			}
		} 
		catch (Exception e)
		{
			log.fatal("", e);
			return;
		}
				
		log.info("server is up, revision: " + Revision.getRevision() + ", (JRE " + System.getProperty("java.version") + ")");

		EngineService.getInstance().start();
		
		setRunning(true);
	}

	
	public void stop()
	{
		if (!isRunning())
			return;
		log.info("terminating system");
		EngineService.getInstance().stop();
		ServerConfig.getInstance().save();
		JettyHttpServer.getInstance().stop();
		LogDatabase.getInstance().shutdown(true);
		setRunning(false);
		log.info("system is down");
	}

	
	public static void main(String args[])
	{
		LfsServer server = LfsServer.getInstance();
		try
		{
			server.start(args[0]);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	
	public synchronized boolean isRunning()
	{
		return this.running;
	}


	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}
	
}
