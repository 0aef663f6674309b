/*
 * Clears the message repository through the database manager's repository service, logging the
 * caller's address, then redirects to successView. It reads no request parameters.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.database.DatabaseManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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
		// The redirect is sent only after clearRepository returns; an exception from it propagates
		// to Spring instead.
		DatabaseManager.getInstance().getRepositoryService().clearRepository(true);
		response.sendRedirect(successView);
		return null;
	}
	
	public void setSuccessView(String successView) {
		this.successView = successView;
	}
	
}
