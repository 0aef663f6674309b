package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.alerts.RepositoryPerspective;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 
 * Cleans the messages repository.
 * 
 */
public class RepositoryClearController implements Controller {

	private String successView;

	private static Logger log = Logger.getLogger(RepositoryClearController.class.getName());
	
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("user from " + request.getRemoteAddr() + " clears repository");
		RepositoryPerspective.getInstance().clearRepository();
		response.sendRedirect(successView);
		return null;
	}
	
	public void setSuccessView(String successView) {
		this.successView = successView;
	}
	
}
