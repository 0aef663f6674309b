/*
 * Renders the Tools tab, but only while the engine is running. It chooses which subtab to show and
 * loads the current patterns file as text for display. The subtab can come from a request
 * parameter or from a one-shot session attribute.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.Engine;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.conf.FilePaths;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for Tools tab
 */
@Controller
@Scope("session")
@RequestMapping("")
public class ToolsTabController {

    private static final Logger log = LogManager.getLogger(ToolsTabController.class);

    @RequestMapping(value = "/toolsTab", method = RequestMethod.GET)
    public ModelAndView handleRequest(HttpServletRequest request,
                                      HttpServletResponse response) {

        Map<String, Object> params = new HashMap<String, Object>();
        MenuModel menuModel = MenuModel.build(PageType.tools);
        params.put("menu", menuModel);

        //show tool page only if the engine running
        if (!Engine.getInstance().isRunning()) {
            params.put("message", "Engine is not running, please start the engine from status tab or restart the server.");
            return new ModelAndView("notfeatured", "params", params);
        }

        // Subtab precedence is the request parameter, then the session attribute, then 0. For
        // example, ?subtab=2 wins over a stored 1.
        params.put("subtab", 0);
        if (request.getParameter("subtab") != null) {
            params.put("subtab", Integer.parseInt(request.getParameter("subtab")));
        } else if (request.getSession().getAttribute("subtab") != null) {
            params.put("subtab", request.getSession().getAttribute("subtab"));
        }
        // The session value is removed on every render, so it applies to one page load only.
        request.getSession().removeAttribute("subtab");

        //read current patterns to display
        StringBuffer sb = new StringBuffer();
        String fileName = FilePaths.getPatternsFile();
        try {
            FileInputStream fis = new FileInputStream(new File(fileName));
            BufferedReader b = new BufferedReader(new InputStreamReader(fis));
            BufferedReader in = null;
            String line;
            // Each line is re-terminated with the platform line separator through %n, so non-empty
            // text always ends with one.
            while ((line = b.readLine()) != null) {
                sb.append(String.format("%s%n", line));
            }
            b.close();
            params.put("patterns", sb.toString());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            params.put("patterns", "");
        }
        return new ModelAndView("tools", "params", params);
    }
}
