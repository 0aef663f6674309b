/*
 * Builds the model for the License tab. It reads the current license from the LicenseService
 * singleton and turns its holder, dates, type, limits and id into display strings in a params map.
 * When no license is loaded, every field set in the else branch becomes "-". Spring MVC calls
 * handleRequest and renders the view named by successView, so setSuccessView must be called before
 * the first request.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.license.LicenseService;

import de.schlichtherle.license.LicenseContent;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Produces data for the License tab.
 * 
 */
public class LicenseTabController implements Controller {

	/**
	 * View name rendered with the params map; it stays null until setSuccessView is called.
	 */
	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {
		LicenseService licenseService = LicenseService.getInstance();
		LicenseContent license = licenseService.getLicense();		
		Map params = new HashMap();
		if (license != null) {
			// Created per request, so no formatter instance is shared between request threads; the
			// pattern renders day, abbreviated month name and four-digit year.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
			params.put("licenseHolder", license.getHolder());
			// A license with no end date (getNotAfter returns null) is shown as "unlimited"
			// instead of a formatted date.
			params.put("validUntil", license.getNotAfter() == null ? "unlimited" : sdf.format(license.getNotAfter()));
			params.put("validSince", sdf.format(license.getIssued()));
			// Type and id come from the license's extra data, which is cast to Properties; a
			// missing key yields null.
			params.put("licenseType", ((Properties)license.getExtra()).getProperty("licenseType"));
			// The maintenance end date comes from the service, not from the license content.
			params.put("maintPeriod", "support and updates for this license will end on " + sdf.format(licenseService.getExpirationDate()));
			// Integer.MAX_VALUE marks "no limit" and is shown as "unlimited"; any other value
			// becomes its decimal string, so 5 becomes "5".
			params.put("nofApplications", licenseService.getMaxApplications() == Integer.MAX_VALUE ? "unlimited" : licenseService.getMaxApplications() + "");
			params.put("nofClients", licenseService.getMaxClients() == Integer.MAX_VALUE ? "unlimited" : licenseService.getMaxClients() + "");			
			String id = ((Properties)license.getExtra()).getProperty("id");
			params.put("licenseID", id == null ? "-" : id);
		}
		else {
			params.put("licenseHolder", "-");
			params.put("validUntil", "-");
			params.put("validSince", "-");
			params.put("licenseType", "-");
			params.put("maintPeriod", "-");
			params.put("nofApplications", "-");
			params.put("nofClients", "-");
		}
		return new ModelAndView(successView, "params", params);
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

}
