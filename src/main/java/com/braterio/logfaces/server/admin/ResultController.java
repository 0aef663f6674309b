/*
 * Renders the injected view with whatever the session holds under "params", passed on under that
 * same model name; nothing is computed or checked here.
 */
package com.braterio.logfaces.server.admin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Spring controller, MVC
 */
public class ResultController implements Controller {

	/**
	 * The view to render the result
	 */
	private String loginView;

	
	/**
	 * Do real work
	 */
	public ModelAndView handleRequest(HttpServletRequest pHttpServletRequest, HttpServletResponse pHttpServletResponse) {
		// Without an argument, getSession() creates a session when none exists, and the attribute
		// is then null.
		return new ModelAndView(loginView, "params", pHttpServletRequest.getSession().getAttribute("params"));
	}

	
	public void setLoginView(String views) {
		this.loginView = views;
	}
}
