/*
 * Sends a silence trigger's notification. fire records the time from the owner's clock and skips
 * sending while the current time matches the do-not-disturb cron. Otherwise it sends a body and
 * subject to each configured destination, with no events attached. A failing destination is
 * reported and logged, and the rest are still tried. The config, clock and logger are all read
 * from the owning SilenceTrigger.
 */
package com.braterio.logfaces.server.trigger;

import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.joda.time.DateTime;
import org.quartz.CronExpression;

class SilenceAction implements TriggerDispatcher {

    //~ Instance fields ·······························································

    final SilenceTrigger owner;

    /**
     * 0 means never fired. SilenceTrigger reads this through getLastFired to enforce the frequency
     * limit.
     */
    private long lastFired;

    //~ Methods ·······································································

    SilenceAction(SilenceTrigger owner)
    {
        this.owner = owner;
        this.lastFired = 0;
    }

    @Override
    public void fire(String parm)
    {
        // Recorded before the DND check, so a skipped notification still counts toward the
        // frequency limit.
        this.lastFired = this.owner.clock.now();

        // if currently in Do-not-disturb period, just skip the actions
        if (this.isInDnd()) {
            this.owner.LOG.info(String.format("trigger '%s' is in DND period '%s', notification skipped",
                    this.owner.config.getName(), this.owner.config.getDoNotDisturb()));
            return;
        }

        this.owner.LOG.info(String.format("silence trigger '%s' fired",
                this.owner.config.getName()));

        for (Destination action : (Collection<Destination>) this.owner.config.getActions()) {
            try {
                // Body and subject are rebuilt for each destination, so ${serverTime} can differ
                // slightly between destinations.
                action.send(this.buildBody(), this.buildSubject(), null, this.owner.config);
            }
            catch (Exception ex) {
                // Reported and logged per destination so one failure does not stop the loop.
                ErrorReporter.getInstance().report(ErrorCode.TRIGGER_FAILED_FIRE);
                this.owner.LOG.error(ex.getMessage(), ex);
            }
        }
    }

    protected boolean isInDnd()
    {
        // A blank expression means no DND period.
        String dnd = this.owner.config.getDoNotDisturb();
        if (StringUtils.isBlank(dnd)) {
            return false;
        }

        try {
            // A Quartz cron expression checked against the current wall-clock time, not the
            // owner's Clock. An unparsable expression returns false, so notifications are sent.
            CronExpression expr = new CronExpression(dnd);
            return expr.isSatisfiedBy(new Date());
        }
        catch (Exception ex) {
            return false;
        }
    }

    protected String buildSubject()
    {
        String subject = owner.config.getSubject();
        if (StringUtils.isBlank(subject)) {
            return String.format("silence detected (%s)", this.owner.config.getName());
        }
        
        // ${serverTime} is substituted first, and the criteria then resolve the remaining
        // placeholders.
        subject = Strings.CS.replace(subject, "${serverTime}", new DateTime()
                .toString("dd-MMM-YYYY HH:mm:ss"));

        subject = this.owner.config.getCriteria().resolve(subject);
        return subject;
    }

    @Override
    public long getLastFired(String parm)
    {
        // The parameter is not used; there is a single fire time.
        return this.lastFired;
    }

    protected String buildBody()
    {
        String message = this.owner.config.getMessage();
        if (StringUtils.isBlank(message)) {
            // A blank message gets the same default text as a blank subject.
            return String.format("silence detected (%s)", this.owner.config.getName());
        }

        // replace [${serverTime}] in message
        message = Strings.CS.replace(message, "${serverTime}", new DateTime()
                .toString("dd-MMM-YYYY HH:mm:ss"));

        message = this.owner.config.getCriteria().resolve(message);
        return message;
    }

    @Override
    public void clearHistory()
    {
        // Resetting to 0 lifts the frequency check in SilenceTrigger.onHeartbeat.
        this.lastFired = 0;
    }
}
