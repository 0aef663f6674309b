/*
 * Starts a new filter. It creates a FilterEntryVO built with "*" values, sets hosts to "*" and the
 * regex to empty, and stores it in the session as "filter". It then redirects to successView,
 * where FilterController shows the session filter when no id is given.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.vo.FilterEntryVO;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class FilterAddController implements Controller
{


    private static Logger log = Logger.getLogger(FilterAddController.class.getName());

	private String successView;

	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
        log.info("user from " + req.getRemoteAddr() + " adds new filter");
		FilterEntryVO newFilter = new FilterEntryVO(false, "*", "*", 30 * 1000);
		newFilter.setHosts("*");
		newFilter.setRegex("");		
		req.getSession().setAttribute("filter", newFilter);
		res.sendRedirect(successView);
		return null;
	}

	public void setSuccessView(String successView)
	{
		this.successView = successView;
	}
	
}
