/*
 * Builds the admin pages for SMTP settings, scheduled reports and event triggers, filling a params
 * map with option rows and lists for the named views to render. The session-scoped controller
 * shows the notifications tab only when the engine is running, the reporting feature is licensed
 * and the node has no server pair; otherwise it returns the "notfeatured" view with a message. The
 * report and trigger editors store a sub-tab index in the session, which the tab page reads once
 * and then clears, so returning to the tab reopens the same sub-tab. Both editors fall back to a
 * fresh default item when the id is unknown, and embed the item's filter criteria as HTML-escaped
 * text.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.ai.AiPrompt;
import com.braterio.logfaces.server.ai.AiSummarizer;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.OptionModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.admin.models.ReportModel;
import com.braterio.logfaces.server.admin.models.TriggerModel;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.edition.PairingManager;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.reports.Report;
import com.braterio.logfaces.server.reports.ReportManager;
import com.braterio.logfaces.server.trigger.TriggerConfig;
import com.braterio.logfaces.server.trigger.TriggerManager;
import com.braterio.logfaces.server.trigger.TriggerType;
import com.braterio.logfaces.server.util.LogEventConverter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for email settings, reports and notifications.
 */
@Controller
@Scope("session")
@RequestMapping("")
public class NotificationsController {

    /**
     * Renders the notifications tab after three gates checked in order (engine running, reporting
     * licensed, no server pair), each returning early with the same menu and a "notfeatured"
     * message. Past the gates it collects SMTP options, all reports and all triggers into one
     * params map for the "notifications" view.
     */
    @RequestMapping(value = "/notificationsTab", method = RequestMethod.GET)
    public ModelAndView render (HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> params = new HashMap<>();
        params.put("menu", MenuModel.build(PageType.notifications));

        if (!EngineManager.getInstance().isRunning()) {
            params.put("message", "Engine is not running, please start the engine from status tab or restart the server.");
            return new ModelAndView("notfeatured", "params", params);
        }

        if (!LicenseManager.getInstance().supportsFeature(Feature.REPORTING)) {
            params.put("message", "This feature is not enabled");
            return new ModelAndView("notfeatured", "params", params);
        }

        if (PairingManager.getInstance().hasServerPairs()) {
            String name = PairingManager.getInstance().getFirstPairName();
            if (name == null) name = request.getServerName();

            String url = String.format("%s://%s:%d/notificationsTab", request.getScheme(), name, request.getServerPort());
            params.put("message", String.format(
                "This node is paired with the instance running on <a href='%s' " +
                    "target='new' title='click here to manage primary node'>%s</a> where notifications are managed.", url, name));
            return new ModelAndView("notfeatured", "params", params);
        }

        final ConfigManager config = ConfigManager.getInstance();

        // remember the tab state
        Object subTab = request.getParameter("subtab");
        // Sub-tab precedence is the request parameter (a String), then the session value (an
        // Integer set by the report or trigger editor), then 0.
        if (subTab == null) {
            subTab = request.getSession().getAttribute("subtab");
            if (subTab == null) {
                subTab = 0;
            }
        }
        params.put("subtab", subTab);

        // clear stale session attributes
        HttpSession session = request.getSession();
        // Removed after reading, so a sub-tab remembered by an editor affects only the next render
        // of this tab; the report and trigger attributes are cleared at the same point.
        session.removeAttribute("subtab");
        session.removeAttribute("report");
        session.removeAttribute("trigger");

        // build smtp options
        List<OptionModel> smtp = Lists.newArrayList();
        smtp.add(new OptionModel("Server", "emailServer", config.getEmailServer(), "Host name or IP address of SMTP server"));
        // The numeric port is turned into text by string concatenation, as every option value here
        // is passed as a String.
        smtp.add(new OptionModel("Port", "emailPort", "" + config.getEmailPort(), "SMTP server port"));
        smtp.add(new OptionModel("Account name", "emailAccount", config.getEmailAccount(), "Account name for authenication (leave blank if not required)"));

        // Marked as a password option instead of being added directly like the other SMTP rows.
        OptionModel pwdOption = new OptionModel("Password", "emailPassword", config.getEmailPassword(), "Account password for authenication (leave blank if not required)");
        pwdOption.setPassword(true);
        smtp.add(pwdOption);

        smtp.add(new OptionModel("From", "emailFrom", config.getEmailFrom(), "Sender address for generating emails, must be valid email format"));
        smtp.add(new OptionModel("Connection security", "emailSecurity", config.getEmailSecurity(), Lists.newArrayList("NONE", "STARTTLS", "SSL/TLS"), "Specify what security connection SMTP server requires"));
        // The boolean HTML setting is shown as a choice between "TEXT" and "HTML".
        smtp.add(new OptionModel("Email body format", "emailHtml", config.isEmailHtml() ? "HTML" : "TEXT", Lists.newArrayList("TEXT", "HTML"), "Emails generated by this instance will be in this specified format"));
        params.put("smtp", smtp);

        // build report list
        List<ReportModel> reports = Lists.newArrayList();
        // Each report is wrapped in a ReportModel, keeping the order the report manager returns.
        List<Report> srcReports = ReportManager.getInstance().getReports();
        for (final Report srcReport : srcReports) {
            reports.add(new ReportModel(srcReport));
        }
        params.put("reports", reports);

        // build triggers
        List<TriggerModel> triggers = Lists.newArrayList();
        TriggerManager mgr = TriggerManager.getInstance();
        // Active state is looked up by creation
        // time, the same value used as the trigger id ("tid") below.
        for (TriggerConfig trigger : mgr.getTriggers()) {
            triggers.add(new TriggerModel(trigger, mgr.isActive(trigger.getCreatedAt())));
        }
        params.put("triggers", triggers);

        return new ModelAndView("notifications", "params", params);
    }

