/*
 * Begins adding a new level by storing Level.OFF in the session under "level" and redirecting to
 * the success view, with the page kept on sub-tab 1.
 */
package com.braterio.logfaces.server.admin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * controller for new level.
 *
 */
public class LevelAddController implements Controller {

    private String successView;


    public ModelAndView handleRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {

        httpServletRequest.getSession().setAttribute("subtab", 1);

        // LevelUpdateController later removes whatever level this attribute holds before adding
        // the submitted one.
        Level l = Level.OFF;
        httpServletRequest.getSession().setAttribute("level", l);

        httpServletResponse.sendRedirect(successView);

        // we shouldn't return anything here
        return null;
    }


    public void setSuccessView(String successView) {
        this.successView = successView;
    }

}
