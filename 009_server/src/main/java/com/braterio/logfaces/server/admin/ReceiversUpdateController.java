/*
 * Saves the port and enabled flag of the XML-over-TCP and XML-over-UDP receivers from a web form
 * into the shared ServerConfig, then applies the configuration and passes the receivers and
 * Statistics to AppenderManager. The work runs in two stages: the second stage starts only if the
 * first finishes without an exception. Every outcome stores a params map in the session under
 * "params" and redirects to resultView. Returning null tells Spring MVC that the response has
 * already been handled.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.AppenderManager;
import com.braterio.logfaces.server.Statistics;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.vo.ReceiverVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class ReceiversUpdateController implements Controller {
	private Logger log = Logger.getLogger(this.getClass().getName());

	private String resultView;

	private String continueView;

	@SuppressWarnings("unchecked")
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Map params = new HashMap();
		// The continue view goes into the params map on every path, including the failure paths.
		params.put("returnView", continueView);
		
		AppenderManager appenders = AppenderManager.getInstance();
		
		
		// This is the session key that SecurityTabController reads once and then removes to choose
		// which subtab starts selected.
		request.getSession().setAttribute("subtab", 1);

		//
		// Managing settings storage here
		//
		try {
			// stage one: decorate server configuration objects with data from the web form
			//
			
			// configure XML over TCP
			ReceiverVO vo = (ReceiverVO) ServerConfig.getInstance().getReceivers().get("XMLTCP");
			// parseInt throws NumberFormatException for a missing or non-numeric value. The range
			// check below throws the same exception, so all these cases get the same message. For
			// example, "70000" and "0" are rejected and "65000" is accepted.
			int port = Integer.parseInt(request.getParameter("xmlTcpPort"));
			if (port > 65000 || port <= 0)
				throw new NumberFormatException();
			vo.setPort(port);
			// A checkbox parameter is sent only when it is ticked, so its presence alone marks the
			// receiver as enabled.
			vo.setEnabled(request.getParameter("xmlTcpEnabled") != null);

			// configure XML over UDP
			vo = (ReceiverVO) ServerConfig.getInstance().getReceivers().get("XMLUDP");
			port = Integer.parseInt(request.getParameter("xmlUdpPort"));
			if (port > 65000 || port <= 0)
				throw new NumberFormatException();
			// The TCP receiver object was already changed above, so if this UDP port is rejected
			// that change remains on the config object while apply is skipped.
			vo.setPort(port);
			vo.setEnabled(request.getParameter("xmlUdpEnabled") != null);

		} catch (NumberFormatException nfex) {
			log.error("receiver port number is not valid");
			params.put("progressInfo", "application port must be numeric value in range 1 - 65000");
			params.put("failed", true);
			request.getSession().setAttribute("params", params);
			
			response.sendRedirect(resultView);
			return null;
		
		} catch (Exception ex) {
			// Any other exception lands here, for example the NullPointerException from a null vo
			// when the receivers map has no "XMLTCP" or "XMLUDP" entry.
			log.error("Failed configuring receivers, error: " + ex.getMessage());
			params.put("progressInfo", "Failed configuring receivers, error: " + ex.getMessage());
			params.put("failed", true);
			request.getSession().setAttribute("params", params);
			
			response.sendRedirect(resultView);
			return null;
		}

		
		
		try {
			/*
			 * Restarting the hub
			 */
			
			ServerConfig.getInstance().apply();
			
			// apply runs first, and only after it succeeds do the appenders receive the receivers
			// map from the same ServerConfig instance.
			appenders.setReceivers(ServerConfig.getInstance().getReceivers());
			appenders.setStatistics(Statistics.getInstance());
			
			log.info("hub settings applied");
		
		} catch (Exception ex) {			
			params.put("progressInfo", "Failed restarting hub, error: " + ex.getMessage());
			params.put("failed", true);
			request.getSession().setAttribute("params", params);
			
			response.sendRedirect(resultView);
			return null;
		}
		

		
		// The success message is reached only when both stages complete without an exception.
		params.put("progressInfo", "Receivers configured successfully");
		params.put("failed", false);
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
