/*
 * Removes the filter named by the "id" parameter from the perspective stored in the session and
 * writes the settings back. It then pauses or resumes the perspective, saves the configuration and
 * redirects to the database or trigger success view according to the perspective's type.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.alerts.AbstractPerspective;
import com.braterio.logfaces.server.alerts.DatabasePerspective;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class FilterRemoveController implements Controller
{

    private static Logger log = Logger.getLogger(FilterRemoveController.class.getName());
	private String successViewTrigger;
	private String successViewDatabase;

	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
    	String id = req.getParameter("id");
        log.info("user from " + req.getRemoteAddr() + " removes filter: " + id);
    	  AbstractPerspective persp = (AbstractPerspective)req.getSession().getAttribute("perspective");
    	
		PerspectiveSettingsVO settings = persp.getSettings();
		settings.removeFilter(id);
		persp.setSettings(settings);
		// The perspective is paused when getFilters(true) returns an empty array after the
		// removal, and resumed otherwise; the commit comes after the settings have been written
		// back.
		if (settings.getFilters(true).length == 0) persp.pause(); else persp.resume();
		ServerConfig.getInstance().commit();			    	
		res.sendRedirect(persp instanceof DatabasePerspective ? successViewDatabase : successViewTrigger);
		return null;
	}
	
	public void setSuccessViewTrigger(String successViewTrigger)
	{
		this.successViewTrigger = successViewTrigger;
	}
	
	public void setSuccessViewDatabase(String successViewDatabase)
	{
		this.successViewDatabase= successViewDatabase;
	}
	
}
