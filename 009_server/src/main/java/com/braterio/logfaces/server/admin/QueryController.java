/*
 * Shows the query-parameter form for the report currently being edited, which ReportAddController
 * or ReportController has placed in the session under "report". It copies the report's time
 * window, level, exception flag and match patterns into the params map for successView.
 * QueryUpdateController later writes the submitted form back onto that same session object.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Fills the query parameters of the report being edited.
 * 
 */
public class QueryController implements Controller {

	private String successView;
	private String cancelView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) {
		Map params = new HashMap();
		EmailReportEntryVO report = (EmailReportEntryVO)request.getSession().getAttribute("report");
		params.put("title", "Query parameters for '" + report.getName() + "'");
		// The cancel target is handed to the view as data, so the page itself decides where its
		// cancel action leads.
		params.put("oncancel", cancelView);
		params.put("sizeInHours", report.getSizeInHours());
		params.put("level", report.getLevel());
		params.put("onlyThrown", report.isOnlyThrown());
		params.put("matchDomains", report.getMatchDomains());
		params.put("matchHosts", report.getMatchHosts());
		params.put("matchLoggers", report.getMatchLoggers());
		params.put("matchMessage", report.getMatchMessage());
		return new ModelAndView(successView, "params", params);
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

	public void setCancelView(String cancelView) {
		this.cancelView = cancelView;
	}
}
