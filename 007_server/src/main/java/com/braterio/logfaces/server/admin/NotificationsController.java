/*
 * Serves the admin pages for notifications as Spring MVC views: the main tab lists SMTP settings,
 * reports and triggers, and two detail pages build editable option lists for one report or one
 * trigger. Each handler fills a map that goes to the view under the key "params". The main tab
 * first checks, in order, that the engine is active, that the REPORTING feature is licensed and
 * that this node is not paired; any failed check returns the "notfeatured" view with a message
 * instead. The detail pages store a subtab index in the HTTP session, and the next main-tab render
 * reads it once and then removes it.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.LfsEngine;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.OptionModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.admin.models.ReportModel;
import com.braterio.logfaces.server.admin.models.TriggerModel;
import com.braterio.logfaces.server.conf.ConfigKeys;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.features.LicenseFeature;
import com.braterio.logfaces.server.features.LicenseService;
import com.braterio.logfaces.server.pairing.PairingManager;
import com.braterio.logfaces.server.reports.Report;
import com.braterio.logfaces.server.reports.ReportManager;
import com.braterio.logfaces.server.trigger.TriggerConfig;
import com.braterio.logfaces.server.trigger.TriggerManager;
import com.braterio.logfaces.server.trigger.TriggerType;
import com.braterio.logfaces.server.util.DocumentConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Session scope gives each HTTP session its own controller instance; the class holds no fields, so
 * no state is kept between requests here.
 */
@Controller
@Scope("session")
@RequestMapping("")
public class NotificationsController {

    @RequestMapping(value = { "/notificationsTab" }, method = RequestMethod.GET)
    public ModelAndView render(HttpServletRequest request, HttpServletResponse response) {

        Map<String, Object> out = new HashMap<String, Object>();
        // The menu goes in before any early return, so the "notfeatured" pages still show
        // navigation.
        out.put("menu", MenuModel.build(PageType.notifications));

        if (!LfsEngine.getInstance().isActive()) {
            out.put("message", "Engine is not running, please start the engine from status tab or restart the server.");
            return new ModelAndView("notfeatured", "params", out);
        }
        if (!LicenseService.getInstance().isFeatureEnabled(LicenseFeature.REPORTING)) {
            out.put("message", "This feature is not enabled");
            return new ModelAndView("notfeatured", "params", out);
        }

        PairingManager pairingMan = PairingManager.getInstance();
        // On a paired node the page only links to the primary; nothing is listed or edited
        // locally.
        if (pairingMan.isPaired()) {
            //Display warning that notifications can only be managed from the primary node
            String name = pairingMan.getPrimaryHost();
            if (name == null) {
                name = request.getServerName();
            }
            String link = String.format("%s://%s:%d/notificationsTab", request.getScheme(), name, request.getServerPort());
            // Both the link and the host name are HTML-escaped because they are placed inside an
            // anchor tag and its attribute in the message.
            out.put("message", String.format("This node is paired with the instance running on <a href='%s' target='new' title='click here to manage primary node'>%s</a> where notifications are managed.", StringEscapeUtils.escapeHtml4(link), StringEscapeUtils.escapeHtml4(name)));
            return new ModelAndView("notfeatured", "params", out);
        }

        //Prepare model for smtp config, report list and trigger list
        ServerConfig conf = ServerConfig.getInstance();
        // The subtab is chosen by precedence: request parameter first, then the value left in the
        // session by /report (1) or /trigger (2), then 0. A parameter arrives as a String and the
        // fallbacks as Integer, so the value is kept as Object.
        Object subtab = request.getParameter("subtab"); //SMTP tab is default
        if (subtab == null) {
            subtab = request.getSession().getAttribute("subtab");
            if (subtab == null) {
                subtab = Integer.valueOf(0);
            }
        }
        out.put("subtab", subtab);
        HttpSession session = request.getSession();
        // Clearing these attributes makes a stored subtab apply to one render only; a later plain
        // visit opens subtab 0 again.
        session.removeAttribute("subtab");
        session.removeAttribute("report");
        session.removeAttribute("trigger");

        //SMTP TAB
        List<OptionModel> smtp = Lists.newArrayList();
        smtp.add(new OptionModel("Server", "emailServer", conf.getEmailServer(), "Host name or IP address of SMTP server"));
        // The int port is turned into a String by concatenation, because each option carries its
        // value as text.
        smtp.add(new OptionModel("Port", "emailPort", "" + conf.getEmailPort(), "SMTP server port"));
        smtp.add(new OptionModel("Account name", "emailAccount", conf.getEmailAccount(), "Account name for authenication (leave blank if not required)"));
        OptionModel passwordOp = new OptionModel("Password", "emailPassword", conf.getEmailPassword(), "Account password for authenication (leave blank if not required)");
        // Flagged as a password so the view can treat it apart from plain text fields.
        passwordOp.setPassword(true);
        smtp.add(passwordOp);
        smtp.add(new OptionModel("From", "emailFrom", conf.getEmailFrom(), "Sender address for generating emails, must be valid email format"));
        smtp.add(new OptionModel("Connection security", "emailSecurity", conf.getEmailSecurity(), Lists.newArrayList("NONE", "STARTTLS", "SSL/TLS"), "Specify what security connection SMTP server requires"));
        out.put("smtp", smtp);

        //REPORT LIST
        List<ReportModel> rmodels = Lists.newArrayList();
        for (Report report : (List<Report>) ReportManager.getInstance().getReports()) {
            rmodels.add(new ReportModel(report));
        }
        out.put("reports", rmodels);

        //TRIGGER LIST
        List<TriggerModel> tmodels = Lists.newArrayList();
        TriggerManager tm = TriggerManager.getInstance();
        for (TriggerConfig tc : (List<TriggerConfig>) tm.getTriggers()) {
            // Each trigger's status is looked up by its creation time, which also acts as the
            // trigger's id in the /trigger handler.
            tmodels.add(new TriggerModel(tc, tm.getTriggerStatus(tc.getCreationTime())));
        }
        out.put("triggers", tmodels);

        return new ModelAndView("notifications", "params", out);
    }

