/*
 * Deletes the scheduled report named by the request's "name" parameter, logging the caller's
 * address, then redirects to successView.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.ReportScheduler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Removes a report from scheduler.
 * 
 */
public class ReportRemoveController implements Controller {

	private static Logger log = Logger.getLogger(ReportRemoveController.class.getName());
	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String name = request.getParameter("name");
		log.info("user from " + request.getRemoteAddr() + " removes report: " + name);
		// If deleteReport throws, the exception propagates to Spring and no redirect is sent.
		ReportScheduler.getInstance().deleteReport(name);
		response.sendRedirect(successView);
		return null;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}
	
}
