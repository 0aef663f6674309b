/*
 * Serves the admin status tab and a small session-based flow around it. renderStatus gathers menu,
 * revision, license, environment, database flags and platform info into one params map for the
 * "status" template. Actions that end in a message (clearing errors, any handled exception) put a
 * Result into the session under "result" and redirect to /result, which renders it. install stores
 * its command in the session under "command", where checkProgress later reads its progress text.
 * The controller bean itself is session-scoped.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.Revision;

import de.schlichtherle.license.LicenseContent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * This is the entry point controller which is invoked upon status tab click
 * It will forward to a template and put some data in it
 * 
 */
@Controller
@Scope("session")
@RequestMapping("")
public class StatusTabController {

	/**
	 * Instance logger named after the runtime class; handleError writes every caught exception
	 * here.
	 */
	private Logger log = LogManager.getLogger(this.getClass().getName());
	
	/*
	 * Load status tab
	 */
	@RequestMapping(value="/statusTab", method=RequestMethod.GET)
	public ModelAndView renderStatus(HttpServletRequest request, HttpServletResponse response) {

		// Every value the status template reads goes into this one map, exposed to the view under
		// the model key "params".
		Map<String, Object> params = new HashMap<String, Object>();
		
		// the menu
		params.put("menu", MenuModel.build(PageType.status));
		
		// server version
		params.put("version", Revision.getRevision().toString());
		
		DatabaseManager dbm = DatabaseManager.getInstance();
		
		LicenseManager licMgr = LicenseManager.getInstance();
		// A null license content means no license is installed, and the page shows a red "not
		// licensed" marker instead of license text.
		LicenseContent licContent = licMgr.getLicenseContent();
		if (licContent == null) {
			params.put("license", "<font color='red'>not licensed</font>");
		} else {
			// The license extra data is expected to be a Properties object carrying the "id" and
			// "licenseType" keys.
			String id = ((Properties)licContent.getExtra()).getProperty("id");
			String type = ((Properties)licContent.getExtra()).getProperty("licenseType");
			
			// Blank parts become empty strings but the single space separator always stays: a type
			// with a blank id gives the type plus a trailing space, and both blank give just " ".
			String licTxt = String.format("%s %s", 
					StringUtils.isBlank(type) ? "" : type, 
					StringUtils.isBlank(id) ? "" : id  
			);
			
			// The status only decides the markup around the same text: OK leaves it plain, WARN
			// wraps it in a blinking span, EXPIRED colours it red.
			switch (licMgr.getLicenseStatus()) {
				case OK:
					params.put("license", licTxt);
					break;
				case WARN:
					licTxt = String.format("<span class='blinkwarn'>%s</span>", licTxt);
					params.put("license", licTxt);
					break;
				case EXPIRED:
					licTxt = String.format("<font color='red'>%s</font>", licTxt);
					params.put("license", licTxt);
					break;
			}
		}
		
		// virtual engine check
		params.put("virt", EnvironmentPaths.isVmMode());
		
		// maintenance state
		params.put("maint", !dbm.isMaintenance());
		
		// did the database exceed max size?
		params.put("dbsize", dbm.isSizeExceeded() || dbm.isMaintenance());

		// operating system and java info
		params.put("os", String.format("%s (%s), %s, Java %s (%s)", 
			System.getProperty("os.name"),
			System.getProperty("os.version"),
			System.getProperty("os.arch"),
			System.getProperty("java.version"),
			java.nio.charset.Charset.defaultCharset().name()
		));
	    // When the database is not connected an empty map is supplied, so the template always
	    // receives a map of database properties.
	    params.put("dbinfo", dbm.isConnected() ? dbm.getDatabase().getProperties() : Maps.<String, String>newHashMap());
		return new ModelAndView("status", "params", params);
	}
	
	/*
	 * Show last errors
	 */
	@RequestMapping(value="/showLastErrors", method=RequestMethod.GET)
	public ModelAndView showLastErrors(HttpServletRequest request, HttpServletResponse response) {

		Map<String, Object> params = new HashMap<String, Object>();
		
		// the menu
		params.put("menu", MenuModel.build(PageType.none));
		
		// last errors
		params.put("lastErrors", ErrorReporter.getInstance().getLastErrors());

		// load
		return new ModelAndView("lasterrors", "params", params);
	}
	
	/*
	 * Reset last errors
	 */
	@RequestMapping(value="/resetLastErrors", method=RequestMethod.POST)
	public void resetLastErrors(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Empties the list that showLastErrors displays, then follows post/redirect/get: the
		// confirmation travels in the session and /result renders it, so reloading the result page
		// does not resend the POST.
		ErrorReporter.getInstance().clear();
		
		Result result = new Result();
		result.setInfo("Last errors are cleared");
		result.addLink("statusTab", "Continue");
		request.getSession().setAttribute("result", result);
		response.sendRedirect("result");
	}
	
	/*
	 * Starts online install
	 */
	@RequestMapping(value="/install", method=RequestMethod.GET)
	public ModelAndView install(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Read-only instances refuse to install; the thrown exception is caught by handleError and
		// shown as an error result.
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
			
		CommandInstallUpdate command = new CommandInstallUpdate("statusTab");
		// Stored in the session before execute so that /checkProgress requests can find this
		// command under the "command" key.
		request.getSession().setAttribute("command",  command);
		command.execute();
		return new ModelAndView("progress");
	}
	
	/*
	 * Long running request checks for progress
	 */
	@RequestMapping(value="/checkProgress", method=RequestMethod.GET)
	public void checkProgress(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// With no command in the session nothing is written and the response body stays empty.
		Command cmd = (Command)request.getSession().getAttribute("command");
		if (cmd != null) {
			response.getWriter().write(cmd.getProgress());
		}
	}
	
	/*
	 * Show out result page
	 */
	@RequestMapping(value="/result", method=RequestMethod.GET)
	public ModelAndView result(HttpServletRequest request, HttpServletResponse response) throws IOException {

		Map<String, Object> params = new HashMap<String, Object>();
		
		// the menu
		params.put("menu", MenuModel.build(PageType.none));
		
		// last result
		Result result = (Result)request.getSession().getAttribute("result");
		// Without a stored result, such as a direct visit in a fresh session, the user goes to
		// home; returning null tells Spring the response is already handled. The attribute is not
		// removed, so the same result shows again until it is replaced.
		if (result == null) {
			response.sendRedirect("home");
			return null;
		}
		
		params.put("result", result);

		// load
		return new ModelAndView("result", "params", params);
	}

	/**
	 * With no exception types given, Spring takes the handled type from the Exception parameter,
	 * so any exception thrown by this controller's handler methods ends up here.
	 */
	@ExceptionHandler
	public ModelAndView handleError(HttpServletRequest request, HttpServletResponse response, Exception e) {
		log.error(e.getMessage(), e);
		Result result = new Result();
		result.addLink("statusTab", "Continue");
		result.setError(String.format("Internal error: %s", e.getMessage()));
		request.getSession().setAttribute("result", result);
		// A failed redirect is ignored; returning null means no view is rendered either way.
		try {
			response.sendRedirect("result");
		} catch (IOException e1) {}
		
		return null;
	}
}
