/*
 * Renders the edit view for one report. A report already in the session is reused, so unsaved
 * edits from the query form survive between pages. Otherwise the report named by the jobName
 * parameter is loaded from the scheduler and cached in the session together with that name.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.ReportScheduler;
import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Gets and fills data for a single report.
 * 
 */
public class ReportController implements Controller {

	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) {

		HttpSession session = request.getSession();
		Map params = new HashMap();
		
		EmailReportEntryVO report;
		
		// NotificationsController removes this attribute, so opening a report from the list always
		// takes the else branch.
		if (session.getAttribute("report") != null)
			report = (EmailReportEntryVO)session.getAttribute("report");
		else {
			String jobName = request.getParameter("jobName");
			report = EmailReportEntryVO.fromBundle(ReportScheduler.getInstance().getBundle(jobName));
			session.setAttribute("report", report);
			session.setAttribute("originalJobName",jobName);
		}
		
		report.toParams(params);
		
		return new ModelAndView(successView, "params", params);
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}
	
}
