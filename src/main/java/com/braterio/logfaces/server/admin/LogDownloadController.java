/*
 * Serves the server's internal log in two steps, driven by the session's "command" attribute. With
 * no command, a CommandLogDownload is created, executed and stored, and the browser goes to the
 * progress view. When a command is present it is taken out of the session. A finished
 * CommandLogDownload plus a "download" parameter streams the log as an attachment, while any other
 * case logs the request and starts a fresh download command.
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

/**
 * controller for internal log download (uses command pattern).
 *
 */
public class LogDownloadController implements Controller {

    private Logger log = Logger.getLogger(this.getClass().getName());

    private String successView;
    private String progressView;

    /**
     * Passed to each CommandLogDownload. ProgressController keeps the command in the session while
     * getDownloadLink() is non-null, which is how the later download request finds it.
     */
    private String downloadLink;
    private String layoutFormat;



    public ModelAndView handleRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {

        Command cmd = (Command)servletRequest.getSession().getAttribute("command");
        if(cmd == null){
            cmd = new CommandLogDownload(successView, downloadLink, layoutFormat);
            cmd.execute();
            servletRequest.getSession().setAttribute("command", cmd);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("progressInfo", cmd.getProgressInfo());
            servletRequest.getSession().setAttribute("params", params);
            servletResponse.sendRedirect(progressView);

            // should return null here
            return null;
        }

        // else - first, remove command
        servletRequest.getSession().removeAttribute("command");
        // planned log
        if(cmd instanceof CommandLogDownload && cmd.getStatus() == Command.STATUS.OK && servletRequest.getParameter("download") != null){
            //
            // serve log
            //
            servletResponse.setContentType("text/html");
            servletResponse.setHeader("Content-disposition", "attachment;filename=lfs-internal.log");
            // The length comes from the command's own file size, so the client knows how many
            // bytes to expect.
            servletResponse.setContentLength(((CommandLogDownload)cmd).getFileSize());

            // The writer wraps the response stream, and flushing then closing it pushes out
            // buffered text and ends the body.
            PrintWriter printWriter = new PrintWriter(servletResponse.getOutputStream());
            ((CommandLogDownload)cmd).getLog(printWriter);
            printWriter.flush();
            printWriter.close();

            // should return null here
            return null;
        }

        // Reached when the stored command is of another type, is not yet OK, or the request lacks
        // "download". The old command is already gone, so a new one replaces it.
        log.info("user from " + servletRequest.getRemoteAddr() + " downloads internal log");

        cmd = new CommandLogDownload(successView, downloadLink, layoutFormat);
        cmd.execute();
        servletRequest.getSession().setAttribute("command", cmd);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("progressInfo", cmd.getProgressInfo());

        servletRequest.getSession().setAttribute("params", params);
        servletResponse.sendRedirect(progressView);

        // should return null here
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
