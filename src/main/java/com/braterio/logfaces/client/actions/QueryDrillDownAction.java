/*
 * Builds drill-down queries from a selected log event and runs them as a background fetch job.
 * Each constructor turns the event, a time range and a time zone into a QueryVO with JexlCriteria,
 * and sets the menu text and icon to match. The second and third constructors either add one
 * attribute condition, open a blank custom query, or build rules from a component's packages or a
 * tag's criteria. run() may first ask the user to finish the query, then names it, attaches the
 * shared headers and schedules a FetchQueryRapidJob.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.QueryDialog;
import com.braterio.logfaces.client.jobs.FetchQueryRapidJob;
import com.braterio.logfaces.client.jobs.QueryDataFetcher;
import com.braterio.logfaces.client.model.ComponentModel;
import com.braterio.logfaces.client.model.FastFetch;
import com.braterio.logfaces.client.model.LogHeaderInfoVO;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;

/**
 * Each instance holds one prepared query, so running it again reuses and further changes the same
 * QueryVO.
 */
public class QueryDrillDownAction extends Action {

    private QueryVO query;
    private LoggingEventVO event;
    private String attribute;
    private String matchText;

    /**
     * Shared by all instances and only incremented in run(), so successive drills are named
     * Drill-1, Drill-2 and so on for the life of the process.
     */
    private static int drillCount = 1;

    /**
     * Drills into a window around the event's own timestamp, using one rule that requires the
     * event's level, domain, host and logger, and a message containing the full event message.
     */
    public QueryDrillDownAction(LoggingEventVO event, TimeRange range, TimeZone timeZone) {
        this.event = event;
        setId(getClass().getName());
        setText(range.toString());
        setImageDescriptor(MainPlugin.getImageDescriptor("/icons/clock.gif"));

        // create query
        query = new QueryVO("drill", -1, range.getTime(true, event.getLoggerTimeStamp()), range.getTime(false, event.getLoggerTimeStamp()));
        // The range's start and end are worked out from the event timestamp: getTime(true, ...)
        // gives the start and getTime(false, ...) gives the end.
        query.setTimeZone(timeZone);

        // create criteria
        CriteriaFilter criteria = new JexlCriteria();
        // All five conditions go into this single rule, not into separate rules.
        Rule rule = criteria.addRule();
        rule.addCondition(EventAttribute.loggerLevel, Operation.is, event.getLoggerLevel());
        rule.addCondition(EventAttribute.domainName, Operation.is, event.getDomainName());
        rule.addCondition(EventAttribute.hostName, Operation.is, event.getHostName());
        rule.addCondition(EventAttribute.loggerName, Operation.is, event.getLoggerName());
        rule.addCondition(EventAttribute.message, Operation.contains, event.getMessage());

        query.setCriteria(criteria);
    }

    /**
     * Same as the main attribute constructor, with the time window anchored to the event's
     * timestamp rather than to the current time.
     */
    public QueryDrillDownAction(LoggingEventVO event, String attribute, TimeRange range, TimeZone timeZone, String matchText) {
        this(event, attribute, range, timeZone, false, matchText);
    }

    /**
     * A null range gives a query named "custom", which run() treats as needing the query dialog. A
     * null attribute gives a match-all query, and otherwise the attribute picks the single
     * condition to add.
     */
    public QueryDrillDownAction(LoggingEventVO event, String attribute, TimeRange range, TimeZone timeZone, boolean useCurrentTime, String matchText) {
        this.event = event;
        this.attribute = attribute;
        this.matchText = matchText;
        setId(getClass().getName());

        // With useCurrentTime the window is measured back from now, so recent activity is shown
        // even when the event itself is old.
        long timeRef = (useCurrentTime) ? System.currentTimeMillis() : event.getLoggerTimeStamp();

        // create query
        if (range != null) {
            query = new QueryVO("drill", -1, range.getTime(true, timeRef), range.getTime(false, timeRef));
        } else {
            query = new QueryVO("custom");
        }
        query.setTimeZone(timeZone);

        // create criteria
        CriteriaFilter criteria = new JexlCriteria();
        Rule rule = criteria.addRule();
        // The criteria is attached before any condition is added, so the early return below still
        // leaves the query with its rule.
        query.setCriteria(criteria);

        if (attribute == null) {
            setText("match everything...");
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/feed.gif"));
            // level at least TRACE matches all events
            rule.addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.TRACE.name());
            return;
        }

