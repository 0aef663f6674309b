/*
 * Serves the internal log in two steps. The first request builds a CommandLogDownload, runs it,
 * stores it in the session under "command" and redirects to the progress view. Once
 * ProgressController sees it finished with a download link, it leaves the command in the session.
 * A later request that carries the "download" parameter then streams the log as an attachment.
 * Every other case drops the session command and starts a new log command.
 */
package com.braterio.logfaces.server.admin;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class LogDownloadController implements Controller {

	private static Logger log = Logger.getLogger(LogDownloadController.class
			.getName());

	private String successView;
	private String progressView;
	private String downloadLink;
	private String layoutFormat;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// The session command may belong to another controller, such as an engine start, which is
		// why it is checked with instanceof below.
		Command c = (Command) request.getSession().getAttribute("command");

		if (c == null) {
			log.info("user from " + request.getRemoteAddr()
					+ " downloads internal log");

			c = new CommandLogDownload(successView, downloadLink, layoutFormat);
			c.execute();

			request.getSession().setAttribute("command", c);

			Map r = new HashMap();
			r.put("progressInfo", c.getProgressInfo());
			request.getSession().setAttribute("params", r);
			response.sendRedirect(progressView);

		} else {
			// Removed before anything else, so a finished command is streamed at most once.
			request.getSession().removeAttribute("command");

			// Only a finished, successful log command can be streamed. A busy one, a failed one or
			// another kind of command falls through and is replaced.
			if (c instanceof CommandLogDownload && c.getStatus() == Command.STATUS.OK) {
				String download = request.getParameter("download");

				// Without the download parameter, the request counts as a new download request.
				if (download != null) {
					response.setContentType("text/html");
					response.setHeader("Content-disposition",
							"attachment;filename=lfs-internal.log");
					// The length comes from the command, so it has to match what getLog writes, or
					// the client may cut the file short or wait for more bytes.
					response.setContentLength(((CommandLogDownload) c)
							.getFileSize());
					// A PrintWriter over the raw stream encodes with the platform default charset.
					PrintWriter w = new PrintWriter(response.getOutputStream());
					((CommandLogDownload) c).getLog(w);
					w.flush();
					w.close();
					// The body is already written, so returning null ends the request here.
					return null;
				}
			}

			// These are the same steps as the first branch, repeated after the old command has
			// been dropped.
			log.info("user from " + request.getRemoteAddr()
					+ " downloads internal log");

			c = new CommandLogDownload(successView, downloadLink, layoutFormat);
			c.execute();

			request.getSession().setAttribute("command", c);

			Map r = new HashMap();
			r.put("progressInfo", c.getProgressInfo());
			request.getSession().setAttribute("params", r);
			response.sendRedirect(progressView);
		}

		return null;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

	public synchronized void setLayoutFormat(String layoutFormat) {
		this.layoutFormat = layoutFormat;
	}

	public void setProgressView(String progressView) {
		this.progressView = progressView;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

}
