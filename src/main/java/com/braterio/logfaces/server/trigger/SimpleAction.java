/*
 * Sends a simple trigger's captured events to its destinations. fire records the time and skips
 * sending during a DND period. It sets owner.firing so heartbeats pause, and may build an AI
 * summary from a temporary log file of the events. It then builds, for each destination, an
 * optional attachment, a body and a subject, resolving ${} placeholders against the first captured
 * event, the server time and the trigger's pattern variables. It reads owner.events directly, and
 * SimpleTrigger clears them only after fire returns.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.ai.AiSummarizer;
import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventSinkWrapper;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.util.PatternLibrary;

import java.io.File;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.joda.time.DateTime;
import org.quartz.CronExpression;

class SimpleAction implements TriggerDispatcher {

    //~ Instance fields ·······························································

    final SimpleTrigger owner;

    private long lastFired;

    //~ Methods ·······································································

    SimpleAction(SimpleTrigger owner)
    {
        this.owner = owner;
        this.lastFired = 0;
    }

    @Override
    public void fire(String parm)
    {
        this.owner.LOG.trace(String.format("firing trigger '%s'",
                this.owner.config.getName()));

        String aiPicks = null;

        // Recorded before the DND check, so skipped notifications still count toward the frequency
        // limit.
        this.lastFired = this.owner.clock.now();

        // if currently in Do-not-disturb period, just skip the actions
        if (this.isInDnd()) {
            this.owner.LOG.info(String.format("trigger '%s' is in DND period '%s', notification skipped",
                    this.owner.config.getName(), this.owner.config.getDoNotDisturb()));
            return;
        }

        this.owner.LOG.info(String.format("simple trigger '%s' fires, captured %d events",
                this.owner.config.getName(), this.owner.events.size()));

        // While true, SimpleTrigger.onHeartbeat skips re-evaluation, so heartbeats cannot fire
        // again during sending.
        this.owner.firing = true;

        // ai content
        if (this.owner.config.hasAiPrompt()) {
            File logFile = null;
            try {
                // The AI summary always uses this fixed layout, whatever the destinations' layouts
                // are. The temp file is deleted in the finally block whether the summary succeeds
                // or not.
                logFile = this.createLogFile("%-5p | %d{dd-MMM-yyyy HH:mm:ss} | %-10X{hostname} | %-15X{application} | %-30C{1} | %m%n");
                aiPicks = AiSummarizer.getInstance().summarize(this.owner.config.getAiPrompt(), logFile);
            }
            catch (Exception ex) {
                // On failure aiPicks stays null, and each destination gets the normal body
                // instead.
                this.owner.LOG.warn("failed generating trigger AI content", ex);
            }
            finally {
                if (logFile != null) {
                    logFile.delete();
                }
            }
        }

        for (Destination action : (Collection<Destination>) this.owner.config.getActions()) {
            try {
                // Built for each destination, because the attachment flag and layout are
                // properties of each destination.
                String attachment = this.buildAttachment(action);
                // With an AI summary, the inline log excerpt is left out of the body, but
                // buildAttachment has still attached the file.
                action.send(aiPicks != null ? buildAiBody(action, aiPicks) : buildBody(action, attachment),
                        this.buildSubject(), this.owner.events, this.owner.config);
            }
            catch (Exception ex) {
                ErrorReporter.getInstance().report(ErrorCode.TRIGGER_FAILED_FIRE);
                this.owner.LOG.error(ex.getMessage(), ex);
            }
        }

        this.owner.firing = false;
    }

    protected boolean isInDnd()
    {
        String dnd = this.owner.config.getDoNotDisturb();
        if (StringUtils.isBlank(dnd)) {
            return false;
        }

        try {
            CronExpression expr = new CronExpression(dnd);
            return expr.isSatisfiedBy(new Date());
        }
        catch (Exception ex) {
            return false;
        }
    }

    protected String buildAttachment(Destination action)
    {
        try {
            // The property is read reflectively with BeanUtils. A destination without it throws,
            // which is caught below and means no attachment, as does any value other than exactly
            // "true".
            if (!BeanUtils.getProperty(action, "attachment").equals("true")) {
                return null;
            }

            File file = createLogFile(BeanUtils.getProperty(action, "layout"));
            action.attach(file, this.owner.config.getName() + ".log");
            // Returned text comes from MiscUtils.readFileLines with a limit of 100 and becomes the
            // inline excerpt in buildBody.
            return MiscUtils.readFileLines(file.getPath(), 100);
        }
        catch (Exception e) {
            return null;
        }        
    }

    protected File createLogFile(String format)
    {
        try {
            // Writes the events through an EventSinkWrapper pointed at a temp file, using the
            // given layout. Any failure returns null.
            File file = MiscUtils.tempFile();
            EventSinkWrapper logger = new EventSinkWrapper();
            logger.getConfig().setProperty("file", file.getPath());
            logger.getConfig().setProperty("format", format);
            logger.start();
            try {
                // Lists.newArrayList hands appendAll a copy of the events, and the finally block
                // stops the writer even if appending fails.
                logger.appendAll(Lists.newArrayList(this.owner.events));
            }
            finally {
                logger.stop();
            }
            return file;
        }
        catch (Exception e) {

        }
        return null;
    }

    protected String buildSubject()
    {
        // custom subject if exists
        String subject = this.owner.config.getSubject();
        // A blank subject falls back to the trigger name, or to a fixed default when the name is
        // blank too.
        if (StringUtils.isBlank(subject)) {
            return StringUtils.isBlank(this.owner.config.getName()) ?
                "logFaces trigger" : this.owner.config.getName();
        }

        // replace [${variable}] with corresponding value off of the first captured event
        // if we have one
        LogEvent last = (this.owner.events.isEmpty()) ? null : (LogEvent) this.owner.events.get(0);
        // With no captured event or no ${ in it, the custom subject is returned raw and is not
        // abbreviated.
        if (last != null && subject.contains("${")) {
            subject = last.resolve(subject);
            // replace [${serverTime}] in subject
            subject = Strings.CS.replace(subject, "${serverTime}", new DateTime()
                    .toString("dd-MMM-YYYY HH:mm:ss"));
            // resolve pattern variables against captured events
            subject = PatternLibrary.getInstance().replaceVariables(this.owner.events, subject, this.owner.pattern);
            // Truncated to 80 characters, with an ellipsis, by StringUtils.abbreviate.
            subject = StringUtils.abbreviate(subject, 80);
        }

        return subject;
    }

    protected String buildBody(Destination action, String attachment)
    {
        boolean hasAttachment = false;
        try {
            // A missing or unreadable property leaves hasAttachment false.
            hasAttachment = BeanUtils.getProperty(action, "attachment").equals("true");
        }
        catch (Exception e) {
            // swallow
        }

        // custom message if exists
        String message = this.owner.config.getMessage();
        if (StringUtils.isBlank(message)) {
            if (hasAttachment && attachment != null) {
                // Example: name "db", counter 5 and timespan 10 give "Trigger named 'db' captured
                // at least 5 events within the past 10 minutes." followed by the excerpt. With
                // timespan 0 the "within" phrase is left out.
                return String.format("Trigger named '%s' captured at least %d events%s.%nFirst log entries are shown below, the rest are in the attachment.%n%n--------- begin log ---------%n%n%s%n...",
                        this.owner.config.getName(),
                        this.owner.config.getCounter(),
                        this.owner.config.getTimespan() > 0 ?
                        String.format(" within the past %d minutes", this.owner.config.getTimespan()) : "",
                        attachment);
            }
            else {
                return String.format("Trigger named '%s' just captured at least %d events%s.",
                        this.owner.config.getName(),
                        this.owner.config.getCounter(),
                        this.owner.config.getTimespan() > 0 ?
                        String.format(" within the past %d minutes", this.owner.config.getTimespan()) : "");
            }
        }

        // replace [${variable}] with corresponding value off of the first captured event
        // if we have one
        LogEvent last = (this.owner.events.isEmpty()) ? null : (LogEvent) this.owner.events.get(0);
        // A custom message without ${, or with no captured event, is returned as it is, without
        // the attachment excerpt.
        if (last != null && message.contains("${")) {

            message = last.resolve(message);

            // replace [${serverTime}] in message
            message = Strings.CS.replace(message, "${serverTime}", new DateTime()
                    .toString("dd-MMM-YYYY HH:mm:ss"));

            message = PatternLibrary.getInstance().replaceVariables(this.owner.events, message, this.owner.pattern);

            // The excerpt is appended only here, after all placeholders are resolved.
            if (attachment != null) {
                message = String.format("%s%n%n--------- begin log ---------%n%n%s%n...",
                        message, attachment);
            }
        }

        return message;
    }

    /**
     * Like buildBody, but a blank message gets the plain default text, and the AI summary is
     * appended under a heading instead of the log excerpt.
     */
    protected String buildAiBody(Destination action, String aiPicks)
    {
        // custom message if exists
        String message = this.owner.config.getMessage();

        if (StringUtils.isBlank(message)) {
            message = String.format("Trigger named '%s' just captured at least %d events%s.",
                this.owner.config.getName(),
                this.owner.config.getCounter(),
                this.owner.config.getTimespan() > 0 ?
                String.format(" within the past %d minutes", this.owner.config.getTimespan()) : "");
        }

        // resolve message
        LogEvent last = (this.owner.events.isEmpty()) ? null : (LogEvent) this.owner.events.get(0);

        if (last != null && message.contains("${")) {

            message = last.resolve(message);

            // replace [${serverTime}] in message
            message = Strings.CS.replace(message, "${serverTime}", new DateTime()
                    .toString("dd-MMM-YYYY HH:mm:ss"));

            message = PatternLibrary.getInstance().replaceVariables(this.owner.events, message, this.owner.pattern);
        }

        return String.format("%s%n%n### AI summary%n%n%s", message, aiPicks);
    }

    @Override
    public long getLastFired(String parm)
    {
        // The parameter is not used; there is a single fire time.
        return this.lastFired;
    }

    @Override
    public void clearHistory()
    {
        // Resetting to 0 lifts the frequency check in SimpleTrigger.onEvent.
        this.lastFired = 0;
    }
}
