/*
 * Prepares the trigger edit page. If the session already holds a trigger appender under
 * "perspective", such as one just created by the add controller, its trigger and filters are
 * shown. Otherwise the trigger named by the "name" request parameter is fetched from the trigger
 * registry and placed in the session for the later update. Its value object and filter list are
 * then put into the model.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.TriggerRegistry;
import com.braterio.logfaces.server.alerts.TriggerAppender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class TriggerController implements Controller {
    private String successView;

    public ModelAndView handleRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

        Map params = new HashMap();
        params.put("title", "NOTIFICATION TRIGGER");

        TriggerAppender appender = (TriggerAppender) httpServletRequest.getSession().getAttribute("perspective");

        if (appender != null) {
            params.put("trigger", appender.getTriggerBuffer().getTrigger());
            List filters = new ArrayList();
            // The filter array from the settings is copied into a new list, so the view always
            // receives a list.
            filters.addAll(Arrays.asList(appender.getSettings().getFilters()));
            params.put("filters", filters);
        } else {
            String nameAttr = httpServletRequest.getParameter("name");
            // Putting the registry's appender into the session lets the update controller edit it
            // when the form is submitted.
            httpServletRequest.getSession().setAttribute("perspective", TriggerRegistry.getInstance().getTrigger(nameAttr));
            params.put("trigger", TriggerRegistry.getInstance().getTriggerVO(nameAttr));
            params.put("filters", TriggerRegistry.getInstance().getFilterList(nameAttr));
        }

        return new ModelAndView(successView, "params", params);
    }

    /**
     * @param successView The successView to set.
     */
    public void setSuccessView(String successView) {
        this.successView = successView;
    }
}
