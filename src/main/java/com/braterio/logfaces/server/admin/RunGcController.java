/*
 * Asks the JVM to collect garbage, then stores a message with the free heap size in a session map
 * under "params" and redirects to the result view.
 */
package com.braterio.logfaces.server.admin;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Runs garbage collection and reports the free JVM memory.
 * 
 */
public class RunGcController implements Controller {

	private String resultView;
	private String continueView;
	private Logger log = Logger.getLogger(this.getClass().getName());

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("user from " + request.getRemoteAddr() + " runs garbage collection");
		// System.gc only requests a collection, so the figure below shows whatever the JVM chose
		// to reclaim.
		System.gc();
		// Free bytes divided by 1024 with integer division, so 2,000,000 free bytes show as 1953
		// KB.
		long mem = Runtime.getRuntime().freeMemory() / 1024;
		Map params = new HashMap();
		params.put("failed", Boolean.FALSE);
		params.put("progressInfo", "Garbage collection done, free JVM memory now is " + mem + " KB");
		// As on the error reset page, "returnView" gives the result page its continue target.
		params.put("returnView", continueView);
		request.getSession().setAttribute("params", params);
		response.sendRedirect(resultView);
		return null;
	}

	public void setResultView(String resultView) {
		this.resultView = resultView;
	}

	public void setContinueView(String continueView) {
		this.continueView = continueView;
	}

}
