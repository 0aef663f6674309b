/*
 * Saves the MDC name mapping from the form. The configuration's mapping is emptied, refilled from
 * the fields mdc1 to mdc5 and committed, then pushed to LogEventRouter so the running router gets
 * the new names. The result is reported through the session "params" map and a redirect to
 * resultView.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.LogEventRouter;
import com.braterio.logfaces.server.config.ServerConfig;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class ContextUpdateController implements Controller
{

	private String resultView;
	private String continueView;


    private Logger log = Logger.getLogger(this.getClass().getName());
	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res) throws Exception
	{

        log.info("user from " + req.getRemoteAddr() + " updates mdc mapping");
		Map<String, Object> map = new HashMap<String, Object>();
		ServerConfig config = ServerConfig.getInstance();
		Map<String, String> mappings = config.getMdcMappings();
		// Clearing first means only the keys mdc1 to mdc5 remain afterwards; a field absent from
		// the request is stored with a null value, so a form with no mdc4 field gives mdc4 → null.
		mappings.clear();
		for (int i = 1; i <= 5; i++)
		{
			String name = req.getParameter("mdc" + i);
			mappings.put("mdc" + i, name);
		}
		config.setMdcMappings(mappings);
		config.commit();

		LogEventRouter.getInstance().setMdcNames(mappings);		
        map.put("progressInfo", "MDC mapping successfully applied. If you are doing this update from logFaces client - please refresh the preferences or reconnect for the changes to take effect.");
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