    @RequestMapping(value = { "/report" }, method = RequestMethod.GET)
    public ModelAndView report(HttpServletRequest request, HttpServletResponse response) {

        ReportManager rm = ReportManager.getInstance();
        HttpSession session = request.getSession();
        // Recorded so that returning to the notifications tab reopens the reports subtab.
        session.setAttribute("subtab", 1);
        // A missing or non-numeric "id" makes Long.parseLong throw NumberFormatException before
        // any lookup happens.
        long id = Long.parseLong(request.getParameter("id"));
        Report report = rm.getReport(id);
        if (report == null) {
            // An unknown id falls back to the default report, so the page always has a report to
            // show.
            report = rm.getDefaultReport();
        }

        Map<String, Object> out = new HashMap<String, Object>();
        out.put("rid", report.getId());
        DocumentConverter cv = new DocumentConverter();
        DBObject json = cv.toJson(report.getCriteria());
        // The criteria JSON gets a "meta" entry built from the storage's meta option. The result
        // is HTML-escaped because the view embeds it as text.
        json.put("meta", cv.buildMeta(DatabaseManager2.getInstance().getStorage().getMetaOption()));
        out.put("criteria", StringEscapeUtils.escapeHtml4(json.toString()));

        //report options
        List<OptionModel> extra = Lists.newArrayList();
        // The boolean is shown as "Yes"/"No" to match the two-choice list.
        OptionModel op= new OptionModel("Enabled", "enabled", report.isEnabled() ? "Yes" : "No", Lists.newArrayList("Yes", "No"), "Will not fire if disabled but will remain in the list");
        extra.add(op);
        // The name is HTML-escaped here, while the other values are passed through unchanged.
        extra.add(new OptionModel("Name", "name", StringEscapeUtils.escapeHtml4(report.getName()), "For management purposes"));
        extra.add(new OptionModel("Schedule", "cron", report.getCron(), "Specifies when report will be fired and repeat", "report.cron"));
        extra.add(new OptionModel("Time coverage", "sizeInHours", "" + report.getSizeInHours(), "Hours to cover since trigger time", "report.coverage"));
        extra.add(new OptionModel("Recipients", "mailTo", "" + report.getMailTo(), "Email to these addresses, use ; for separation"));
        extra.add(new OptionModel("Subject", "subject", "" + report.getSubject(), "Subject of the email to generate", "report.subject"));
        extra.add(new OptionModel("Priority", "mailPriority", report.getMailPriority(), Lists.newArrayList("highest", "high", "normal", "low", "lowest"), "Email message will be tagged with this priority"));
        extra.add(new OptionModel("Zip threshold", "zipLimit", "" + report.getZipLimit(), "Zip attachments larger than specified in KB"));
        extra.add(new OptionModel("Layout", "layoutFormat", report.getLayoutFormat(), "Attached log files format", "report.layout"));

        out.put("report", extra);
        return new ModelAndView("reportView", "params", out);
    }

