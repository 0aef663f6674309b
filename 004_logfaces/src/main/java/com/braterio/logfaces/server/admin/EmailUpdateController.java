/*
 * Takes a form post with email settings. It passes the three request parameters to the object
 * returned by c.d() and then calls its c(). It then redirects to the result view with a fixed
 * success message. The outcome goes to the result page through the session attribute "params",
 * because a redirect does not keep request attributes.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.c.c;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class EmailUpdateController implements Controller {

	private String resultView;
	private String continueView;

	private Logger log = Logger.getLogger(this.getClass().getName());

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		log.info("user from " + request.getRemoteAddr()
				+ " updates email settings");

		c ss = c.d();

		// Parameters are passed on as received, so a field missing from the form arrives as null.
		ss.b(request.getParameter("emailServer"));
		ss.c(request.getParameter("emailAccount"));
		ss.d(request.getParameter("emailPassword"));
		// ss.c() is called only after all three setters, so it sees the new values together.
		ss.c();

		Map r = new HashMap();
		r.put("progressInfo", "Email settings are successfully applied.");
		r.put("failed", false);
		r.put("returnView", continueView);

		request.getSession().setAttribute("params", r);
		response.sendRedirect(resultView);

		// Returning null tells Spring MVC that the response is already complete, so no view is
		// rendered after the redirect.
		return null;
	}

	public void setResultView(String resultView) {
		this.resultView = resultView;
	}

	public void setContinueView(String continueView) {
		this.continueView = continueView;
	}

}
