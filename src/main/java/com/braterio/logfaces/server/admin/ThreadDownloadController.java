/*
 * Serves a thread dump over two requests linked by the session attribute "command". The first
 * request runs a CommandThreadDumpToFile, stores it in the session and redirects to the progress
 * view. A later request with a download parameter streams the finished dump as an attachment. The
 * views and the link come in through the setters.
 */
package com.braterio.logfaces.server.admin;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class ThreadDownloadController implements Controller {
	
	private static Logger log = Logger.getLogger(ThreadDownloadController.class.getName());
	
	private String successView, progressView, downloadLink;
	
	@Override
	public ModelAndView handleRequest(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception {
		// The session attribute decides the step; null means no dump has been started in this
		// session.
		Command command = (Command)httpservletrequest.getSession().getAttribute("command");
		
		if (command == null) {
			log.info("user from " + httpservletrequest.getRemoteAddr() + " downloads thread dump");
			
			command = new CommandThreadDumpToFile(successView, downloadLink);
			command.execute();
			httpservletrequest.getSession().setAttribute("command", command);
			
			Map params = new HashMap();
			params.put("progressInfo", command.getProgressInfo());
			
			httpservletrequest.getSession().setAttribute("params", params);
			httpservletresponse.sendRedirect(progressView);
			// Returning null tells Spring MVC the response is already handled, here by the
			// redirect, so no view is resolved.
			return null;
		}
		
		// The command is removed before any check, so each stored command serves at most one later
		// request.
		httpservletrequest.getSession().removeAttribute("command");
		
		// Only a successful dump requested with a download parameter is sent. Any other case, such
		// as a failed dump or a request without the parameter, falls through and starts a new
		// dump.
		if (command instanceof CommandThreadDumpToFile && command.getStatus() == Command.STATUS.OK &&
			httpservletrequest.getParameter("download") != null) {
			httpservletresponse.setContentType("text/html");
			httpservletresponse.setHeader("Content-disposition","attachment;filename=lfs-threads.txt");
			httpservletresponse.setContentLength(((CommandThreadDumpToFile)command).getFileSize());
			
			PrintWriter writer = new PrintWriter(httpservletresponse.getOutputStream());
			
			((CommandThreadDumpToFile)command).getDumpContent(writer);
			writer.flush();
			writer.close();
			
			return null;
		}
		
		log.info("user from " + httpservletrequest.getRemoteAddr() + " downloads thread dump");
		
		command = new CommandThreadDumpToFile(successView, downloadLink);
		command.execute();
		httpservletrequest.getSession().setAttribute("command", command);
		
		Map params = new HashMap();
		params.put("progressInfo", command.getProgressInfo());
		
		httpservletrequest.getSession().setAttribute("params", params);
		httpservletresponse.sendRedirect(progressView);
		
		return null;
	}
	
	public void setSuccessView(String successView) {
		this.successView = successView;
	}

	public void setProgressView(String progressView) {
		this.progressView = progressView;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

}
