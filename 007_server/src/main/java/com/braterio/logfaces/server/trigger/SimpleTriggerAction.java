package com.braterio.logfaces.server.trigger;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.Action;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.LogFileWriter;
import com.braterio.logfaces.server.util.RecentErrors;
import com.braterio.logfaces.server.util.RegexFactory;
import com.braterio.logfaces.server.util.Util;

import java.io.File;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.quartz.CronExpression;

/**
 * Implements trigger action, i.e. how a trigger engine should send the event
 * details according to trigger configuration.
 * 
 */
class SimpleTriggerAction implements TriggerAction {
    /**
     * Engine whose config, captured events, clock and pattern this action reads when sending
     * notifications.
     */
    final ThresholdTrigger trigger;
    private long lastFiredTime;

    SimpleTriggerAction(ThresholdTrigger t) {
        this.trigger = t;
        this.lastFiredTime = 0;
    }

    @Override
    public void fire(String context) {
        ThresholdTrigger.LOG.trace(
                String.format("firing trigger '%s'", trigger.config.getDescription()));

        // Recorded before the DND check, so getLastFiredTime reports a firing even when the DND
        // period suppressed sending.
        lastFiredTime = trigger.clock.getTimestamp();
        if (isInDndPeriod()) {
            ThresholdTrigger.LOG.info(String.format("trigger '%s' is in DND period '%s', notification skipped",
                    trigger.config.getDescription(), trigger.config.getDnd()));
            return;
        }

        ThresholdTrigger.LOG.info(String.format("simple trigger '%s' fires, captured %d events",
                trigger.config.getDescription(), trigger.events.size()));

        // Stays true while the actions are sent. Each action's failure is caught inside the loop,
        // so the reset below is reached after every action was tried.
        trigger.flushed = true;
        // send the notification
        for (Action action : (Collection<Action>) trigger.config.getActions()) {
            // A failing action does not stop the remaining ones; the failure is counted in
            // RecentErrors and logged.
            try {
                // Read before the message is built, because buildMessage embeds the head of the
                // attachment file in the body.
                String attachment = readAttachment(action);
                action.send(buildMessage(action, attachment), getSubject(), trigger.events,
                        trigger.config);
            }
            catch (Exception ex) {
                RecentErrors.getInstance().addError(ErrorType.TRIGGER_FAILED_FIRE);
                ThresholdTrigger.LOG.error(ex.getMessage(), ex);
            }
        }

        trigger.flushed = false;
    }

    /**
     * If current trigger has a quartz cron expression set and it is satisfied, do
     * not actually send a notification but log it.
     */
    protected boolean isInDndPeriod() {
        // A blank DND setting means notifications are never suppressed.
        String dnd = trigger.config.getDnd();
        if (StringUtils.isBlank(dnd)) {
            return false;
        }

        try {
            CronExpression ce = new CronExpression(dnd);
            // Checked against the wall clock, not the engine's clock, so a test clock set on the
            // trigger has no effect here.
            return ce.isSatisfiedBy(new Date());
        }
        catch (Exception ex) {
            // An expression that fails to parse counts as outside the DND period, so the
            // notification goes out.
            return false;
        }
    }

    /**
     * If action sends email and should include an attachment, attach a temp file
     * and return its header. Return null of none.
     */
    protected String readAttachment(Action action) {
        try {
            // Actions without an "attachment" property throw here and end up in the catch, giving
            // no attachment.
            String ext = BeanUtils.getProperty(action, "attachment");
            if (!ext.equals("true")) {
                return null;
            }

            // store log as temp file in configured format
            String format = BeanUtils.getProperty(action, "layout");
            // All captured events are written in the action's layout and attached as
            // "<description>.log".
            File tempFile = Util.getTempFile();
            LogFileWriter w = new LogFileWriter();
            w.getProperties().setProperty("file", tempFile.getPath());
            w.getProperties().setProperty("format", format);
            w.open();
            try {
                w.write(Lists.newArrayList(trigger.events));
            }
            finally {
                w.close();
            }

            // attach log as a temp file
            action.attach(tempFile, trigger.config.getDescription() + ".log");

            // return first N lines of log for future body
            return Util.readFileHead(tempFile.getPath(), 100);

        }
        catch (Exception ex) {
            // Any failure gives null, and the message then goes out without a log excerpt. If the
            // failure happens after attach(), the file is still attached.
            return null;
        }
    }

