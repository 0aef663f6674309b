/*
 * Sends notifications for one lane of a split trigger engine, reading the engine's configuration,
 * last event, formatter and clock through its package-visible fields. The engine calls fire with
 * the lane value. fire records that lane's fire time and skips sending while a cron-defined quiet
 * period matches the current time. Otherwise it passes each configured action a body and subject
 * built from the lane and the last event. getLastFiredTime feeds the engine's per-lane frequency
 * check, and reset clears every lane's time.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.Action;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.RecentErrors;
import com.braterio.logfaces.server.util.RegexFactory;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.quartz.CronExpression;

/**
 * Implements trigger action, i.e. how a trigger engine should send the event
 * details according to trigger configuration.
 * 
 */
class SplitTriggerAction implements TriggerAction {

    final SplitTrigger trigger;

    /**
     * Maps a lane value to the clock timestamp (a Long) of its last firing; lanes never fired are
     * absent.
     */
    private Map lastFiredTimes;

    SplitTriggerAction(SplitTrigger t) {
        this.trigger = t;
        this.lastFiredTimes = Maps.newHashMap();
    }

    /**
     * Fire trigger once, given optional context.
     */
    @Override
    public void fire(String context) {
        // The time is recorded before the quiet-period check, so a suppressed notification still
        // counts toward the engine's frequency limit for this lane.
        lastFiredTimes.put(context, trigger.clock.getTimestamp());
        if (isInDndPeriod()) {
            SplitTrigger.log.info(String.format("trigger '%s' is in DND period '%s', notification skipped",
                    trigger.trigger.getDescription(), trigger.trigger.getDnd()));
            return;
        }

        SplitTrigger.log.info(String.format("trigger '%s' fired with context '%s'",
                trigger.trigger.getDescription(), context));

        for (Action action : (Collection<Action>) trigger.trigger.getActions()) {
            try {
                // The events argument is null because the engine keeps only timestamps per lane,
                // not events. A failing action is logged and recorded as a recent error without
                // stopping the remaining actions.
                action.send(buildBody(context), buildSubject(context), null, trigger.trigger);
            }
            catch (Exception ex) {
                RecentErrors.getInstance().addError(ErrorType.TRIGGER_FAILED_FIRE);
                SplitTrigger.log.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * If current trigger has a quartz cron expression set and it is satisfied, do
     * not actually send a notification but log it.
     */
    protected boolean isInDndPeriod() {
        String dnd = trigger.trigger.getDnd();
        if (StringUtils.isBlank(dnd)) {
            return false;
        }

        try {
            // A blank or unparsable expression means no quiet period, so notifications are sent.
            CronExpression ce = new CronExpression(dnd);
            return ce.isSatisfiedBy(new Date());
        }
        catch (Exception ex) {
            return false;
        }
    }

    protected String buildSubject(String context) {
        String subject = trigger.trigger.getSubject();

        if (StringUtils.isBlank(subject)) {
            subject = StringUtils.isBlank(trigger.trigger.getDescription()) ? "logFaces trigger"
                    : trigger.trigger.getDescription();

        }
        else {
            // The first group name of the split expression is the placeholder replaced by the lane
            // value. For example, group "user" and lane "bob" turn "${user} failed" into "bob
            // failed" before event placeholders are resolved.
            List parts = trigger.formatter.getGroupNames(trigger.trigger.getSplitEx());
            if (!parts.isEmpty()) {
                String name = (String) parts.get(0);
                subject = StringUtils.replace(subject, String.format("${%s}", name), context);
            }
            if (trigger.lastEvent != null && subject.contains("${")) {
                subject = trigger.lastEvent.resolve(subject);
                subject = StringUtils.replace(subject, "${serverTime}",
                        new DateTime().toString("dd-MMM-YYYY HH:mm:ss"));
                // Remaining placeholders are filled from the last event's message using the
                // variable pattern, and the result is shortened to 80 characters.
                subject = RegexFactory.getInstance().formatMessage(trigger.lastEvent.getMessage(), subject,
                        trigger.splitPattern);
                subject = StringUtils.abbreviate(subject, 80);
            }
        }

        return subject;
    }

    protected String buildBody(String context) {
        String body = trigger.trigger.getMessage();

        if (StringUtils.isBlank(body)) {
            // This is the default text when no message is configured; a timespan of 1 gives
            // "minute", any other value "minutes".
            body = String.format("This is logFaces split trigger notification '%s'.%nMatching variable '%s' "
                    + "was encountered at least %d times within %d minute%s.",
                    trigger.trigger.getDescription(), context, trigger.trigger.getCounter(),
                    trigger.trigger.getTimespan(), trigger.trigger.getTimespan() == 1 ? "" : "s");
        }
        else {
            List parts = trigger.formatter.getGroupNames(trigger.trigger.getSplitEx());
            if (!parts.isEmpty()) {
                String name = (String) parts.get(0);
                body = StringUtils.replace(body, String.format("${%s}", name), context);
            }
            // The engine sets lastEvent just before firing, so event placeholders resolve against
            // the event that completed the lane's count.
            if (trigger.lastEvent != null && body.contains("${")) {
                body = trigger.lastEvent.resolve(body);
                body = StringUtils.replace(body, "${serverTime}",
                        new DateTime().toString("dd-MMM-YYYY HH:mm:ss"));
                body = RegexFactory.getInstance().formatMessage(trigger.lastEvent.getMessage(), body,
                        trigger.splitPattern);
            }
        }

        return body;
    }

    /**
     * Return trigger time of a single split trigger for given context or 0 if not
     * fired yet.
     */
    @Override
    public long getLastFiredTime(String context) {
        // An unknown lane yields 0, so the first firing on any lane always passes the frequency
        // check.
        return lastFiredTimes.containsKey(context) ? (Long) lastFiredTimes.get(context) : 0L;
    }

    /**
     * Reset state to allow for reload.
     */
    @Override
    public void reset() {
        lastFiredTimes.clear();
    }

}
