/*
 * Default dispatcher for SplitTriggerEngine, reading the owner's config, clock, buffers, lastEvent
 * and patterns directly. fire records the current time for the context and stops there if the
 * do-not-disturb cron expression matches the present moment. Otherwise it may first produce an AI
 * summary of the buffered events from a temporary file. It then builds a subject and body for each
 * configured action and sends them along with the context's buffered events. It relies on the
 * owner clearing the buffer and lastEvent only after fire returns.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.ai.AiSummarizer;
import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventSinkWrapper;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.util.PatternLibrary;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.joda.time.DateTime;
import org.quartz.CronExpression;

class TriggerNotifier implements TriggerDispatcher{
    final SplitTriggerEngine owner;
    /**
     * Maps each context to the owner-clock time in ms of its last fire, which the owner's
     * frequency limit reads.
     */
    private Map lastFired;

    TriggerNotifier(SplitTriggerEngine owner) {
        this.owner = owner;
        this.lastFired = Maps.newHashMap();
    }

    @Override
    public void fire(String context) {
        // Recorded before the do-not-disturb check, so a skipped notification still counts toward
        // the frequency limit.
        this.lastFired.put(context, Long.valueOf(this.owner.clock.now()));
        if(this.isInDndPeriod()) {
            SplitTriggerEngine.log.info(String.format("trigger \'%s\' is in DND period \'%s\', notification skipped", new Object[]{this.owner.config.getName(), this.owner.config.getDoNotDisturb()}));
        } else {
            SplitTriggerEngine.log.info(String.format("trigger \'%s\' fired with context \'%s\'", new Object[]{this.owner.config.getName(), context}));
            String summary = null;

            if(this.owner.config.hasAiPrompt()) {
                File file = null;
                try {
                    file = this.writeLogFile(context);
                    summary = AiSummarizer.getInstance().summarize(this.owner.config.getAiPrompt(), file);
                } catch (Exception ex) {
                    SplitTriggerEngine.log.warn("failed generating trigger AI content", ex);
                } finally {
                    if(file != null) {
                        // The temporary file is deleted whether summarizing succeeded or not.
                        file.delete();
                    }
                }
            }

            for (Object o : owner.config.getActions()) {
                Destination dst = (Destination) o;

                // Each destination is handled in its own try block, so one that fails is reported
                // and the remaining ones are still sent.
                try {
                    String subject = this.buildSubject(context);
                    String body = this.buildBody(context);

                    if(summary != null) {
                        body = String.format("%s%n%n### AI summary%n%n%s", body, summary);
                    }

                    // Passes the owner's live list for this context. The owner clears it once fire
                    // returns.
                    dst.send(body, subject, (List) this.owner.eventsByKey.get(context), this.owner.config);
                } catch (Exception ex) {
                    ErrorReporter.getInstance().report(ErrorCode.TRIGGER_FAILED_FIRE);
                    SplitTriggerEngine.log.error(ex.getMessage(),ex);
                }
            }

        }
    }

    /**
     * A blank expression means no quiet period. An expression that cannot be parsed also counts as
     * outside one, so notifications go out. The check uses the wall clock, not the owner's clock.
     */
    protected boolean isInDndPeriod() {
        String expr = this.owner.config.getDoNotDisturb();

        if(StringUtils.isBlank(expr)) {
            return false;
        } else {
            try {
                CronExpression cron = new CronExpression(expr);

                return cron.isSatisfiedBy(new Date());
            } catch (Exception ex) {
                return false;
            }
        }
    }

    protected String buildSubject(String context) {
        String s = this.owner.config.getSubject();

        if(StringUtils.isBlank(s)) {
            // With no subject configured, the trigger name is used, or a fixed text when the name
            // is blank as well.
            return StringUtils.isBlank(this.owner.config.getName())?"logFaces trigger":this.owner.config.getName();
        } else {
            List names = this.owner.patternUtil.namedGroups(this.owner.config.getSplitExpression());
            String groupName;

            if(!names.isEmpty()) {
                groupName = (String) names.get(0);
                // Example: split expression with a named group user, subject "Errors for ${user}"
                // and context "bob" give "Errors for bob". Only the first named group is
                // substituted.
                s = Strings.CS.replace(s, String.format("${%s}", new Object[]{groupName}), context);
            }

            // Any placeholders that remain are resolved from the triggering event, ${serverTime}
            // is replaced with the current server time, and the result is rendered with the
            // secondary pattern. The subject is cut to at most 80 characters.
            if(this.owner.lastEvent != null && s.contains("${")) {
                groupName = this.owner.lastEvent.resolve(s);
                String res = Strings.CS.replace(groupName, "${serverTime}", (new DateTime()).toString("dd-MMM-YYYY HH:mm:ss"));
                return StringUtils.abbreviate(PatternLibrary.getInstance().render(this.owner.lastEvent.getMessage(), res, this.owner.secondaryPattern), 80);
            } else {
                return s;
            }
        }
    }

    protected String buildBody(String context) {
        String message = this.owner.config.getMessage();

        if(StringUtils.isBlank(message)) {
            // Example: name "db", context "bob", counter 5 and timespan 1 give "...at least 5
            // times within 1 minute." A timespan of 2 adds the plural "s".
            return String.format("This is logFaces split trigger notification \'%s\'.%nMatching variable \'%s\' was encountered at least %d times within %d minute%s.", new Object[]{this.owner.config.getName(), context, Integer.valueOf(this.owner.config.getCounter()), Long.valueOf(this.owner.config.getTimespan()), this.owner.config.getTimespan() == 1L?"":"s"});
        } else {
            List names = this.owner.patternUtil.namedGroups(this.owner.config.getSplitExpression());

            String groupName;

            if(!names.isEmpty()) {
                groupName = (String) names.get(0);
                message = Strings.CS.replace(message, String.format("${%s}", new Object[]{groupName}), context);
            }

            // Same substitution as the subject, but the body is not shortened.
            if(this.owner.lastEvent != null && message.contains("${")) {
                groupName = this.owner.lastEvent.resolve(message);
                String res = Strings.CS.replace(groupName, "${serverTime}", (new DateTime()).toString("dd-MMM-YYYY HH:mm:ss"));
                return PatternLibrary.getInstance().render(this.owner.lastEvent.getMessage(), res, this.owner.secondaryPattern);
            } else {
                return message;
            }
        }
    }

    protected File writeLogFile(String context) {
        try {
            File file = MiscUtils.tempFile();
            EventSinkWrapper sink = new EventSinkWrapper();

            sink.getConfig().setProperty("file", file.getPath());
            sink.getConfig().setProperty("format", "%-5p | %d{dd-MMM-yyyy HH:mm:ss} | %-10X{hostname} | %-15X{application} | %-30C{1} | %m%n");
            sink.start();
            // Writes a copy of the context's buffered events in the line format. Any failure
            // returns null.
            sink.appendAll(Lists.newArrayList((Iterable) this.owner.eventsByKey.get(context)));
            sink.stop();
            return file;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void clearHistory() {
        // Forgets every context's fire time, so no context is held back by the frequency limit
        // afterwards.
        this.lastFired.clear();
    }

    @Override
    public long getLastFired(String context) {
        // A context that has never fired reports 0.
        return this.lastFired.containsKey(context)?((Long) this.lastFired.get(context)).longValue():0L;
    }
}
