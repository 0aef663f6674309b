/*
 * Lazily created singleton around an embedded Jetty server for the admin console. start hands the
 * actual startup to HttpStarter on its own thread named "lfs-jetty", so the caller does not wait.
 * createConstraints supplies basic-auth mappings that require the "admin" role for the console's
 * paths. stop shuts Jetty down and clears the singleton, so the next getInstance builds a fresh
 * server.
 */
package com.braterio.logfaces.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;

public class JettyHttpServer {
	final Logger log = Logger.getLogger(getClass().getName());

	private static JettyHttpServer instance;
	
	/** web server for lfs admin console */
	Server jetty;

	/** cannot create outside of this class */
	private JettyHttpServer() {
		jetty = new Server();
	}

	
	/** @return single instance of the http server */
	public static JettyHttpServer getInstance() {
		if (instance == null) {
			// The server is built on the first call; later calls return the same object until stop
			// clears it.
			instance = new JettyHttpServer();
		}
		return instance;
	}

	/** kickstarts http server */
	public void start() {
		Thread http = new Thread(new HttpStarter(this), "lfs-jetty");
		// start returns at once, so isRunning may still be false while HttpStarter is working.
		http.start();
	}
	
	/** creates security constraints for the admin console paths */
	final ConstraintMapping[] createConstraints() {
		List l = new ArrayList();
		
		// Every mapping below shares this one constraint object, so changing its roles or auth
		// flag affects all the paths.
		Constraint constraint = new Constraint();
		constraint.setName("BASIC");
		constraint.setRoles(new String[] { "admin" });
		constraint.setAuthenticate(true);

		ConstraintMapping cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/admin/*");
		l.add(cm);

		cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/connectivityTab/*");
		l.add(cm);

		cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/databaseTab/*");
		l.add(cm);

		cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/contextTab/*");
		l.add(cm);

		cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/emailTab/*");
		l.add(cm);

		cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/reportsTab/*");
		l.add(cm);

		cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/licenseTab/*");
		l.add(cm);

		cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/licenseTab/*");
		l.add(cm);

		cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/statusTab/*");
		l.add(cm);

		// The mappings come back as a typed array in the order they were added.
		return (ConstraintMapping[]) l.toArray(new ConstraintMapping[l.size()]);
	}
	
	public void stop() {
		try {
			jetty.stop();
			jetty.destroy();
			log.debug("http server is down");
			// The instance is cleared only when stop and destroy succeed; if they fail, the error
			// is logged and the old instance stays in place.
			instance = null;
		} catch (Exception e) {
			log.error("", e);
		}
	}
	
	public boolean isRunning() {
		return jetty.isRunning(); 
	}

	
}
