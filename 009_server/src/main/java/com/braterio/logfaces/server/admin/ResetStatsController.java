/*
 * Clears the counters of the server's load monitor and the global Statistics, then redirects to
 * successView without rendering a model.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.LoadMonitor;
import com.braterio.logfaces.server.Statistics;
import com.braterio.logfaces.server.a.Monitor;
import com.braterio.logfaces.server.a.ServerContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class ResetStatsController implements Controller {

	private String successView;


	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Monitor monitor = ServerContext.getInstance().getMonitor();
		
		// Only a monitor that is a LoadMonitor is reset, and any other Monitor implementation is
		// left as it is.
		if (monitor != null && monitor instanceof LoadMonitor) ((LoadMonitor)monitor).reset(); 
		
		Statistics.getInstance().reset();

		response.sendRedirect(successView); return null;
	}


	public void setSuccessView(String successView) {
		this.successView = successView;
	}	

}
