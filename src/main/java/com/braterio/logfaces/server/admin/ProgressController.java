package com.braterio.logfaces.server.admin;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * controller for progress updates (uses command pattern).
 *
 */
public class ProgressController implements Controller {

    private String progressView;
    private String resultView;

    /**
     * BUSY renders progressView and keeps the command; FAILED drops it and redirects to
     * resultView; otherwise goes to the command's return view, or to resultView, keeping the
     * command only when it has a download link.
     */
    public ModelAndView handleRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {

        Command cmd = (Command)servletRequest.getSession().getAttribute("command");
        // With no command in the session this returns null and writes no response.
        if(cmd == null)
            return null;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("status", cmd.getStatus());
        params.put("progressInfo", cmd.getProgressInfo());

        // The command stays in the session while busy so the next poll finds it.
        if(cmd.getStatus() == Command.STATUS.BUSY)
            return new ModelAndView(progressView,  "params", params);

        // get continue view for back button
        params.put("returnView", cmd.getContinueView());

        if(cmd.getStatus() == Command.STATUS.FAILED){
            servletRequest.getSession().removeAttribute("command");
            params.put("failed", true);
            servletRequest.getSession().setAttribute("params", params);
            servletResponse.sendRedirect(resultView);
            return null;    // no view
        }else{
            // failed can have only continue view
            String retView = cmd.getReturnView();
            // The command is not removed from the session on this path.
            if(retView != null ){
                servletResponse.sendRedirect(retView);
                return null;    // no view
            }else{
                // Keeping the command lets LogDownloadController find it OK and stream the file
                // when the link is followed with "download".
                if(cmd.getDownloadLink() != null){
                    // leave command to successfully download result and show hr link to progress controller
                    params.put("downloadLink", cmd.getDownloadLink());
                }else{
                    // since only way to continue taken, can remove command from session
                    servletRequest.getSession().removeAttribute("command");
                }
            }
        }

        // regular OK exit to result view
        params.put("failed", false);
        // The result view reads these params from the session after the redirect.
        servletRequest.getSession().setAttribute("params", params);
        servletResponse.sendRedirect(resultView);
        return null;    // no view
    }

    public void setProgressView(String progressView) {
        this.progressView = progressView;
    }

    public void setResultView(String resultView) {
        this.resultView = resultView;
    }
}
