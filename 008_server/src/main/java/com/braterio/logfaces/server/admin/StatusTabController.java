/*
 * Serves the admin status page and the shared result page used by its actions. renderStatus
 * gathers menu, revision, license, platform and database details into one params map for the
 * "status" view. Actions store a Result in the HTTP session and redirect to /result, which reads
 * it back and renders it. handleError sends any exception from these handlers down the same route,
 * including checked ones let through by @SneakyThrows. install and checkProgress share a Command
 * through the session attribute "command", and the controller itself is session-scoped.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.conf.FilePaths;
import com.braterio.logfaces.server.conf.ServerSettings;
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

import lombok.SneakyThrows;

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
 * Controller for Server Status tab
 */
@Controller
@Scope("session")
@RequestMapping("")
public class StatusTabController {

    private Logger log = LogManager.getLogger(getClass().getName());

    /**
     * Each entry put into params becomes part of the single "params" model object that the status
     * view reads.
     */
    @RequestMapping(value = "/statusTab", method = RequestMethod.GET)
    public ModelAndView renderStatus(HttpServletRequest request,
                                     HttpServletResponse response) {
        Map<String, Object> params = new HashMap<String, Object>();

        //menu
        MenuModel menuModel = MenuModel.build(PageType.status);
        params.put("menu", menuModel);

        params.put("version", Revision.getRevision().toString());

        //db status
        DatabaseManager dbManager = DatabaseManager.getInstance();

        //license info
        LicenseManager lm = LicenseManager.getInstance();
        // A null license content means no license is loaded, and the page then shows a red "not
        // licensed" label instead of type and id.
        LicenseContent lc = lm.getLicenseContent();
        if (lc == null) {
            params.put("license", "<font color='red'>not licensed</font>");
        } else {
            // The license extra data is cast to Properties, and its id and licenseType keys supply
            // the text that is shown.
            String licenseId = ((Properties) lc.getExtra()).getProperty("id");
            String licenseType = ((Properties) lc.getExtra()).getProperty("licenseType");
            // Blank parts become empty strings but the separating space stays. For example, type
            // "trial" with no id gives "trial ", and neither part gives " ".
            String licenseInfo = String.format("%s %s", StringUtils.isBlank(licenseType) ? "" : licenseType, StringUtils.isBlank(licenseId) ? "" : licenseId);
            // The status picks the markup: OK shows the text plain, WARN wraps it in a blinking
            // warning span, and EXPIRED shows it in red.
            switch (lm.getLicenseStatus()) {
                case OK:
                    params.put("license", licenseInfo);
                    break;
                case WARN:
                    params.put("license", String.format("<span class='blinkwarn'>%s</span>", licenseInfo));
                    break;
                case EXPIRED:
                    params.put("license", String.format("<font color='red'>%s</font>", licenseInfo));
                    break;
            }
        }
        params.put("virt", FilePaths.getVirtualization());
        // Maintenance controls are offered only when the storage is not MongoDB.
        params.put("maint", !dbManager.isMongoStorage());
        // Database size is shown when the database is reachable, and always for MongoDB storage.
        params.put("dbsize", dbManager.isAvailable() || dbManager.isMongoStorage());
        // Produces "<os.name> (<os.version>), <os.arch>, Java <java.version> (<default charset>)"
        // from JVM system properties.
        params.put("os", String.format("%s (%s), %s, Java %s (%s)",
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch"),
                System.getProperty("java.version"),
                Charset.defaultCharset().name()));

        // Database info is queried only once the manager has started; otherwise the view gets an
        // empty map.
        params.put("dbinfo", dbManager.isStarted() ? dbManager.getStorage().getDatabaseInfo() : Maps.newHashMap());

        return new ModelAndView("status", "params", params);
    }

    @RequestMapping(value = "/showLastErrors", method = RequestMethod.GET)
    public ModelAndView showLastErrors(HttpServletRequest request,
                                       HttpServletResponse response) {
        Map<String, Object> params = new HashMap<String, Object>();

        //menu
        MenuModel menuModel = MenuModel.build(PageType.none);
        params.put("menu", menuModel);

        params.put("lastErrors", ErrorReporter.getInstance().getLastErrors());

        return new ModelAndView("lasterrors", "params", params);
    }

    @SneakyThrows
    @RequestMapping(value = "/resetLastErrors", method = RequestMethod.POST)
    public void resetLastErrors(HttpServletRequest request, HttpServletResponse response) {
        // Clears the errors the reporter has kept, then parks the message in the session and sends
        // the browser to /result, which it loads with a GET.
        ErrorReporter.getInstance().clearLastErrors();

        Result result = new Result();
        result.setInfo("Last errors are cleared");
        result.addLink("statusTab", "Continue");
        request.getSession().setAttribute("result", result);
        response.sendRedirect("result");
    }

    @SneakyThrows
    @RequestMapping(value = "/install", method = RequestMethod.GET)
    public ModelAndView install(HttpServletRequest request,
                                HttpServletResponse response) {
        // Immutable instances refuse installs. The exception reaches handleError, which shows it
        // on the result page.
        if (ServerSettings.isImmutable()) {
            throw new Exception("This server instance is immutable");
        }
        CommandInstallUpdate command = new CommandInstallUpdate("statusTab");
        // The command goes into the session before execute() so that /checkProgress, which reads
        // the same attribute, can report its progress.
        request.getSession().setAttribute("command", command);
        command.execute();
        return new ModelAndView("progress");
    }

    @SneakyThrows
    @RequestMapping(value = "/checkProgress", method = RequestMethod.GET)
    public void checkProgress(HttpServletRequest request, HttpServletResponse response) {
        // With no command in the session, the response body is left empty.
        Command command = (Command) request.getSession().getAttribute("command");
        if (command != null) {
            response.getWriter().write(command.getProgress());
        }
    }

    @SneakyThrows
    @RequestMapping(value = "/result", method = RequestMethod.GET)
    public ModelAndView result(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> params = new HashMap<String, Object>();
        MenuModel menuModel = MenuModel.build(PageType.none);
        params.put("menu", menuModel);
        // The result is read but not removed, so revisiting /result shows the same message;
        // without one, the browser is sent to /home.
        Result result = (Result) request.getSession().getAttribute("result");
        if (result == null) {
            response.sendRedirect("home");
            return null;
        }
        params.put("result", result);

        return new ModelAndView("result", "params", params);
    }

    @ExceptionHandler
    public ModelAndView handleError(HttpServletRequest request, HttpServletResponse response, Exception e) {
        // Logs the full stack trace, then turns the exception message into an error Result with a
        // link back to the status tab.
        log.error(e.getMessage(), e);
        Result result = new Result();
        result.addLink("statusTab", "Continue");
        result.setError(String.format("Internal error: %s", e.getMessage()));
        request.getSession().setAttribute("result", result);
        // Returning null tells Spring the response was handled here, since a redirect has been
        // sent; a failed redirect is ignored.
        try {
            response.sendRedirect("result");
        } catch (IOException e1) {

        }
        return null;
    }
}
