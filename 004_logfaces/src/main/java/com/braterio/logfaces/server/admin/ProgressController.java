/*
 * Serves the progress page's polling. It reads "command" from the session and reports its status
 * and progress text. While the status is BUSY it renders the progress view again. Once the command
 * has finished, it puts "params" in the session and redirects to the result view. A failed command
 * is removed from the session, and a successful one stays only if it has a download link.
 */
package com.braterio.logfaces.server.admin;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class ProgressController implements Controller {
	private String progressView;
	private String resultView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Command c = (Command) request.getSession().getAttribute("command");

		// With no command in the session it returns null and writes nothing, so the response is
		// empty.
		if (c == null) {
			return null;
		}

		Map r = new HashMap();
		r.put("status", c.getStatus());
		r.put("progressInfo", c.getProgressInfo());

		if (c.getStatus() == Command.STATUS.BUSY) {
			return new ModelAndView(progressView, "params", r);
		}

		// The return view is only added once the command is no longer busy.
		r.put("returnView", c.getReturnView());

		if (c.getStatus() == Command.STATUS.FAILED) {
			request.getSession().removeAttribute("command");
			r.put("failed", true);

			request.getSession().setAttribute("params", r);
			response.sendRedirect(resultView);
			return null;
		}

		// Keeping the command in the session lets the next request to LogDownloadController find
		// it with status OK and stream the file.
		if (c.getDownloadLink() != null) {
			r.put("downloadLink", c.getDownloadLink());
		} else {
			request.getSession().removeAttribute("command");
		}

		r.put("failed", false);

		request.getSession().setAttribute("params", r);
		response.sendRedirect(resultView);
		return null;
	}

	public void setProgressView(String view) {
		this.progressView = view;
	}

	public void setResultView(String view) {
		this.resultView = view;
	}

}