        // Each case sets menu text and icon to describe the filter. All but message add their
        // condition at once; message may leave it for run().
        switch (EventAttribute.fromString(attribute)) {
        case domainName:
            setText(String.format("where domain is '%s'", event.getDomainName()));
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/domain.gif"));
            rule.addCondition(attribute, Operation.is, event.getDomainName());
            break;

        case hostName:
            setText(String.format("where host is '%s'", event.getHostName()));
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/host.gif"));
            rule.addCondition(attribute, Operation.is, event.getHostName());
            break;

        case loggerName:
            setText(String.format("where logger is '%s'", event.getLoggerNameShort()));
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/class.gif"));
            // The label shows the short logger name, but the condition matches the full name.
            rule.addCondition(attribute, Operation.is, event.getLoggerName());
            break;

        case message:
            // may not be the whole message
            String text = (StringUtils.isBlank(matchText)) ? event.getMessage() : matchText;
            // abbreviate keeps the label short: with a width of 16, a 20-character text shows as
            // its first 13 characters plus "...".
            setText(String.format("where message contains '%s'", StringUtils.abbreviate(text, 16)));
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/textfield.gif"));
            // With no match text no condition is added here; run() sees the blank matchText and
            // prompts for the text before fetching.
            if (!StringUtils.isBlank(matchText))
                rule.addCondition(attribute, Operation.contains, text);
            break;

        case threadName:
            setText(String.format("where thread is '%s'", event.getThreadName()));
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/trace_start.gif"));
            rule.addCondition(attribute, Operation.is, event.getThreadName());
            break;

        case throwableInfo:
            // may not be the whole stacktrace;
            String text1 = (StringUtils.isBlank(matchText)) ? event.getExceptionClass() : matchText;
            setText(String.format("where exception is '%s'", StringUtils.abbreviate(text1, 32)));
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/textfield.gif"));
            // Two conditions: the event must carry a throwable, and its info must contain the
            // match text or, by default, the exception class name.
            rule.addCondition(EventAttribute.thrown, Operation.is, Boolean.TRUE);
            rule.addCondition(attribute, Operation.contains, text1);
            break;

        case mdc:
            // The raw attribute string serves both as the property key read from the event and as
            // the condition field.
            String value = event.getProperty(attribute);
            setText(String.format("where %s is '%s'", attribute, value));
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/prop_ps.gif"));
            rule.addCondition(attribute, Operation.is, value);
            break;

        // Any other attribute adds no condition, leaving the rule empty.
        default:
            break;
        }
    }

    /**
     * Builds a query over a window around the event timestamp, filtered by a component's packages
     * or else by a tag's criteria. Component wins when both are given, and with neither the
     * criteria has no rules.
     */
    public QueryDrillDownAction(LoggingEventVO event, ComponentModel component, TagVO tag, TimeRange range, TimeZone timeZone) {
        this.event = event;
        setId(getClass().getName());

        setText(range.toString());
        setImageDescriptor(MainPlugin.getImageDescriptor("/icons/clock.gif"));

        // create query
        query = new QueryVO("drill", -1, range.getTime(true, event.getLoggerTimeStamp()), range.getTime(false, event.getLoggerTimeStamp()));
        query.setTimeZone(timeZone);

        // create criteria
        CriteriaFilter criteria = new JexlCriteria();

        // One rule per package name, each matching logger names that contain it; a component with
        // no packages adds no rule.
        if (component != null) {
            // one rule per component package
            for (String pack : component.getPackageNames())
                criteria.addRule().addCondition(EventAttribute.loggerName, Operation.contains, pack);
        } else if (tag != null) {
            // Replaces the fresh JexlCriteria, so the query uses the tag's criteria object as
            // returned.
            criteria = tag.getCriteria();
        }

        query.setCriteria(criteria);
    }

    /**
     * The name is tested before it is overwritten below, so only the first run of a custom query
     * opens the dialog. Later runs of the same instance skip it, and skip the message prompt once
     * matchText is set.
     */
    public void run() {
        // The custom query is edited in place by the dialog; Cancel aborts, and OK also makes it
        // the FastFetch query before fetching.
        if ("custom".equals(query.getName())) {
            QueryDialog dialog = new QueryDialog(Application.getShell(), query, false);
            if (dialog.open() != IDialogConstants.OK_ID)
                return;
            FastFetch.getInstance().setQuery(query);
        }
        // open a dialog to change message text
        else if (EventAttribute.message.name().equals(attribute) && StringUtils.isBlank(matchText)) {
            // Reached only for a message drill with a time range and no match text. The prompt
            // starts with the full message so the user can trim it, and Cancel aborts without
            // fetching.
            InputDialog dialog = new InputDialog(null, "Input", "Match message text", event.getMessage(), null);
            dialog.open();
            if (dialog.getReturnCode() != IDialogConstants.OK_ID)
                return;
            matchText = dialog.getValue();
            // The condition goes into the first rule, the only one the attribute constructor
            // creates.
            Rule rule = query.getCriteria().getRules().get(0);
            rule.addCondition(attribute, Operation.contains, matchText);
        }

        // Renaming happens on every run, so each fetch gets a fresh sequential name even when the
        // same action runs twice.
        query.setName("Drill-" + (drillCount++));
        // The headers come from the shared context variable "headers" and must be a
        // LogHeaderInfoVO array or the cast fails.
        query.setHeaders((LogHeaderInfoVO[]) Utils.getContextVariable("headers"));
        FetchQueryRapidJob job = new FetchQueryRapidJob(new QueryDataFetcher(query, event, true));
        job.setUser(true);
        job.schedule();
    }
}
