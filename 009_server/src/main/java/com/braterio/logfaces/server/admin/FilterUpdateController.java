/*
 * Writes the edited form fields into the filter object held in the session under "filter", stores
 * it in the session perspective's settings and saves the configuration. The filter is the same
 * object that FilterController or FilterAddController put in the session, so its fields are
 * changed directly before updateFilter is called. Afterwards the session entry is removed, and the
 * browser is redirected to the database or trigger success view according to the perspective type.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.alerts.AbstractPerspective;
import com.braterio.logfaces.server.alerts.DatabasePerspective;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class FilterUpdateController implements Controller
{

    private static Logger log = Logger.getLogger(FilterUpdateController.class.getName());
	private String successViewTrigger;
	private String successViewDatabase;

	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		FilterEntryVO filter = (FilterEntryVO)req.getSession().getAttribute("filter");
		AbstractPerspective persp = (AbstractPerspective)req.getSession().getAttribute("perspective");
        log.info("user from " + req.getRemoteAddr() + " modifies filter: " + filter);

		try {
			validate(req);
		} catch (Exception e) {
	        // On a validation failure the error is shown through the fixed "result" path with
	        // returnView "filter", not through the configured views, and neither the filter nor
	        // the settings is changed.
	        log.error(e.getMessage(), e);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("returnView", "filter");
			map.put("progressInfo", e.getMessage());
			map.put("failed", true);
			req.getSession().setAttribute("params", map);
			res.sendRedirect("result");
			return null;
		}
		// The type value is trimmed and tested case-sensitively, so "EXCLUDE" and " EX" give an
		// excluder, while "exclude" or "INCLUDE" do not.
		filter.setExcluder(req.getParameter("type").trim().startsWith("EX"));
		// log4j maps the severity name to its level, for example "WARN" to 30000; a name it does
		// not recognise becomes DEBUG.
		filter.setSeverity(Level.toLevel(req.getParameter("severity").trim()).toInt());
		filter.setApplication(req.getParameter("domains").trim());
		filter.setLogger(req.getParameter("loggers").trim());
		filter.setHosts(req.getParameter("hosts").trim());
		filter.setRegex(req.getParameter("regex").trim());
		filter.setThrown(req.getParameter("onlythrown") != null);		
		PerspectiveSettingsVO settings = persp.getSettings();
		settings.updateFilter(filter );
		persp.setSettings(settings);
		if (settings.getFilters(true).length == 0) persp.pause(); else persp.resume();
		ServerConfig.getInstance().commit();			    	
		// Removing the filter here keeps a later FilterController call without an id from showing
		// this edited filter as a new one.
		req.getSession().removeAttribute("filter");
		res.sendRedirect(persp instanceof DatabasePerspective ? successViewDatabase : successViewTrigger);
		return null;
	}
	
	private void validate(HttpServletRequest req) {
		
	}
	
	public void setSuccessViewTrigger(String successViewTrigger)
	{
		this.successViewTrigger = successViewTrigger;
	}
	
	public void setSuccessViewDatabase(String successViewDatabase)
	{
		this.successViewDatabase = successViewDatabase;
	}
	
}
