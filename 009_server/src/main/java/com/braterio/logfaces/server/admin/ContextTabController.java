/*
 * Serves the MDC tab: the configured MDC values go into a params map under "mdcNames", and
 * successView is rendered with that map as the "params" model.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.config.ServerConfig;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class ContextTabController implements Controller
{

	/**
	 * View name set by configuration and rendered on every request.
	 */
	private String successView;

	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res)
	{
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put("mdcNames", ServerConfig.getInstance().getMdcValues());
		return new ModelAndView(successView, "params", map);
	}

	public void setSuccessView(String successView)
	{
		this.successView = successView;
	}
}
