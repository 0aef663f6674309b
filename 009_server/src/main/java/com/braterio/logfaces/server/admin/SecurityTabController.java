/*
 * Builds the model for the security tab. If the engine is not running, or the license does not
 * enable the security feature, the controller returns notfeaturedView with a message. Otherwise it
 * gathers the selected subtab, the LDAP properties, the authentication and authorization flags,
 * the encryption flag and the configured groups into one params map for successView.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.LogEngine;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.l.Feature;
import com.braterio.logfaces.server.l.LicenseManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class SecurityTabController implements Controller {

	private String successView;

	/**
	 * This is the default view name, which the setter can replace.
	 */
	private String notfeaturedView = "notfeatured";
	
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {
		
		Map params = new HashMap();
		
		// The engine check comes before the license check, so a stopped engine shows its own
		// message even when security is not licensed.
		if (!LogEngine.getInstance().isRunning()) {
			params.put("message", "Engine is not running, please start the engine from status tab or restart the server.");
			return new ModelAndView(notfeaturedView, "params", params);	
		}
		
		
		
		// ensure security is enabled 
		if (!LicenseManager.getInstance().isFeatureEnabled(Feature.SECURITY)) {
			params.put("message", "This feature is not enabled");
			return new ModelAndView(notfeaturedView, "params", params);	
		}
		
		Properties props = null;

		ServerConfig config = ServerConfig.getInstance();
		
		params.put("subtab", 0);

		// preserving selected subtab
		Object subtab = request.getSession().getAttribute("subtab");
		if (request.getSession().getAttribute("subtab") != null) {
			params.put("subtab", subtab);
		}
		
		// The subtab is used once and then dropped, so a later visit falls back to subtab 0.
		request.getSession().removeAttribute("subtab");
		
		// returning from failed save
		if (request.getSession().getAttribute("ldapFailed") != null) {
			// After a failed LDAP save, the settings that were just submitted are shown again
			// instead of the stored ones. The "ldapFailed" attribute is not removed here.
			params.put("ldapFailed", true);
			props = (Properties)request.getSession().getAttribute("ldapSettings");
		} else {
			props = config.getLdapSettings(); 
		}
		
		params.put("props", props);
		
		params.put("authenticationEnabled", config.isAuthenticationEnabled());
		params.put("authorizationEnabled", config.isAuthorizationEnabled());

		// props must not be null at this point. A missing property defaults to "false", and
		// parseBoolean returns true only for "true" in any letter case.
		params.put("encryption", Boolean.parseBoolean(props.getProperty("com.logfaces.ldap.encryption", "false")));

		// A TreeMap keeps the group names in sorted order for display.
		Map groups = new TreeMap();
		
		Map configGroups = config.getGroups(); 
		
		for (String key : (Set<String>) configGroups.keySet()) {
			// Each group's collection is joined with commas, so a group holding [admin, ops]
			// becomes "admin,ops".
			groups.put(key, StringUtils.collectionToDelimitedString((Collection) configGroups.get(key), ","));
		}
		
		params.put("groups", groups);
		
		return new ModelAndView(successView, "params", params);
	}


	public void setSuccessView(String successView) {
		this.successView = successView;
	}


	public void setNotfeaturedView(String notfeaturedView) {
		this.notfeaturedView = notfeaturedView;
	}
    

}
