/*
 * Starts creation of a new report. It asks ReportScheduler for a default job bundle, wraps it as
 * an EmailReportEntryVO, stores it in the session under "report", and redirects to successView.
 * Nothing is saved here; the editing controllers read the report from the session, and
 * ReportUpdateController persists it.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.ReportScheduler;
import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Creates a new report and opens view for editing.
 * 
 */
public class ReportAddController implements Controller {

	private static Logger log = Logger.getLogger(ReportAddController.class.getName());
	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		log.info("user from " + request.getRemoteAddr() + " adds new report");
		EmailReportEntryVO report = EmailReportEntryVO.fromBundle(ReportScheduler.getInstance().createDefaultBundle());
		request.getSession().setAttribute("report", report);
		response.sendRedirect(successView);
		return null;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}
	
}
