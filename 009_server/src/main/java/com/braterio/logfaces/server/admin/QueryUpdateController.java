/*
 * Applies the submitted query form to the EmailReportEntryVO held in the session under "report",
 * then redirects to successView. Changes are made in place on that session object only. Nothing
 * here persists them; ReportUpdateController saves the same object later.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Updates the query parameters of the report being edited.
 * 
 */
public class QueryUpdateController implements Controller {

	private Logger log = Logger.getLogger(this.getClass().getName());
	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		EmailReportEntryVO report = (EmailReportEntryVO)request.getSession().getAttribute("report");
		log.info("user from " + request.getRemoteAddr() + " modifies report: " + report.getOriginalName());
		try {
			// A blank or non-numeric size such as "abc" makes parseDouble throw, and the window
			// falls back to 24 hours instead of failing the request.
			report.setSizeInHours(Double.parseDouble(request.getParameter("sizeInHours").trim()));
		}
		catch (Exception e) {
			report.setSizeInHours(24);
		}
		report.setLevel(request.getParameter("level").trim());
		// A checkbox parameter is present only when ticked, so its absence means false.
		report.setOnlyThrown(request.getParameter("onlyThrown") != null);
		report.setMatchDomains(request.getParameter("matchDomains").trim());
		report.setMatchHosts(request.getParameter("matchHosts").trim());
		report.setMatchLoggers(request.getParameter("matchLoggers").trim());
		report.setMatchMessage(request.getParameter("matchMessage").trim());
		response.sendRedirect(successView);
		return null;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}
	
}
