/*
 * Starts the creation of a new notification trigger by building a trigger value object with
 * default settings and wrapping it in a trigger appender that has a buffer and a catch-all include
 * filter. The appender is stored in the session under "perspective", and the browser is redirected
 * to the success view. Nothing is registered or saved here; the edit and update controllers pick
 * up that session attribute later.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.alerts.TriggerAppender;
import com.braterio.logfaces.server.alerts.TriggerBuffer;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;
import com.braterio.logfaces.server.vo.TriggerVO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class TriggerAddController implements Controller {
    private static Logger log = Logger.getLogger(TriggerAddController.class.getName());
    private String successView;

    public ModelAndView handleRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws Exception {
        // Only the client address is logged, since the new trigger has not been named yet.
        log.info("user from " + httpServletRequest.getRemoteAddr() + " adds new trigger");
        TriggerVO triggerVO = new TriggerVO();
        triggerVO.setEnabled(true);
        triggerVO.setDescription("Problems detector");
        triggerVO.setRecipients("you@company.com");
        triggerVO.setMailPriority("normal");
        triggerVO.setLayout("[%-5p] %d{dd-MMM-yyyy HH:mm:ss} %c{1} - %m%n");
        // Counter, frequency and time span start at 10, 60 and 1; the update controller later
        // requires each of them to be a positive whole number.
        triggerVO.setCounter(10);
        triggerVO.setFrequency(60);
        triggerVO.setTimeSpan(1);
        TriggerAppender appender = new TriggerAppender(triggerVO.getName());
        PerspectiveSettingsVO perspectiveSettingsVO = new PerspectiveSettingsVO();
        appender.setTriggerBuffer(new TriggerBuffer(triggerVO));

        //        Default values
        FilterEntryVO filter = new FilterEntryVO();
        // A filter that is not an excluder includes; the asterisks match every application, host
        // and logger, and the regex is left empty.
        filter.setExcluder(false);
        filter.setApplication("*");
        filter.setHosts("*");
        filter.setLogger("*");
        filter.setSeverity(30000);
        filter.setRegex("");

        perspectiveSettingsVO.setFilter(filter);
        appender.setSettings(perspectiveSettingsVO);
        // The appender exists only in this session until the update controller registers it.
        httpServletRequest.getSession().setAttribute("perspective", appender);
        // The response is a redirect rather than a rendered view, so the method returns null.
        httpServletResponse.sendRedirect(successView);
        return null;
    }

    /**
     * @param successView The successView to set.
     */
    public void setSuccessView(String successView) {
        this.successView = successView;
    }
}
