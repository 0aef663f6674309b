/*
 * Adds a default "*:*" authorization entry for each directory user that has none, keeping existing
 * entries, then saves the configuration and reapplies security settings. It needs authentication
 * to be enabled and fails otherwise. It answers by redirecting to the success view, or on any
 * failure by putting an error params map in the session and redirecting to the error view.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.access.AccessManager;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.remoting.LfsService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class AuthorizationImportController implements Controller {

	private Logger log = Logger.getLogger(this.getClass().getName());
	private String successView;
	private String errorView;

	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		req.getSession().setAttribute("subtab", 1);
		try {
			ServerConfig cfg = ServerConfig.getInstance();
			// Without a directory connection there is no user list, so the request fails here
			// before the configuration is touched.
			if (!cfg.isAuthenticationEnabled()) {
				throw new Exception("Not connected to directory service, enable authentication first");
			}
			List<String> users = AccessManager.getInstance().getUserNames();
			Map<String, Set<String>> auth = cfg.getAuthorizations();
			for (String user : users) {
				// Users already present keep their entries, so running the import twice adds
				// nothing new.
				if (!auth.containsKey(user)) {
					Set<String> defaultEntry = new HashSet<String>();
					defaultEntry.add("*:*");
					auth.put(user, defaultEntry);
				}
			}
			cfg.setAuthorizations(auth);
			ServerConfig.getInstance().save();
			LfsService.getInstance().applySecuritySettings();
			resp.sendRedirect(successView);

		} catch (Exception ex) {
			log.error("", ex);
			// The error view reads this map from the session, and "returnView" sends the user back
			// to the success view afterwards.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("progressInfo", "Operation failed, reason: " + ex.getMessage());
			params.put("returnView", successView);
			params.put("failed", true);
			req.getSession().setAttribute("params", params);
			resp.sendRedirect(errorView);
		}

		// The response has already been redirected, so no model or view is returned.
		return null;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

	public void setErrorView(String errorView) {
		this.errorView = errorView;
	}
}
