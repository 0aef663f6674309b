/*
 * Singleton owning the embedded Jetty server and the admin web app context. start launches
 * HttpServerStarter on its own thread, which builds and starts Jetty and then sets started, while
 * start polls that flag. stop stops and destroys Jetty and clears the singleton, so the next
 * getInstance yields a fresh manager. addServlet and removeServlet change the web app's servlets
 * at runtime and need webApp, which the starter thread assigns.
 */
package com.braterio.logfaces.server;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.braterio.logfaces.server.util.MiscUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.ServletMapping;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;

public class HttpServerManager {

	final Logger log = LogManager.getLogger(getClass().getName());
	private static HttpServerManager instance;
	/**
	 * The starter thread replaces this with a newly built Server before configuring it.
	 */
	Server jettyServer = new Server();
	WebAppContext webApp;
	/**
	 * Volatile because the starter thread writes it and the polling loop in start and the check in
	 * stop read it.
	 */
	volatile boolean started;

	private HttpServerManager() {
	}

	public static HttpServerManager getInstance() {
		if (instance == null) {
			instance = new HttpServerManager();
		}
		return instance;
	}

	/**
	 * Start http server with LFS web application in its own thread and wait until it
	 * accepts connections
	 * 
	 */
	public void start() {

		if (started) {
			return;
		}

		// Set before the server thread starts, so the web app's JSP compiler sees it when it
		// initializes.
		System.setProperty("org.apache.jasper.compiler.disablejsr199", "true");

		new Thread(new HttpServerStarter(this), "lfs-jetty").start();

		// 100 polls of 300 ms give about 30 seconds; if the starter thread fails, started is never
		// set and this ends with an IllegalStateException.
		int count = 100;
		while (!started) {
			MiscUtils.sleep(300);
			count--;
			if (count == 0) {
				log.fatal("timeout starting http server, giving up");
				log.fatal("if this is a brand new system, the problem may be related to SecureRandom known issue");
				throw new IllegalStateException("timeout starting http server");
			}
		}
	}

	/**
	 * Stop http server, if started
	 */
	public void stop() {
		if (!started) {
			return;
		}
		try {
			jettyServer.stop();
			jettyServer.destroy();
			// Later getInstance calls build a new manager; references already held keep pointing
			// at this stopped one.
			instance = null;
			started = false;
			log.info("http server is down");
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Add a servlet to context
	 * 
	 * @param servlet
	 *            the servlet instance
	 * @param name
	 *            servlet logical name
	 * @param mapping
	 *            mapping path pattern
	 */
	public void addServlet(HttpServlet servlet, String name, String mapping) {
		// Needs a started server, since webApp is assigned only by the starter thread.
		ServletHolder holder = new ServletHolder();
		holder.setServlet(servlet);
		holder.setName(name);
		webApp.addServlet(holder, mapping);
	}

	/**
	 * Remove a servlet instance and its mappings from the context
	 * 
	 * @param servlet
	 *            the servlet
	 */
	public void removeServlet(HttpServlet servlet) {
		// Two passes: collect the names of holders wrapping this servlet instance, then drop every
		// mapping that refers to one of those names; a holder whose servlet cannot be obtained is
		// kept.
		Set<String> remove = Sets.newHashSet();
		List<ServletHolder> keep = Lists.newArrayList();
		List<ServletMapping> keepMapp = Lists.newArrayList();
		ServletHandler servletHandler = webApp.getServletHandler();
		for (ServletHolder holder : servletHandler.getServlets()) {
			try {
				if (holder.getServlet().equals(servlet)) {
					remove.add(holder.getName());
				} else {
					keep.add(holder);
				}
			} catch (ServletException e) {
				log.error(e.getMessage(), e);
				keep.add(holder);
			}
		}
		for (ServletMapping mapping : servletHandler.getServletMappings()) {
			if (!remove.contains(mapping.getServletName())) {
				keepMapp.add(mapping);
			}
		}
		servletHandler.setServletMappings(keepMapp.toArray(new ServletMapping[0]));
		servletHandler.setServlets(keep.toArray(new ServletHolder[0]));
	}
}
