/*
 * Deletes the trigger named by the "name" request parameter from the trigger registry, commits the
 * server configuration and redirects to the success view.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.TriggerRegistry;
import com.braterio.logfaces.server.config.ServerConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class TriggerRemoveController implements Controller {
    private static Logger log = Logger.getLogger(TriggerRemoveController.class.getName());
    private String successView;

    public ModelAndView handleRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws Exception {
        String nameAttr = httpServletRequest.getParameter("name");
        log.info("user from " + httpServletRequest.getRemoteAddr() + " removes trigger: " + nameAttr);
        TriggerRegistry.getInstance().removeTrigger(nameAttr);
        // The commit comes after the removal, so the saved configuration no longer contains the
        // trigger.
        ServerConfig.getInstance().commit();
        // The response is a redirect, so no model is returned.
        httpServletResponse.sendRedirect(successView);
        return null;
    }

    /**
     * @param successView The successView to set.
     */
    public void setSuccessView(String successView) {
        this.successView = successView;
    }
}
