/*
 * Saves the database capacity from the form, then pauses or resumes the database perspective to
 * match. The raw "capacity" parameter is handed to the configuration to convert, and the
 * configuration is committed. The capacity read back after the commit decides the state. The
 * result goes to the session "params" map, and the browser is redirected to resultView.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.alerts.DatabasePerspective;
import com.braterio.logfaces.server.config.ServerConfig;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class DatabaseUpdateController implements Controller
{

	private String resultView;
	private String continueView;

    private Logger log = Logger.getLogger(this.getClass().getName());
	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
        log.info("user from " + req.getRemoteAddr() + " updates database capacity/filters");
		Map<String, Object> map = new HashMap<String, Object>();
		ServerConfig config = ServerConfig.getInstance();
		config.setDayCapacityByName(req.getParameter("capacity"));
		config.commit();

		// Only a capacity of exactly zero pauses; any other value, negative included, resumes.
		if(config.getDayCapacity() == 0)
			DatabasePerspective.getInstance().pause();
		else
			DatabasePerspective.getInstance().resume();
		
		map.put("progressInfo", "Database settings are successfully applied.");
		map.put("failed", false);
		map.put("returnView", continueView);
		req.getSession().setAttribute("params", map);
		res.sendRedirect(resultView);
		return null;
	}

	public void setResultView(String resultView)
	{
		this.resultView = resultView;
	}

	public void setContinueView(String continueView)
	{
		this.continueView = continueView;
	}
}
