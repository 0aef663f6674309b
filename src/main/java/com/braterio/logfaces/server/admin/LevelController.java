/*
 * Prepares the level edit form by taking the level stored in the session, or else parsing the
 * "level" request parameter as an integer and converting it through LfsLevels. It writes that
 * level back to the session, then renders successView with the level's name, its numeric value and
 * the cancel view.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.log4j.LfsLevels;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * controller for level edit tab.
 *
 */
public class LevelController implements Controller {

    private String successView;
    private String cancelView;


    public ModelAndView handleRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("oncancel", cancelView);
        httpServletRequest.getSession().setAttribute("subtab", 1);

        // get level
        Level l = (Level)httpServletRequest.getSession().getAttribute("level");

        // A level already in the session takes priority over the request parameter; a missing or
        // non-numeric "level" parameter makes Integer.parseInt throw NumberFormatException.
        if(l == null){
            // take level from request parameter
            int levelValue = Integer.parseInt(httpServletRequest.getParameter("level"));
            l = LfsLevels.toLevel(levelValue);
        }

        // update session level
        httpServletRequest.getSession().setAttribute("level", l);

        params.put("levelName", l.toString());
        params.put("levelValue", l.toInt());


        return new ModelAndView(successView,  "params", params);
    }


    public void setSuccessView(String successView) {
        this.successView = successView;
    }


    public void setCancelView(String cancelView) {
        this.cancelView = cancelView;
    }

}