    /**
     * Return subject with embedded patterns formatted if needed.
     * 
     */
    protected String getSubject() {
        // A blank subject falls back to the description, then to "logFaces trigger"; those
        // fallbacks are used as they are, without placeholders being resolved.
        String subject = trigger.config.getSubject();
        if (StringUtils.isBlank(subject)) {
            subject = StringUtils.isBlank(trigger.config.getDescription()) ? "logFaces trigger"
                    : trigger.config.getDescription();

        }
        else {
            // Placeholders are resolved only when the subject contains "${" and at least one event
            // was captured; the first captured event supplies the values.
            LogEvent event = trigger.events.isEmpty() ? null : (LogEvent) trigger.events.get(0);
            if (event != null && subject.contains("${")) {
                subject = event.resolve(subject);
                subject = StringUtils.replace(subject, "${serverTime}",
                        new DateTime().toString("dd-MMM-YYYY HH:mm:ss"));
                subject = RegexFactory.getInstance().formatEvents(trigger.events, subject, trigger.pattern);
                // Only the templated subject is shortened. For example, a 120-character result
                // becomes its first 77 characters plus "...".
                subject = StringUtils.abbreviate(subject, 80);
            }
        }

        return subject;
    }

    /**
     * Return message for action or null if not set.
     * 
     */
    protected String buildMessage(Action action, String attachment) {
        // Stays false for destinations without an "attachment" property, such as plugin
        // destinations.
        boolean withAttachment = false;
        try {
            withAttachment = BeanUtils.getProperty(action, "attachment").equals("true");
        }
        catch (Exception ex) {
            // plugin destination etc won't have this property
        }

        String msg = trigger.config.getMessage();
        if (StringUtils.isBlank(msg)) {
            // if msg wasn't set by user, compile default text
            if (withAttachment && attachment != null) {
                // Default text with the excerpt only when an attachment was requested and its head
                // was read. For example, counter 5 and timespan 10 give "captured at least 5
                // events within the past 10 minutes"; a timespan of 0 drops the "within" clause.
                msg = String.format(
                        "Trigger named '%s' captured at least %d events%s.%nFirst log entries are shown below, the rest are in the attachment."
                                + "%n%n--------- begin log ---------%n%s%n...",
                        trigger.config.getDescription(), trigger.config.getCounter(),
                        (trigger.config.getTimespan() > 0
                                ? (" within the past " + trigger.config.getTimespan() + " minutes")
                                : ""),
                        attachment);
            }
            else {
                msg = String.format("Trigger named '%s' just captured at least %d events%s.",
                        trigger.config.getDescription(), trigger.config.getCounter(),
                        (trigger.config.getTimespan() > 0
                                ? (" within the past " + trigger.config.getTimespan() + " minutes")
                                : ""));
            }
        }
        else {
            // A user message gets the excerpt appended only inside this branch. A message without
            // "${", or one built with no captured events, goes out without the excerpt even when a
            // file is attached.
            LogEvent event = trigger.events.isEmpty() ? null : (LogEvent) trigger.events.get(0);
            if (event != null && msg.contains("${")) {
                msg = event.resolve(msg);
                msg = StringUtils.replace(msg, "${serverTime}",
                        new DateTime().toString("dd-MMM-YYYY HH:mm:ss"));
                msg = RegexFactory.getInstance().formatEvents(trigger.events, msg, trigger.pattern);
                if (attachment != null) {
                    // if attachment exists, wrap user message around it
                    msg = String.format("%s%n%n--------- begin log ---------%n%s%n...", msg, attachment);
                }
            }
        }

        return msg;
    }

    /**
     * Return trigger time of a single simple trigger or 0 if not fired yet.
     */
    @Override
    public long getLastFiredTime(String context) {
        return lastFiredTime;
    }

    /**
     * Reset state to allow for reload.
     */
    @Override
    public void reset() {
        // Only the fire time is cleared; captured events belong to the engine.
        lastFiredTime = 0;
    }

}
