/*
 * Puts ErrorReporter's last errors into a model map named "params" and renders the configured
 * success view directly, with no redirect.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.util.ErrorReporter;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Shows last errors.
 * 
 */
public class ShowLastErrorsController implements Controller {

	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {
		Map params = new HashMap();
		params.put("lastErrors", ErrorReporter.getInstance().getLastErrors());
		// Unlike the reset and garbage collection pages, the data goes in the model, because the
		// view is rendered in this same request.
		return new ModelAndView(successView, "params", params);
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

}
