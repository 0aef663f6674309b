/*
 * Starts or stops the engine, depending on the start flag that setStart fixes for each controller
 * instance. The chosen command is stored in the session under "command" and its progress text
 * under "params". The command is then executed and the browser is redirected to the progress view.
 * ProgressController then polls the same session command.
 */
package com.braterio.logfaces.server.admin;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class EngineController implements Controller {

	private static Logger log = Logger.getLogger(EngineController.class
			.getName());

	/**
	 * True builds CommandEngineStart and false builds CommandEngineStop; nothing changes it per
	 * request.
	 */
	private boolean start;

	private String resultView;
	private String progressView;

	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Command command;

		if (start) {
			log.info("user from " + request.getRemoteAddr()
					+ " starts the engine");

			command = new CommandEngineStart(resultView);
		} else {
			log.info("user from " + request.getRemoteAddr()
					+ " stops the engine");

			command = new CommandEngineStop(resultView);
		}

		// Stored before execute(), so the progress page can find it and poll its status.
		request.getSession().setAttribute("command", command);

		Map r = new HashMap();
		// The progress text is read before execute(), so the first page shows what the command
		// reports before it runs.
		r.put("progressInfo", command.getProgressInfo());

		command.execute();

		request.getSession().setAttribute("params", r);
		response.sendRedirect(progressView);

		return null;
	}

	public void setResultView(String resultView) {
		this.resultView = resultView;
	}

	public void setProgressView(String progressView) {
		this.progressView = progressView;
	}

	public void setStart(boolean b) {
		this.start = b;
	}

}
