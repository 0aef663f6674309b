/*
 * Shows the outgoing e-mail settings when the license supports REPORTING, and notfeaturedView
 * otherwise. The server, account, password, port and security values are read from ConfigManager
 * into the "params" model for successView. The form therefore opens filled with the stored values,
 * the password included.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseManager;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class EmailController implements Controller
{

	private String successView;
	private String notfeaturedView;

	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res)
	{
		if (!LicenseManager.getInstance().supportsFeature(Feature.REPORTING)) return new ModelAndView(notfeaturedView);
		
		ConfigManager config = ConfigManager.getInstance();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("emailServer", config.getEmailServer());
		map.put("emailAccount", config.getEmailAccount());
		map.put("emailPassword", config.getEmailPassword());
		map.put("emailPort", config.getEmailPort());
		map.put("emailSecurity", config.getEmailSecurity());
		return new ModelAndView(successView, "params", map);
	}

	public void setSuccessView(String successView)
	{
		this.successView = successView;
	}

	public void setNotfeaturedView(String notfeaturedView)
	{
		this.notfeaturedView = notfeaturedView;
	}
}
