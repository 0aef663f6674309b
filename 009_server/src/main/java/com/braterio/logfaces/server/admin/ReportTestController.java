/*
 * Starts a test run of a named report through a CommandTestReport and redirects to progressView.
 * The command is stored in the session before execute is called, along with a params map holding
 * its progress info. resultView is passed to the command's constructor.
 */
package com.braterio.logfaces.server.admin;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Starts a test run of a report.
 * 
 */
public class ReportTestController implements Controller {

	private String resultView;
	private String progressView;
	private Logger log = Logger.getLogger(this.getClass().getName());

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String name = request.getParameter("name");
		log.info("user from " + request.getRemoteAddr() + " test report: " + name);
		Command command = new CommandTestReport(resultView, name);
		request.getSession().setAttribute("command", command);
		Map params = new HashMap();
		// The progress info is read before execute is called.
		params.put("progressInfo", command.getProgressInfo());
		command.execute();
		request.getSession().setAttribute("params", params);		
		response.sendRedirect(progressView);
		return null;
	}

	public void setResultView(String resultView) {
		this.resultView = resultView;
	}

	public void setProgressView(String progressView) {
		this.progressView = progressView;
	}

}
