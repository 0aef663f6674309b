/*
 * Runs on its own thread to set up and start the embedded Jetty server held by a JettyHttpServer.
 * It adds an NIO connector on the configured remoting port, serves static files from the temp
 * directory under /temp, and serves the admin web application at / with a HashUserRealm read from
 * realm.properties in the conf directory. After start() it blocks in join() until Jetty stops, so
 * the thread lives as long as the server. Any exception is logged and added to the engine's
 * last-error list instead of being thrown.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.config.LfsEnvironment;
import com.braterio.logfaces.server.config.ServerConfig;

import java.io.File;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.handler.ResourceHandler;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.security.HashUserRealm;
import org.mortbay.jetty.security.SecurityHandler;
import org.mortbay.jetty.webapp.WebAppContext;

/**
 *  Http daemon starter thread.
 */
class HttpStarter implements Runnable
{

	final JettyHttpServer server;


	HttpStarter(JettyHttpServer server)
	{
		super();
		this.server = server;
	}


	public void run()
	{
		try
		{
			// Set up listening port.
			int port = ServerConfig.getInstance().getRemotingPort();
			Connector connector = new SelectChannelConnector();
			connector.setPort(port);
			server.jetty.addConnector(connector);
			
			// Set up contexts.
			ContextHandler resourceContext = new ContextHandler();
			resourceContext.setContextPath("/temp");
			resourceContext.setResourceBase(LfsEnvironment.getTempDir());
			resourceContext.addHandler(new ResourceHandler());
			server.jetty.addHandler(resourceContext);
			server.log.trace("static content: " + resourceContext.getResourceBase());

			// set up security
			SecurityHandler securityHandler = new SecurityHandler();
			securityHandler.setUserRealm(new HashUserRealm("LFS", LfsEnvironment.getConfDir() + File.separator + "realm.properties"));
			securityHandler.setConstraintMappings(server.createConstraints());		

			// set up Admin webapp
			WebAppContext adminContext = new WebAppContext();
			// The admin web application loads classes through the same class loader as this server
			// class.
			adminContext.setClassLoader(getClass().getClassLoader());
			adminContext.setContextPath("/");
			adminContext.addHandler(securityHandler);
			adminContext.setWar(LfsEnvironment.getHomeDir() + File.separator + "admin");
			server.jetty.addHandler(adminContext);
			
			server.jetty.start();
			server.log.info("listening on " + port);
			server.jetty.join();
		} 
		catch (Exception e)
		{
			server.log.error("", e);
			EngineService.getInstance().addLastError(e);
		}
	}

}
