/*
 * Changes a logger level through a CommandLoggerLevel and redirects to the progress view. The
 * command is left in the session under "command" for ProgressController, and its first progress
 * text under "params".
 */
package com.braterio.logfaces.server.admin;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * controller for changing logger level(uses command pattern).
 *
 */
public class LoggerLevelController implements Controller {

    private String resultView;
    private String progressView;

    public ModelAndView handleRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {

        String level = servletRequest.getParameter("level");
        // With no "level" parameter TRACE is used. A name log4j does not recognise, such as
        // "VERBOSE", becomes log4j's default of DEBUG, while "warn" maps to WARN.
        Command cmd = new CommandLoggerLevel(level==null?Level.TRACE:Level.toLevel(level), resultView);
        servletRequest.getSession().setAttribute("command", cmd);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("progressInfo", cmd.getProgressInfo());

        cmd.execute();
        servletRequest.getSession().setAttribute("params", params);
        servletResponse.sendRedirect(progressView);

        // should return null here
        return null;
    }


    public void setResultView(String resultView) {
        this.resultView = resultView;
    }

    public void setProgressView(String progressView) {
        this.progressView = progressView;
    }
}
