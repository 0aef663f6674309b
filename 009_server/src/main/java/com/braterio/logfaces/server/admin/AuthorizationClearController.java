/*
 * Empties the authorization mappings: the map from c.a().B() is cleared and written back with
 * b(map), app.d() is called and LfsService re-applies the security settings, then the browser goes
 * to successView.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.conf.c;
import com.braterio.logfaces.server.remoting.LfsService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.util.HtmlUtils;

/**
 * 
 * Just remove all authorization mappings.
 * 
 */
public class AuthorizationClearController implements Controller {

	private Logger log;

	private String successView;

	private String errorView;

	public AuthorizationClearController() {
		log = org.apache.log4j.Logger.getLogger(this.getClass().getName());
	}

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		request.getSession().setAttribute("subtab", 1);

		// Any exception skips the remaining steps, is logged, and sends the user to errorView with
		// an escaped message and successView as returnView in the session params.
		try {
			c app = c.a();

			Map map = app.B();
			map.clear();
			app.b(map);

			app.d();

			LfsService.getInstance().applySecuritySettings();

			response.sendRedirect(successView);

		} catch (Exception ex) {
			log.error("", ex);
			Map p = new HashMap();
			p.put("progressInfo", "Internal error occured: <br><br>" + HtmlUtils.htmlEscape(ex.getMessage()));
			p.put("returnView", successView);
			p.put("failed", true);
			request.getSession().setAttribute("params", p);

			response.sendRedirect(errorView);
		}

		return null;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

	public void setErrorView(String errorView) {
		this.errorView = errorView;
	}
}
