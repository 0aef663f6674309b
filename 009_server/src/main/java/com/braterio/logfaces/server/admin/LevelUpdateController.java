/*
 * Replaces the level being edited with one built from the submitted name and value. The form is
 * checked first. Then the level held in the session under "level" (put there by
 * LevelAddController, for example) is removed, the new level is added and c.a().d() is called. Any
 * exception sends the user to the "result" page with the error text and "editLevel" as the way
 * back. On success the session's "level" is cleared and the browser goes to the success view.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.conf.c;
import com.braterio.logfaces.server.log4j.LfsLevels;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * controller for level update.
 *
 */
public class LevelUpdateController implements Controller {

    private Logger log = Logger.getLogger(this.getClass().getName());

    private String successView;

    /**
     * Written by validate() and read in handleRequest(); they are fields of the controller
     * instance, not of the request, so handleRequest is synchronized.
     */
    private String levelName;
    private int levelValue;


    public synchronized ModelAndView handleRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {

        httpServletRequest.getSession().setAttribute("subtab", 1);

        try{
            validate(httpServletRequest);

            // clear previous level
            Level l = (Level)httpServletRequest.getSession().getAttribute("level");
            if(l != null){
                LfsLevels.removeLevel(l.toInt());
            }

            // create level and update persistent data
            LfsLevels.addLevel(this.levelName, this.levelValue);
            c.a().d();

        }catch(Exception e){
            log.error(e.getMessage(), e);

			// The "level" attribute stays in the session on this path, so returning to "editLevel"
			// edits the same level again.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("returnView", "editLevel");
            params.put("progressInfo", e.getMessage());
            params.put("failed", true);
            httpServletRequest.getSession().setAttribute("params", params);
            httpServletResponse.sendRedirect("result");

            // should return null here
            return null;
        }

        httpServletRequest.getSession().removeAttribute("level");
        httpServletResponse.sendRedirect(successView);

        // should return null here
        return null;
    }

    private void validate(HttpServletRequest httpServletRequest) throws Exception {

        this.levelName = httpServletRequest.getParameter("levelName").trim();

        // The name is trimmed first, so input of only spaces counts as empty.
        if(levelName.length() == 0)
            throw new Exception("Level should have a name");

        try{
            this.levelValue = Integer.parseInt(httpServletRequest.getParameter("levelValue").trim());

            // Values from 0 up pass, while a negative number such as -5 and text such as "3.5"
            // both end in the same message below.
            if(levelValue < 0)
                throw new Exception();
        }catch (Exception e){
            throw new Exception("Level value should be positive whole number");
        }
    }


    public void setSuccessView(String successView) {
        this.successView = successView;
    }

}
