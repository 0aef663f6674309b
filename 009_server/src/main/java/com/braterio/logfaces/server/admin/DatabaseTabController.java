/*
 * Shows the database tab when the license has the DATABASE feature, and notfeaturedView otherwise.
 * It puts the database perspective into the session as "perspective", which the filter controllers
 * read to know which perspective they edit. It also fills the model with the multi-day flag, the
 * perspective's filters and the capacity in days.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.alerts.DatabasePerspective;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseService;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class DatabaseTabController implements Controller
{
	
	private String successView;
	private String notfeaturedView;

	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res)
	{
		if (!LicenseService.getInstance().hasFeature(Feature.DATABASE)) return new ModelAndView(notfeaturedView);
		
		DatabasePerspective pers = DatabasePerspective.getInstance();
		req.getSession().setAttribute("perspective", pers);
		Map<String, Object> map = new HashMap<String, Object>();
		// For example 172800000 becomes 2 and 3600000 becomes 0 by integer division, while any
		// negative capacity is passed on as -1.
		long capacity = ServerConfig.getInstance().getDayCapacity();
		map.put("multiDayDatabase", LicenseService.getInstance().hasFeature(Feature.MULTIDAY_DATABASE));
		map.put("filters", pers.getSettings().getFilters());
		// capacity is kept in milliseconds, shown in days
		map.put("capacity", capacity >= 0 ? capacity / 86400000L : -1L);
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
