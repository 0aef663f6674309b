package com.braterio.logfaces.server;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.braterio.logfaces.server.util.Util;

import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Controls Http server.
 */
public class HttpServerManager
{
	final Logger logger = LogManager.getLogger(getClass().getName());
	/**
	 * Single instance.
	 */
	private static HttpServerManager instance;

	volatile boolean started;
	
	Server server = new Server();
	WebAppContext webApp;

	private HttpServerManager()
	{
	}

	/**
	 * Obtain instance of this object.
	 * 
	 * @return the instance
	 */
	public static HttpServerManager getInstance()
	{
		if (instance == null)
			instance = new HttpServerManager();

		return instance;
	}

	/**
	 * Start the HTTP server.
	 */
	public void start()
	{
		if (started)
			return;
		
		// Set before the Jetty thread starts, so the property is already in place while the web
		// app initializes.
		System.setProperty("org.apache.jasper.compiler.disablejsr199", "true");
		
		// Jetty runs on its own thread because the starter blocks in join() for the server's whole
		// life.
		new Thread(new HttpServerStarter(this), "lfs-jetty").start();
		
		// 100 polls of 300 ms give up after about 30 seconds. The starter thread is left running.
		int counter = 100;
		
		// started is volatile so this thread sees the flag written by the starter thread.
		while (!started)
		{
			Util.sleepQuietly(300);
			
			counter--;
			
			if (counter == 0)
			{
				logger.fatal("timeout starting http server, giving up");
				logger.fatal("if this is a brand new system, the problem may be related to SecureRandom known issue");
				
				throw new IllegalStateException("timeout starting http server");
			}
		}
	}

	/**
	 * True shutdown method, should be called only on final system exit.
	 */
	public void stop()
	{
		if (!started)
			return;
		
		try
		{
			server.stop();
			server.destroy();
			// Clearing the singleton makes the next getInstance build a fresh manager. If stop
			// throws, instance and started stay unchanged.
			instance = null;
			started = false;
			logger.info("http server is down");
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
	}

	/**
	 * Add a servlet to handle certain URI, can remove again later. 
	 * @param servlet instance of servlet to expose
	 * @param name symbolic name of the servlet
	 * @param uri a URI that it will handle
	 */
	public void addServlet(HttpServlet servlet, String name, String uri)
	{
		ServletHolder handler = new ServletHolder();
		handler.setServlet(servlet);
		handler.setName(name);
		// webApp is built by the starter thread, so this is usable only after start() has
		// returned.
		webApp.addServlet(handler, uri);
	}
	
	/**
	 * Removes the servlet as well as corresponding servlet mapping. 
	 * @param servlet instance to remove
	 */
	public void removeServlet(HttpServlet servlet)
	{
	    // servlets collects the names of holders wrapping the given servlet. nMappings collects
	    // the holders to keep, and nServlets the mappings to keep.
	    Set<String> servlets = Sets.newHashSet();
	    List<ServletHolder> nMappings = Lists.newArrayList();
	    List<ServletMapping> nServlets = Lists.newArrayList();
	    ServletHandler handler = webApp.getServletHandler();
		for (ServletHolder sh : handler.getServlets())
		{
			try
			{
				if(sh.getServlet().equals(servlet))
				{
					servlets.add(sh.getName());
				}
				else
				{
					nMappings.add(sh);
				}
			}
			catch (ServletException e)
			{
				logger.error(e.getMessage(), e);
			}
		}
		
		// Mappings are matched by servlet name, so every mapping of a removed holder is dropped.
		for (ServletMapping sm : handler.getServletMappings())
		{
			if(!servlets.contains(sm.getServletName()))
				nServlets.add(sm);
		}
		
	    ServletMapping[] mappings = nServlets.toArray(new ServletMapping[0]);
		handler.setServletMappings(mappings);
	    ServletHolder[] holdersArr = nMappings.toArray(new ServletHolder[0]);
		handler.setServlets(holdersArr);
	}
}
