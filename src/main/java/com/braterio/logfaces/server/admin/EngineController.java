/*
 * Starts or stops the engine through a command, with the direction fixed by the start flag, then
 * hands the browser to the progress view. As with the other command controllers, the command sits
 * in the session under "command" for ProgressController to poll, and its first progress text goes
 * into "params".
 */
package com.braterio.logfaces.server.admin;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * controller for engine control commands (uses command pattern).
 *
 */
public class EngineController implements Controller {

    /**
     * Defaults to false, so an instance configured without setStart issues only stop commands.
     */
    private boolean start = false;
    private String resultView;
    private String progressView;


    public ModelAndView handleRequest(HttpServletRequest servletRequest, HttpServletResponse httpServletResponse) throws Exception {

        Command cmd;
        if(start){
            cmd = new CommandEngineStart(resultView);
        }else{
            cmd = new CommandEngineStop(resultView);
        }

        servletRequest.getSession().setAttribute("command", cmd);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("progressInfo", cmd.getProgressInfo());

        // The command is already in the session at this point, so the progress page can find it.
        cmd.execute();
        servletRequest.getSession().setAttribute("params", params);
        httpServletResponse.sendRedirect(progressView);

        // should return null here
        return null;
    }

    public void setResultView(String resultView) {
        this.resultView = resultView;
    }

    public void setProgressView(String progressView) {
        this.progressView = progressView;
    }


    public void setStart(boolean start) {
        this.start = start;
    }
}
