/*
 * Renders the tools tab. While the engine is stopped it shows the "notfeatured" page with a
 * message; otherwise it picks the active sub tab and loads the patterns file text for the "tools"
 * template. The sub tab comes from the request parameter first, then from a one-shot session
 * attribute, and defaults to 0.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.conf.EnvironmentPaths;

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

@Controller
@Scope("session")
@RequestMapping("")
public class ToolsTabController {
	private static final Logger log = LogManager.getLogger(ToolsTabController.class);

	/**
	 * Load tools tab
	 */
    @RequestMapping(value="/toolsTab", method=RequestMethod.GET)
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) {
		// will be used by template
		Map<String, Object> params = new HashMap<String, Object>();
		
		// menu
		params.put("menu", MenuModel.build(PageType.tools));
		
		// engine must be running
		if (!EngineManager.getInstance().isRunning()) {
			// Early return: no sub tab or patterns are computed while the engine is stopped.
			params.put("message", "Engine is not running, please start the engine from status tab or restart the server.");
			return new ModelAndView("notfeatured", "params", params);
		}

		// sub tab number
		params.put("subtab", 0);
		
		// sub tab from request parameter or from session
		if (request.getParameter("subtab") != null) {
			// A non-numeric subtab parameter makes parseInt throw NumberFormatException, which
			// this method does not catch.
			params.put("subtab", Integer.parseInt(request.getParameter("subtab")));
		} else if (request.getSession().getAttribute("subtab") != null) {
			params.put("subtab", request.getSession().getAttribute("subtab"));
		}
		// The session value is removed on every visit, so once set it only affects the next tools
		// tab load.
		request.getSession().removeAttribute("subtab");

		// read patterns file
		StringBuffer buffer = new StringBuffer();
		String fileName = EnvironmentPaths.getPatternsFile();
		// The file is decoded with the platform default charset, and each line is re-terminated
		// with the platform line separator via %n, so a file with \r\n endings read on a Unix host
		// comes back with \n.
		try {
			FileInputStream fileInputStream = new FileInputStream(new File(fileName));
			BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
			String strLine = null;
			while ((strLine = reader.readLine()) != null)   {
				buffer.append(String.format("%s%n", strLine));
			}
			reader.close();
			params.put("patterns", buffer.toString());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			params.put("patterns", "");
		}
		
		return new ModelAndView("tools", "params", params);
    }
}
