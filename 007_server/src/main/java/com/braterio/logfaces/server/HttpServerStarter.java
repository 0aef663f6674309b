/*
 * Builds and runs the embedded Jetty server on its own thread, sharing the server, web app, logger
 * and started flag with the owning HttpServerManager. It reads port, bind address and SSL mode
 * from ServerConfig and creates exactly one connector, plain HTTP or SSL. It deploys the web app
 * from the war path and adds a static servlet over a freshly emptied temp directory. Once Jetty
 * starts it sets owner.started, which ends the manager's polling loop, then blocks in join until
 * the server stops. On any failure it logs and records the error, and started stays false.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.util.RecentErrors;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HostHeaderCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts and runs HTTP server.
 */
class HttpServerStarter implements Runnable
{
	final HttpServerManager owner;

	HttpServerStarter(HttpServerManager owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		ServerConfig trader = ServerConfig.getInstance();
		int port = trader.getRemotingPort();
		String host = trader.getExternalBinding();
		boolean sslMode = trader.isExternalSsl();

		// The literal "any-address" becomes a null host, so the connector binds all interfaces and
		// the log line below prints localhost.
		if ("any-address".equals(host))
			host = null;
		
		try
		{
			// Replaces the Server from the manager's field initializer, so the manager's stop()
			// acts on this instance.
			owner.server = new Server();

			HttpConfiguration config = new HttpConfiguration();
			config.setSecureScheme("https");
			if (sslMode)
				config.setSecurePort(port);
			config.setOutputBufferSize(32768);
			
			config.addCustomizer(new ForwardedRequestCustomizer());
			String hostHeader = System.getProperty("com.braterio.logfaces.http.host", "localhost");
			// Fills in a Host header, defaulting to localhost and the listening port, for requests
			// that arrive without one.
			config.addCustomizer(new HostHeaderCustomizer(hostHeader, port));

			ServerConnector connector = null;
			
			if (!sslMode)
			// HTTP connector only ----------------------------------------------------------------------------------------------------------------
			{
				connector = new ServerConnector(owner.server, new HttpConnectionFactory(config));
   			connector.setPort(port);
   			connector.setHost(host);
   			connector.setIdleTimeout(30000);
   			connector.setName("unsecured");
			}
			else
			// SSL connector only -----------------------------------------------------------------------------------------------------------------
			{
				SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
				// System properties override the PathConfig key store values; the same keyPass
				// property supplies both the store and the key manager password.
				sslContextFactory.setKeyStorePath(System.getProperty("com.braterio.logfaces.security.keyStore", PathConfig.getKeyStorePath()));
				sslContextFactory.setKeyStorePassword(System.getProperty("com.braterio.logfaces.security.keyPass", PathConfig.getKeyPassword()));
				sslContextFactory.setKeyManagerPassword(System.getProperty("com.braterio.logfaces.security.keyPass", PathConfig.getKeyPassword()));

				// Copying config carries over its customizers, secure scheme and secure port, then
				// adds the SSL customizer; the SNI host check stays off unless the property is
				// "true".
				HttpConfiguration sslConfig = new HttpConfiguration(config);
				SecureRequestCustomizer customizer= new SecureRequestCustomizer();
				customizer.setSniHostCheck(Boolean.valueOf(Boolean.parseBoolean(System.getProperty("com.braterio.logfaces.security.sni", "false"))));
				sslConfig.addCustomizer(customizer);
				
				connector = new ServerConnector(owner.server,
           		new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
           		new HttpConnectionFactory(sslConfig));
				connector.setHost(host);
				connector.setPort(port);
				// The secure idle timeout is 500000 ms, against 30000 ms for the plain connector.
				connector.setIdleTimeout(500000);
				connector.setName("secured");
			}

			owner.server.setConnectors(new Connector[] { connector });
			
			owner.webApp = new WebAppContext();
			owner.webApp.setClassLoader(getClass().getClassLoader());
			owner.webApp.setContextPath("/");
			owner.webApp.setWar(PathConfig.getWarPath());
			owner.webApp.getInitParams().put("throwUnavailableOnStartupException", "true");
			
			File home = new File(PathConfig.getTempPath());
			// Deletes the directory with all its contents, clearing leftovers, then creates it
			// again empty for the static servlet below.
			FileUtils.deleteQuietly(home);
			home.mkdirs();
			
			ServletHolder defHolder = new ServletHolder("static-home", DefaultServlet.class);
			defHolder.setInitParameter("resourceBase", home.getCanonicalPath());
			defHolder.setInitParameter("dirAllowed", "true");
			defHolder.setInitParameter("pathInfoOnly", "true");
			owner.webApp.addServlet(defHolder, "/temp/*");

			HandlerList handlers = new HandlerList();
			handlers.addHandler(owner.webApp);
			owner.server.setHandler(handlers);
			
			owner.server.start();
			owner.logger.info(String.format("ready to accept connections on %s://%s:%d", sslMode ? "https" : "http", host == null ? "localhost" : host, port));

			// Set only after server.start() returns, so the manager waits for a listening server;
			// join then keeps this thread alive until Jetty stops.
			owner.started = true;
			owner.server.join();
		}
		catch (Exception e)
		{
			owner.logger.error("", e);
			
			// The error is kept in RecentErrors and started stays false, so the manager's start
			// loop ends in its timeout.
			RecentErrors.getInstance().addError(e);
		}
	}
}
