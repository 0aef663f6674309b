/*
 * Starts an e-mail test for the address in the "email" parameter and sends the browser to the
 * progress view. The command goes into the session under "command", where ProgressController reads
 * its status and progress text until it is no longer busy. The starting progress text goes into
 * "params".
 */
package com.braterio.logfaces.server.admin;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * controller for e-mail testing (uses command pattern).
 *
 */
public class EmailTestController implements Controller {

    private String resultView;
    private String progressView;

    public ModelAndView handleRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {

        Command cmd = new CommandTestEmail(resultView, servletRequest.getParameter("email"));
        servletRequest.getSession().setAttribute("command", cmd);

        Map<String, Object> params = new HashMap<String, Object>();
        // The progress text is read before execute(), so the page first shows the command's state
        // at its start.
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
