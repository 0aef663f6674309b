package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.b.e;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Clears the repository and redirects to the success view
 * 
 * Spring controller, MVC
 */
public class RepositoryClearController implements Controller {

	/**
	 * Where to redirect the user after the success operation 
	 */
	private String successView;

	private static Logger log = Logger.getLogger(RepositoryClearController.class.getName());
	
	
	/**
	 * Do real work
	 */
	public ModelAndView handleRequest(HttpServletRequest pHttpServletRequest, HttpServletResponse pHttpServletResponse) throws IOException {
		
		// Logs the caller's remote address before clearing, so the entry exists even if clearing
		// throws.
		log.info("user from " + pHttpServletRequest.getRemoteAddr() + " clears repository");
		
		e.f().n();
		
		pHttpServletResponse.sendRedirect(successView);
		
		// Returns null because the response has already been redirected, so Spring renders no
		// view.
		return null;
	}


	public void setSuccessView(String successView) {
		this.successView = successView;
	}
}