    /**
     * Builds the report editor; an id matching no report yields a default report from the manager,
     * and "rid" then carries that report's id rather than the requested one.
     */
    @RequestMapping(value = "/report", method = RequestMethod.GET)
    public ModelAndView report (HttpServletRequest request, HttpServletResponse response) {

        ReportManager reportMgr = ReportManager.getInstance();
        // Index 1 is what render later reads back to reopen the reports sub-tab.
        request.getSession().setAttribute("subtab", 1); // sub tab selected when the notifications tab is shown again

        // A missing or non-numeric id makes Long.parseLong throw NumberFormatException before any
        // lookup.
        long reportId = Long.parseLong(request.getParameter("id"));
        Report report = reportMgr.getReport(reportId);
        if (report == null) {
            report = reportMgr.createDefaultReport();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("rid", report.getId());

        LogEventConverter converter = new LogEventConverter();
        DBObject criteria = converter.criteriaFilterToDbObject(report.getFilter());
        // The filter attribute metadata depends on whether the database is read-only, whereas the
        // trigger editor always passes true.
        criteria.put("meta", converter.getFilterAttributes(DatabaseManager.getInstance().getDatabase().isReadOnly()));
        // Escaped because the criteria text is placed into the HTML page.
        params.put("criteria", StringEscapeUtils.escapeHtml4(criteria.toString()));

        // build full report details
        List<OptionModel> details = Lists.newArrayList();
        details.add(new OptionModel("Enabled", "enabled", report.isEnabled() ? "Yes" : "No", Lists.newArrayList("Yes", "No"), "Will not fire if disabled but will remain in the list"));
        // Only the name is HTML-escaped among these detail values.
        details.add(new OptionModel("Name", "name", StringEscapeUtils.escapeHtml4(report.getName()), "For management purposes"));
        details.add(new OptionModel("Schedule", "cron", report.getCron(), "Specifies when report will be fired and repeat", "report.cron"));
        details.add(new OptionModel("Time coverage", "sizeInHours", "" + report.getSizeInHours(), "Hours to cover since trigger time", "report.coverage"));
        details.add(new OptionModel("Recipients", "mailTo", "" + report.getRecipients(), "Email to these addresses, use ; for separation"));
        details.add(new OptionModel("Subject", "subject", "" + report.getSubject(), "Subject of the email to generate", "report.subject"));

        AiSummarizer ai = AiSummarizer.getInstance();
        AiPrompt prompt = ai.findPrompt(report.getAiPrompt());
        // An AI prompt that cannot be found is shown as "NONE"; the choices come from
        // getPromptNames(true).
        details.add(new OptionModel("AI summary", "ai", prompt != null ? prompt.getName() : "NONE", ai.getPromptNames(true), "AI prompt to generate summary in email body", "report.ai"));

        details.add(new OptionModel("Priority", "mailPriority", report.getPriority(), Lists.newArrayList("highest", "high", "normal", "low", "lowest"), "Email message will be tagged with this priority"));
        details.add(new OptionModel("Zip threshold", "zipLimit", "" + report.getZipLimit(), "Zip attachments larger than specified in KB"));
        details.add(new OptionModel("Layout", "layoutFormat", report.getLayout(), "Attached log files format", "report.layout"));
        params.put("report", details);

        return new ModelAndView("reportView", "params", params);
    }

    /**
     * Builds the trigger editor in the same way as the report editor, keyed by the trigger's
     * creation time, which is also the value render uses for its active-state lookup.
     */
    @RequestMapping(value = "/trigger", method = RequestMethod.GET)
    public ModelAndView trigger (HttpServletRequest request, HttpServletResponse response) {
        // Index 2 reopens the triggers sub-tab on the next render.
        request.getSession().setAttribute("subtab", 2); // sub tab selected when the notifications tab is shown again

        final TriggerManager triggerMgr = TriggerManager.getInstance();

        // As in the report editor, a missing or non-numeric id throws; an unknown id gives a new
        // email trigger whose creation time becomes "tid".
        long triggerId = Long.parseLong(request.getParameter("id"));
        TriggerConfig trigger = triggerMgr.getTrigger(triggerId);
        if (trigger == null) {
            trigger = triggerMgr.createEmailTrigger();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("tid", trigger.getCreatedAt());

        // deliver options
        List<OptionModel> deliver = Lists.newArrayList();
        deliver.add(new OptionModel("Enabled", "enabled", trigger.isEnabled() ? "Yes" : "No", Lists.newArrayList("Yes", "No"), "Will not fire if disabled but will remain in the list"));
        // A null or blank do-not-disturb value is shown as an empty string.
        deliver.add(new OptionModel("DND period", "dnd", StringUtils.isBlank(trigger.getDoNotDisturb()) ? "" : trigger.getDoNotDisturb(), "Do not disturb period for notifications", "trigger.dnd"));
        deliver.add(new OptionModel("Name", "description", trigger.getName(), "For management purposes"));
        deliver.add(new OptionModel("RegEx Pattern", "pattern", trigger.getVariableExpression(), "Regular expression pattern for extracting named variables captured by trigger", "trigger.pattern"));
        deliver.add(new OptionModel("Subject", "subject", "" + trigger.getSubject(), "Notification subject of the message to generate", "trigger.subject"));

        OptionModel deliverMsg = new OptionModel("Message", "message", trigger.getMessage(), "Notification message body, leave blank for automatic creation", "trigger.message");
        // The message body is flagged as a textbox, unlike the single-value options around it.
        deliverMsg.setTextbox(true);
        deliver.add(deliverMsg);

        AiSummarizer ai = AiSummarizer.getInstance();
        AiPrompt prompt = ai.findPrompt(trigger.getAiPrompt());
        deliver.add(new OptionModel("AI summary", "ai", prompt != null ? prompt.getName() : "NONE", ai.getPromptNames(true), "AI prompt to generate summary in email body", "trigger.ai"));

        params.put("delivery", deliver);

        // rules
        List<OptionModel> rules = Lists.newArrayList();

        final TriggerType mode = trigger.getMode();

        // The trailing boolean on the following rule rows is true only for the modes that use that
        // field: the counter for simple and split, the split attribute and split regex for split
        // alone, so silence sets it false on all three.
        rules.add(new OptionModel("Trigger type", "type", mode.name(), Lists.newArrayList("simple", "split", "silence"), "How to respond to triggered events", "trigger.type"));
        rules.add(new OptionModel("Counter", "counter", "" + trigger.getCounter(), null, "Fire when at least this many events captured", "trigger.count", mode == TriggerType.simple || mode == TriggerType.split));
        rules.add(new OptionModel("Time window", "timespan", "" + trigger.getTimespan(), null, "Width of the time window when trigger is effective (minutes)", "trigger.window"));
        rules.add(new OptionModel("Frequency limit", "frequency", "" + trigger.getFrequency(), null, "Will NOT fire more often than specified (minutes).", "trigger.frequency"));
        rules.add(new OptionModel("Split by", "sattr", trigger.getSplit(), makeSplitAttrs(), "Attribute for matching split expressions", "trigger.splitAttr", mode == TriggerType.split));
        // A null split expression is shown as an empty string.
        rules.add(new OptionModel("Split regex", "sexpr", trigger.getSplitExpression() != null ? trigger.getSplitExpression() : "", null, "Regex for matching particular group", "trigger.splitExpr", mode == TriggerType.split));
        params.put("rules", rules);

        LogEventConverter converter = new LogEventConverter();
        DBObject criteria = converter.criteriaFilterToDbObject(trigger.getCriteria());
        // Always requests the attribute metadata with true, independent of the database's
        // read-only state.
        criteria.put("meta", converter.getFilterAttributes(true));
        params.put("criteria", StringEscapeUtils.escapeHtml4(criteria.toString()));

        return new ModelAndView("triggerView", "params", params);
    }

    /**
     * Produces the choices for the split attribute: a leading empty entry, then message, domain,
     * host and logger names, then every MDC-mapped attribute name in the order MdcMapping returns
     * them.
     */
    private List makeSplitAttrs () {
        List attrs = Lists.newArrayList();
        attrs.add("");
        attrs.add(EventAttribute.message.toString());
        attrs.add(EventAttribute.domainName.toString());
        attrs.add(EventAttribute.hostName.toString());
        attrs.add(EventAttribute.loggerName.toString());
        attrs.addAll(MdcMapping.getAttributeNames());
        return attrs;
    }
}
