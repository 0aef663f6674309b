package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Administrator controller.
 */
public class AdminController implements Controller {
    private String loginView;

    /**
     * License features are read on every request, so the view reflects the current license. The
     * map reaches the view under the name params.
     */
    public ModelAndView handleRequest(HttpServletRequest request,
                                      HttpServletResponse response) {
        Map params = new HashMap();
        params.put("databaseEnabled", LicenseService.getInstance().hasFeature(Feature.DATABASE));
        params.put("reportingEnabled", LicenseService.getInstance().hasFeature(Feature.REPORTING));
        return new ModelAndView(loginView, "params", params);
    }

    public void setLoginView(String loginView) {
        this.loginView = loginView;
    }
}
