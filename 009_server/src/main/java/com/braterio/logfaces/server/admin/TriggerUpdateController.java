/*
 * Applies the edits from the trigger form to the trigger appender held in the session under
 * "perspective". The request parameters are checked by validate first. On failure the error is
 * logged, a map holding the message, a failed flag and a link back to this trigger is put in the
 * session, and the browser goes to "result". On success the trigger value object is updated in
 * place, and the appender is flushed and registered. The server configuration is then committed,
 * and the session attribute is removed so the next edit starts fresh.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.TriggerRegistry;
import com.braterio.logfaces.server.alerts.TriggerAppender;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.TriggerVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class TriggerUpdateController implements Controller {
    private static Logger log = Logger.getLogger(TriggerUpdateController.class.getName());
    private String successView;

    public ModelAndView handleRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws Exception {
        // The trimmed name is used only for logging and for the return link; the trigger itself
        // comes from the session.
        String nameAttr = httpServletRequest.getParameter("name").trim();
        log.info("user from " + httpServletRequest.getRemoteAddr() + " modifies trigger: " + nameAttr);

        try {
            validate(httpServletRequest);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Map params = new HashMap();
            // The return link reopens this trigger's page, e.g. "trigger?tab=reports&name=Errors"
            // for a trigger named Errors.
            params.put("returnView", "trigger?tab=reports&name=" + nameAttr);
            params.put("progressInfo", e.getMessage());
            params.put("failed", true);
            // The error map goes through the session because the redirect does not carry request
            // attributes to the next request.
            httpServletRequest.getSession().setAttribute("params", params);
            httpServletResponse.sendRedirect("result");
            return null;
        }
        TriggerAppender appender = (TriggerAppender) httpServletRequest.getSession().getAttribute("perspective");

        // The value object is changed in place, so the appender's buffer sees the new settings
        // without being rebuilt.
        TriggerVO triggerVO = appender.getTriggerBuffer().getTrigger();
        // A checkbox sends its parameter only when ticked, so the parameter's presence alone means
        // enabled.
        triggerVO.setEnabled(httpServletRequest.getParameter("enabled") != null);
        triggerVO.setRecipients(httpServletRequest.getParameter("recipients").trim());
        triggerVO.setMailPriority(httpServletRequest.getParameter("priority").trim());
        triggerVO.setLayout(httpServletRequest.getParameter("layout").trim());
        triggerVO.setDescription(httpServletRequest.getParameter("description").trim());
        // These parses repeat the ones in validate, which has already rejected non-numeric and
        // non-positive values.
        triggerVO.setCounter(Integer.parseInt(httpServletRequest.getParameter("counter").trim()));
        triggerVO.setFrequency(Long.parseLong(httpServletRequest.getParameter("frequency").trim()));
        triggerVO.setTimeSpan(Long.parseLong(httpServletRequest.getParameter("timespan").trim()));
        appender.flushOverflow();
        // Registration comes after the field updates, so the registry holds the edited appender
        // before the configuration is committed.
        TriggerRegistry.getInstance().register(appender);
        ServerConfig.getInstance().commit();
        // With the attribute gone, the next visit to the edit page loads the trigger from the
        // registry by name.
        httpServletRequest.getSession().removeAttribute("perspective");

        httpServletResponse.sendRedirect(successView);
        return null;
    }


    /**
     * Checks run in a fixed order, and the first failure throws an Exception whose message, which
     * may contain HTML tags, is shown to the user.
     */
    private void validate(HttpServletRequest httpServletRequest) throws Exception {
        if (httpServletRequest.getParameter("description").trim().length() == 0) {
            throw new Exception("Please specify trigger description, it will be included in email so that you know what notification is this");
        }
        if (httpServletRequest.getParameter("layout").trim().length() == 0) {
            throw new Exception("Please specify <b>'Layout'</b> of log file which will be attached with email notification");
        }
        String emailList = httpServletRequest.getParameter("recipients").trim();
        if (emailList.length() == 0) {
            throw new Exception("Please specify at least one e-mail recipient");
        }
        // Spring's tokenizer trims each token and drops empty ones, so the list "one, ,two" yields
        // the two tokens "one" and "two".
        String[] tokens = StringUtils.tokenizeToStringArray(emailList, ",");
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            // The only address check is the presence of an @ sign; the token is HTML-escaped
            // before it is placed in the message.
            if (token.indexOf("@") == -1) {
                throw new Exception("<b>'" + HtmlUtils.htmlEscape(token) + "'</b> doesn't appear to be a valid e-mail address");
            }
        }
        try {
            // The empty inner exception only jumps to the catch below, so zero, negative and
            // unparsable input such as "abc" all produce the same message.
            if (Integer.parseInt(httpServletRequest.getParameter("counter").trim()) <= 0) {
                throw new Exception("");
            }
        } catch (Exception e) {
            throw new Exception("Please specify <b>'Counter'</b> as a whole positive non-zero value");
        }
        try {
            // The time span uses the same pattern, parsed as a long.
            if (Long.parseLong(httpServletRequest.getParameter("timespan").trim()) <= 0) {
                throw new Exception("");
            }
        } catch (Exception e) {
            throw new Exception("Please specify <b>'Time frame'</b> as a whole positive non-zero value");
        }
        try {
            if (Long.parseLong(httpServletRequest.getParameter("frequency").trim()) <= 0) {
                throw new Exception("");
            }
        } catch (Exception e) {
            throw new Exception("Please specify <b>'Frequency limit'</b> as a whole positive non-zero value");
        }
        TriggerAppender appender = (TriggerAppender) httpServletRequest.getSession().getAttribute("perspective");
        if (appender == null) {
            throw new Exception("The trigger being edited is no longer available, please open it again");
        }
        if (appender != null) {
            FilterEntryVO[] filterEntries = appender.getSettings().getFilters(true); // includers
            // At least one include filter is required, because without one the trigger has nothing
            // to match.
            if (filterEntries.length == 0) {
                throw new Exception("Please specify at lease one INCLUDE filter, otherwise there is nothing to trigger on.");
            }
        }
    }

    /**
     * @param successView The successView to set.
     */
    public void setSuccessView(String successView) {
        this.successView = successView;
    }
}
