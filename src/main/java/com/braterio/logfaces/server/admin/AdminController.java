/*
 * Builds the admin login page model: a params map holding whether the license enables the database
 * and reporting features, passed to the view set by setLoginView.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseManager;

import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Administrator controller.
 */
public class AdminController implements Controller {
    private String loginView;

    public ModelAndView handleRequest(HttpServletRequest request,
                                      HttpServletResponse response) {
        Map params = new HashMap();
        // The boolean results are autoboxed into the raw map, so the view reads them under these
        // two keys.
        params.put("databaseEnabled", LicenseManager.getInstance().supportsFeature(Feature.DATABASE));
        params.put("reportingEnabled", LicenseManager.getInstance().supportsFeature(Feature.REPORTING));
        return new ModelAndView(loginView, "params", params);
    }

    public void setLoginView(String loginView) {
        this.loginView = loginView;
    }
}
