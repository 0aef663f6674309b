/*
 * Removes the report named by the "jobName" parameter from the report map kept in the session,
 * flags that map as changed, then redirects to the configured success view.
 */
package com.braterio.logfaces.server.admin;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/*
 * mark report for removal
 * removal takes effect when reports are rescheduled
 */
public class ReportRemoveController implements Controller {

	private static Logger log = Logger.getLogger(ReportRemoveController.class
			.getName());

	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String jobName = request.getParameter("jobName");

		log.info("user from " + request.getRemoteAddr()
				+ " removes report: " + jobName);

		// Precondition: the session already holds a "reports" map keyed by job name, or this
		// lookup gets null and the remove throws.
		Map reports = (Map) request.getSession().getAttribute("reports");

		reports.remove(jobName);
		request.getSession().setAttribute("reportsDirty", new Boolean(true));

		response.sendRedirect(successView);

		// Null because the redirect has already answered the request.
		return null;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

}
