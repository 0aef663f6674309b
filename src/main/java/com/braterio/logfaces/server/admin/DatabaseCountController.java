package com.braterio.logfaces.server.admin;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Controller for count database Action
 * 
 */
public class DatabaseCountController implements Controller
{
    /**
     * property pointing to result view
     */
    private String resultView;
    /**
     * property pointing to progress view
     */
    private String progressView;

    /**
     * Constructor
     */
    public DatabaseCountController()
    {
        super();
    }

    /**
     * Creating count database command and running it,
     * then redirects to progress view
     */
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // prepare count database task
        Command command = new CommandDatabaseCount(resultView);

        // place it in session as command attribute
        request.getSession().setAttribute("command", command);

        // keep local data
        Map<String, String> params = new HashMap<String, String>();
        // update with initial progress info
        params.put("progressInfo", command.getProgressInfo());

        // run the command
        command.execute();

        // update session with view data
        request.getSession().setAttribute("params", params);

        // redirect to progress view
        response.sendRedirect(progressView);

        // The command is placed in the session so the progress view can follow it after the
        // redirect. params holds the progress text as read before execute, and later updates live
        // only on the command. null means no view is rendered, because sendRedirect has already
        // committed the response.
        return null;
    }

    /**
     * @param resultView The resultView to set.
     */
    public void setResultView(String resultView)
    {
        this.resultView = resultView;
    }

    /**
     * @param progressView The progressView to set.
     */
    public void setProgressView(String progressView)
    {
        this.progressView = progressView;
    }
}
