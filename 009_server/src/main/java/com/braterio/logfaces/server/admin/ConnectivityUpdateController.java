/*
 * Applies the connectivity form. It validates the remote access port, rewrites the XMLTCP and
 * XMLUDP receivers in the server configuration, saves the configuration and restarts the receiver
 * hub with the new receivers. Every outcome, success or failure, ends the same way: a params map
 * with progressInfo, failed and returnView is stored in the session under "params", and the
 * browser is redirected to resultView. The result page therefore reads its message from the
 * session, and the returned model is always null. A server restart is asked for only when the
 * remote port has changed.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.LogEventRouter;
import com.braterio.logfaces.server.ReceiverHub;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.vo.ReceiverVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Whenever remote access port is changed, user is warned that re-login is required.
 */
public class ConnectivityUpdateController implements Controller {

	private static Logger log = Logger.getLogger(ConnectivityUpdateController.class.getName());

	/**
	 * Redirect target for every outcome of handleRequest.
	 */
	private String resultView;
	/**
	 * Passed to the result page as returnView, the page to go back to.
	 */
	private String continueView;

	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res) throws Exception {
		log.info("user from " + req.getRemoteAddr() + " modifies connectivity settings");
		boolean restartRequired = false;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("returnView", continueView);
		ReceiverHub hub = ReceiverHub.getInstance();
		
		// update remoting port
		int externalPort;
		try {
			int oldExternalPort = ServerConfig.getInstance().getRemotingPort();
			// A missing parameter makes parseInt throw NumberFormatException, so it reaches the
			// same catch as an out-of-range value; for example "70000" or "0" is rejected and
			// "8050" passes.
			externalPort =Integer.parseInt(req.getParameter("externalPort"));
			if (externalPort > 65000 || externalPort <= 0) {
				throw new NumberFormatException();
			}
			// Only this comparison sets restartRequired; receiver port changes alone are applied
			// by the hub restart below and need no server restart.
			if (externalPort != oldExternalPort)
				restartRequired = true;
		} catch (Exception e) {
			log.error("Failed configuring remote port, error: " + e.getMessage());
			map.put("progressInfo", "clients port must be numeric value in range 1 - 65000");
			map.put("failed", true);
			req.getSession().setAttribute("params", map);
			res.sendRedirect(resultView);
			return null;
		}
		
		// configuring receivers
		try {
			
			// configure XMLTCP receiver
			{
				// Receivers are changed in place on the configuration. The XMLUDP port is
				// checked as well before XMLTCP is modified.
				ReceiverVO receiver = ServerConfig.getInstance().getReceivers().get("XMLTCP");
				int port = Integer.parseInt(req.getParameter("xmlTcpPort"));
				if (port > 65000 || port <= 0) {
					throw new NumberFormatException();
				}
				int udpPort = Integer.parseInt(req.getParameter("xmlUdpPort"));
				if (udpPort > 65000 || udpPort <= 0) {
					throw new NumberFormatException();
				}
				receiver.setPort(port);
				// configuring enable/disable
				receiver.setEnabled(req.getParameter("xmlTcpEnabled") != null);
			}
			
			// configure XMLUDP receiver
			{
				ReceiverVO receiver = ServerConfig.getInstance().getReceivers().get("XMLUDP");
				int port = Integer.parseInt(req.getParameter("xmlUdpPort"));
				if (port > 65000 || port <= 0) {
					throw new NumberFormatException();
				}
				receiver.setPort(port);
				// configuring enable/disable
				receiver.setEnabled(req.getParameter("xmlUdpEnabled") != null);
			}
			
		} catch (NumberFormatException nfe) {
			// Any parse or range failure in either receiver block lands here and gets the
			// application port message instead of the client port one.
			log.error("receiver port number is not valid");
			map.put("progressInfo", "application port must be numeric value in range 1 - 65000");
			map.put("failed", true);
			req.getSession().setAttribute("params", map);
			res.sendRedirect(resultView);
			return null;
		} catch (Exception e) {
			log.error("Failed configuring receivers, error: " + e.getMessage());
			map.put("progressInfo", "Failed configuring receivers, error: " + e.getMessage());
			map.put("failed", true);
			req.getSession().setAttribute("params", map);
			res.sendRedirect(resultView);
			return null;
		}

		try {
			// The remoting port is set only after both receiver blocks passed, and commit runs
			// before the hub restart, so the hub is restarted from the receiver map just saved.
			ServerConfig.getInstance().setRemotingPort(externalPort);
			ServerConfig.getInstance().commit();
			hub.restart(ServerConfig.getInstance().getReceivers());
			// The router is handed to the hub again after each restart.
			hub.setDispatcher2(LogEventRouter.getInstance());
			log.info("new connectivity settings applied successfully");
			
		} catch (Exception e) {
			map.put("progressInfo", "Failed restarting hub, error: " + e.getMessage());
			map.put("failed", true);
			req.getSession().setAttribute("params", map);
			res.sendRedirect(resultView);
			return null;
		}
		if (!restartRequired)
			map.put("progressInfo", "Communication settings are applied successfully");
		else
			map.put("progressInfo", "Communication settings are applied successfully.<br>Please restart the server and re-login to continue.");
		map.put("failed", false);
		req.getSession().setAttribute("params", map);
		res.sendRedirect(resultView);
		return null;
	}

	public void setResultView(String resultView) {
		this.resultView = resultView;
	}

	public void setContinueView(String continueView) {
		this.continueView = continueView;
	}
}
