/*
 * Clears the error list kept by ErrorReporter, stores a confirmation map in the session under
 * "params", and redirects to the result view, which can offer a way back through continueView.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.util.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Clears list of last errors.
 * 
 */
public class ResetLastErrorsController implements Controller {

	private String resultView;
	private String continueView;
	private Logger log = Logger.getLogger(this.getClass().getName());

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("user from " + request.getRemoteAddr() + " clears last errors");
		ErrorReporter.getInstance().clear();
		// The map travels in the session rather than the model because the redirect starts a new
		// request. "returnView" tells the result page where to continue.
		Map params = new HashMap();
		params.put("progressInfo", "Last errors are cleared");
		params.put("failed", Boolean.FALSE);	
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
