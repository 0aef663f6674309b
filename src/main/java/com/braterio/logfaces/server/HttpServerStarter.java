package com.braterio.logfaces.server;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.util.ErrorReporter;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HostHeaderCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

class HttpServerStarter implements Runnable {

	final HttpServerManager owner;

	HttpServerStarter(HttpServerManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		ConfigManager config = ConfigManager.getInstance();
		int port = config.getRemotingPort();
		String binding = config.getExternalBinding();
		boolean ssl = config.isExternalSsl();
		// A null host makes the connector listen on all local interfaces.
		if ("any-address".equals(binding)) {
			// set binding to null so bound to unspecified (any-address) address
			binding = null;
		}

		try {
			owner.jettyServer = new Server();

			HttpConfiguration httpConfig = new HttpConfiguration();
			httpConfig.setSecureScheme("https");
			// The secure port is set only in SSL mode, where it equals the single listening port.
			if (ssl) {
				httpConfig.setSecurePort(port);
			}
			httpConfig.setOutputBufferSize(32768);
			// Forwarded and X-Forwarded headers from a proxy rewrite the request's scheme, host
			// and client address.
			httpConfig.addCustomizer(new ForwardedRequestCustomizer());

			String host = System.getProperty("com.braterio.logfaces.http.host", "localhost");
			// Adds a Host header, built from this host (default "localhost") and the port, to
			// requests that arrive without one.
			httpConfig.addCustomizer(new HostHeaderCustomizer(host, port));

			ServerConnector httpConnector = null; // HTTP connector

			// Plain connector with a 30 s idle timeout; the TLS branch uses 500000 ms (500 s).
			if (!ssl) {
				httpConnector = new ServerConnector(owner.jettyServer, new HttpConnectionFactory(httpConfig));
				httpConnector.setPort(port);
				httpConnector.setHost(binding);
				httpConnector.setIdleTimeout(30000);
				httpConnector.setName("unsecured");
			} else {
				SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
				// Keystore path and password can be overridden by system properties; the same
				// password value unlocks both the keystore and the key manager.
				sslContextFactory.setKeyStorePath(System.getProperty("com.braterio.logfaces.security.keyStore", EnvironmentPaths.getKeyStoreFile()));
				sslContextFactory.setKeyStorePassword(System.getProperty("com.braterio.logfaces.security.keyPass", EnvironmentPaths.getObfuscatedSetting()));
				sslContextFactory.setKeyManagerPassword(System.getProperty("com.braterio.logfaces.security.keyPass", EnvironmentPaths.getObfuscatedSetting()));

				// Copies the plain configuration, including its customizers, then adds TLS request
				// handling.
				HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
				SecureRequestCustomizer src = new SecureRequestCustomizer();
				// The SNI host check stays off unless the property is set to "true".
				src.setSniHostCheck(Boolean.valueOf(System.getProperty("com.braterio.logfaces.security.sni", "false")));
				httpsConfig.addCustomizer(src);

				httpConnector = new ServerConnector(owner.jettyServer, new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()), new HttpConnectionFactory(httpsConfig));
				httpConnector.setHost(binding);
				httpConnector.setPort(port);
				httpConnector.setIdleTimeout(500000);
				httpConnector.setName("secured");
			}
			Connector[] connectors = {httpConnector};
			owner.jettyServer.setConnectors(connectors);

			owner.webApp = new WebAppContext();
			owner.webApp.setClassLoader(this.getClass().getClassLoader());

			// serve admin under /
			owner.webApp.setContextPath("/");
			owner.webApp.setWar(EnvironmentPaths.getAdminDir());

			// crash if web app can't start
			owner.webApp.getInitParams().put("throwUnavailableOnStartupException", "true");

			// The temp directory is deleted and recreated on each start, so nothing served from it
			// survives a restart.
			File staticHome = new File(EnvironmentPaths.getTempDir());
			// clean up any temp files from previous run
			FileUtils.deleteQuietly(staticHome);
			staticHome.mkdirs();

			ServletHolder staticServlet = new ServletHolder("static-home", DefaultServlet.class);
			staticServlet.setInitParameter("resourceBase", staticHome.getCanonicalPath());
			staticServlet.setInitParameter("dirAllowed", "true");
			// With pathInfoOnly only the part after /temp is resolved, so /temp/a.txt maps to
			// a.txt in the temp directory; dirAllowed lets directories be listed.
			staticServlet.setInitParameter("pathInfoOnly", "true");
			owner.webApp.addServlet(staticServlet, "/temp/*");

			// The sequence holds only the web app, which therefore receives every request.
			Handler.Sequence handlers = new Handler.Sequence(new Handler[0]);
			handlers.addHandler(owner.webApp);
			owner.jettyServer.setHandler(handlers);

			owner.jettyServer.start();
			owner.log.info(String.format("ready to accept connections on %s://%s:%d", ssl ? "https" : "http", binding != null ? binding : "localhost", port));

			// Set only after Jetty has started; join then blocks this thread for the life of the
			// server.
			owner.started = true;
			owner.jettyServer.join();

		} catch (Exception e) {
			owner.log.error("", e);
			ErrorReporter.getInstance().report(e);
		}
	}
}