    @RequestMapping(value = { "/trigger" }, method = RequestMethod.GET)
    public ModelAndView trigger(HttpServletRequest request, HttpServletResponse response) {

        HttpSession session = request.getSession();
        // Recorded so that returning to the notifications tab reopens the triggers subtab.
        session.setAttribute("subtab", 2);
        TriggerManager tm = TriggerManager.getInstance();
        long id = Long.parseLong(request.getParameter("id"));
        TriggerConfig trigger = tm.getTrigger(id);
        // An unknown id falls back to the default trigger, mirroring the report page.
        if (trigger == null) {
            trigger = tm.getDefaultTrigger();
        }
        Map<String, Object> out = new HashMap<String, Object>();
        // The creation time is sent as the trigger's id, the same key that getTrigger was called
        // with.
        out.put("tid", trigger.getCreationTime());

        List<OptionModel> extra = Lists.newArrayList();
        OptionModel op = new OptionModel("Enabled", "enabled", trigger.isEnabled() ? "Yes" : "No", Lists.newArrayList("Yes", "No"), "Will not fire if disabled but will remain in the list");
        extra.add(op);
        // A blank DND value is normalised to an empty string.
        extra.add(new OptionModel("DND period", "dnd", StringUtils.isBlank(trigger.getDnd()) ? "" : trigger.getDnd(), "Do not disturb period for notifications", "trigger.dnd"));
        extra.add(new OptionModel("Name", "description", trigger.getDescription(), "For management purposes"));
        extra.add(new OptionModel("RegEx Pattern", "pattern", trigger.getPattern(), "Regular expression pattern for extracting named variables captured by trigger", "trigger.pattern"));
        extra.add(new OptionModel("Subject", "subject", "" + trigger.getSubject(), "Notification subject of the message to generate", "trigger.subject"));
        OptionModel bodyOp = new OptionModel("Message", "message", trigger.getMessage(), "Notification message body, leave blank for automatic creation", "trigger.message");
        bodyOp.setTextbox(true);
        extra.add(bodyOp);

        out.put("delivery", extra);
        List<OptionModel> rules = Lists.newArrayList();
        TriggerType type = trigger.getType();
        rules.add(new OptionModel("Trigger type", "type", type.name(), Lists.newArrayList(TriggerType.simple.name(), TriggerType.split.name(), TriggerType.silence.name()), "How to respond to triggered events", "trigger.type"));
        // The trailing flag is true only for the simple and split types; for silence it is false.
        rules.add(new OptionModel("Counter", "counter", "" + trigger.getCounter(), null, "Fire when at least this many events captured", "trigger.count", type == TriggerType.simple || type == TriggerType.split));
        rules.add(new OptionModel("Time window", "timespan", "" + trigger.getTimespan(), null, "Width of the time window when trigger is effective (minutes)", "trigger.window"));
        rules.add(new OptionModel("Frequency limit", "frequency", "" + trigger.getFrequency(), null, "Will NOT fire more often than specified (minutes).", "trigger.frequency"));
        // The trailing flag is true only when the type is split, and the same holds for the split
        // regex below.
        rules.add(new OptionModel("Split by", "sattr", trigger.getSplitAttr(), makeSplitAttrs(), "Attribute for matching split expressions", "trigger.splitAttr", (type == TriggerType.split)));
        // A null split expression is shown as an empty string.
        rules.add(new OptionModel("Split regex", "sexpr", trigger.getSplitExpr() != null ? trigger.getSplitExpr() : "", null, "Regex for matching particular group", "trigger.splitExpr", (type == TriggerType.split)));
        out.put("rules", rules);

        DocumentConverter cv = new DocumentConverter();
        DBObject json = cv.toJson(trigger.getCriteria());
        // Unlike the report page, the meta here is built from a fixed true argument rather than
        // from a storage setting.
        json.put("meta", cv.buildMeta(true));
        out.put("criteria", StringEscapeUtils.escapeHtml4(json.toString()));

        return new ModelAndView("triggerView", "params", out);
    }

    /**
     * Builds the choices for "Split by" in a fixed order: an empty string first, then message,
     * domainName, hostName and loggerName, then the configured custom attributes in the order
     * ConfigKeys returns them.
     */
    private List<String> makeSplitAttrs() {
        List<String> attrs = Lists.newArrayList();
        attrs.add("");
        attrs.add(EventAttribute.message.toString());
        attrs.add(EventAttribute.domainName.toString());
        attrs.add(EventAttribute.hostName.toString());
        attrs.add(EventAttribute.loggerName.toString());
        attrs.addAll(ConfigKeys.getCustomAttributes());
        return attrs;
    }
}
