/*
 * Serves the admin license tab from a session-scoped Spring controller. A GET builds a map of
 * display strings from LicenseService's current license and renders the license view. A POST takes
 * the first uploaded multipart file, installs its bytes as a license, stores a Result in the
 * session and redirects to the result page. Any exception from either handler reaches handleError,
 * which logs it, stores an error Result under the same session key and redirects to the same page.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.LfsEngine;
import com.braterio.logfaces.server.features.LicenseService;

import de.schlichtherle.license.LicenseContent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@Scope("session")
@RequestMapping("")
public class LicenseTabController {
    /**
     * Logger named after the runtime class, created for each controller instance.
     */
    private Logger log = LogManager.getLogger(getClass().getName());

    @RequestMapping(value = "/licenseTab", method = RequestMethod.GET)
    public ModelAndView render(HttpServletRequest request, HttpServletResponse response) {
        LicenseService ls = LicenseService.getInstance();
        LicenseContent c = ls.getLicenseContent();
        Map<String, Object> params = new HashMap<>();

        params.put("menu", MenuModel.build(PageType.license));
        // A null license content means no license is installed; the else branch then fills every
        // key with a placeholder or empty string, so the view finds the same keys either way.
        if (c != null) {
            SimpleDateFormat dt = new SimpleDateFormat("dd-MMM-yyyy");

            params.put("licenseHolder", c.getHolder());
            // A license without an end date shows as unlimited.
            params.put("validUntil",
                    c.getNotAfter() == null ? "unlimited" : dt.format(c.getNotAfter()));
            params.put("validSince", dt.format(c.getIssued()));
            // The license extra data is cast to Properties; any other type throws
            // ClassCastException, which handleError reports as an invalid license.
            params.put("licenseType", ((Properties) c.getExtra()).getProperty("licenseType"));
            // Integer.MAX_VALUE marks an unlimited count; other values become plain text, and
            // inflow is formatted in megabytes, so 500 becomes "500 MB".
            params.put("nofApplications",
                    ls.getNofApplications() == Integer.MAX_VALUE ? "unlimited"
                            : "" + ls.getNofApplications());
            params.put("nofClients",
                    ls.getNofClients() == Integer.MAX_VALUE ? "unlimited" : "" + ls.getNofClients());
            params.put("inflow", ls.getInflow() == Integer.MAX_VALUE ? "unlimited"
                    : String.format("%d MB", ls.getInflow()));
            String lid = ((Properties) c.getExtra()).getProperty("id");
            params.put("licenseID", lid == null ? "-" : lid);

            // Only OK, WARN and EXPIRED set maintPeriod, as an HTML fragment; any other status
            // leaves the key out. The warning and expiry links use a support URL taken from a
            // system property, falling back to a built-in default.
            switch (ls.getLicenseStatus()) {
            case OK: {
                params.put("maintPeriod", String.format(
                        "<font color='green'>support for this license will end on %s</font>",
                        dt.format(ls.getMaintPlanDate())));
                break;
            }
            case WARN: {
                params.put("maintPeriod",
                        String.format(
                                "<span class='blinkwarn'>support for this license expires on %s</span> <a target='new' href='%s'>Click here to make an enquiry</a>",
                                dt.format(ls.getMaintPlanDate()), System.getProperty(
                                        "com.braterio.logfaces.url.support",
                                        "https://support.example/servicedesk/customer/portals")));
                break;
            }
            case EXPIRED: {
                params.put("maintPeriod",
                        String.format(
                                "<font color='red'>support for this license is expired on %s</font> <a target='new' href='%s'>Click here to make an enquiry</a>",
                                dt.format(ls.getMaintPlanDate()), System.getProperty(
                                        "com.braterio.logfaces.url.support",
                                        "https://support.example/servicedesk/customer/portals")));
                break;
            }
            default:
                break;
            }
        } else {
            params.put("licenseType", "no license");
            params.put("licenseID", "");
            params.put("licenseHolder", "");
            params.put("validUntil", "");
            params.put("validSince", "");
            params.put("maintPeriod", "");
            params.put("nofApplications", "");
            params.put("nofClients", "");
            params.put("inflow", "");

        }
        return new ModelAndView("license", "params", params);
    }

    /**
     * SneakyThrows lets the checked exceptions thrown below escape without a throws clause, so
     * they reach handleError.
     */
    @SneakyThrows
    @RequestMapping(value = "/licenseInstall", method = RequestMethod.POST)
    public void install(HttpServletRequest request, HttpServletResponse response) {
        // The read-only check runs before the upload is parsed, so an immutable server rejects the
        // request before touching its body.
        if (ServerConfig.isReadOnly()) {
            throw new Exception("This server instance is immutable");
        }

        request.getSession().setAttribute("licenseInstallMessage", null);

        DiskFileItemFactory dfif = new DiskFileItemFactory();
        ServletFileUpload u = new ServletFileUpload(dfif);
        // Only the first part of the multipart request is used; a request with no parts makes
        // next() throw NoSuchElementException, which handleError reports.
        FileItem item = u.parseRequest(request).iterator().next();

        if (item == null) {
            throw new Exception("invalid content");
        }

        byte[] v = item.get();

        if (v == null || v.length == 0) {
            throw new Exception("invalid content");
        }

        // A failure while installing propagates to handleError, whose message then says the
        // license is invalid.
        LicenseService.getInstance().installLicense(v);
        log.info("new license installed successfully");

        Result r = new Result();

        r.addLink("licenseTab", "Continue");
        request.getSession().setAttribute("result", r);

        // The info text adds a hint to start the engine when LfsEngine reports it inactive.
        r.setInfo("License is installed successfully, thank you for using logFaces!"
                + (!LfsEngine.getInstance().isActive() ? "<br>Please start the engine from status tab." : ""));

        response.sendRedirect("result");
    }

    /**
     * Handles exceptions from this controller's handlers. The message depends only on the
     * read-only flag, so every other failure, render included, reads as an invalid license. It
     * redirects and returns null, and an IOException from the redirect is ignored.
     */
    @ExceptionHandler(Exception.class)
    public ModelAndView handleError(HttpServletRequest req, HttpServletResponse response,
            Exception exception) {
        log.error(exception.getMessage(), exception);

        Result r = new Result();

        r.addLink("licenseTab", "Continue");
        r.setError(ServerConfig.isReadOnly() ? "This server instance is immutable"
                : "This license is invalid");
        req.getSession().setAttribute("result", r);

        try {
            response.sendRedirect("result");
        } catch (IOException e) {
        }
        return null;
    }

}
