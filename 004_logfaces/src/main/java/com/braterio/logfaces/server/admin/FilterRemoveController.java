/*
 * Removes the filter at the posted index from the perspective settings in the session. It then
 * passes the settings to the object from c.d() through a(vo), calls c() on it, and redirects to
 * the success view.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.c.c;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class FilterRemoveController implements Controller {

	private static Logger log = Logger.getLogger(FilterRemoveController.class
			.getName());

	private String successView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		log.info("user from " + request.getRemoteAddr()
				+ " removes database filter");

		// filterIndex must be a decimal integer. A missing or non-numeric value makes parseInt
		// throw before anything is changed.
		int filterIndex = Integer.parseInt(request.getParameter("filterIndex"));

		// remove filter at the requested index
		PerspectiveSettingsVO vo = (PerspectiveSettingsVO) request
				.getSession().getAttribute("perspectiveSettings");
		// The index picks an element of getFilters() and must be between 0 and length minus one.
		// For example, with three filters index 3 throws ArrayIndexOutOfBoundsException. The
		// element is then removed by object, not by position.
		vo.removeFilter(vo.getFilters()[filterIndex]);

		c ss = c.d();
		ss.a(vo);
		ss.c();

		response.sendRedirect(successView);

		return null;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

}
