/*
 * Removes the level whose integer value arrives in the "level" request parameter, then calls
 * c.a().d() and redirects to the configured success view, keeping the admin page on sub-tab 1
 * through the session.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.conf.c;
import com.braterio.logfaces.server.log4j.LfsLevels;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * controller for removing level.
 *
 */
public class LevelRemoveController implements Controller {

    private String successView;


    public ModelAndView handleRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {

        httpServletRequest.getSession().setAttribute("subtab", 1);

        String cmd = httpServletRequest.getParameter("level");
        // A missing or non-numeric parameter makes parseInt throw, so no level is removed and no
        // redirect is sent.
        LfsLevels.removeLevel(Integer.parseInt(cmd));
        c.a().d();

        httpServletResponse.sendRedirect(successView);

        // should return null here
        return null;
    }


    public void setSuccessView(String successView) {
        this.successView = successView;
    }

}
