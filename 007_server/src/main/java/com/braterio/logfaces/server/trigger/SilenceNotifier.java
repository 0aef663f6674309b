/*
 * Sends the notifications for a SilenceTrigger, reading its config and clock through the trigger's
 * package-private fields. fire first records the time from the trigger's clock. It skips sending
 * while the configured DND cron expression matches the current time. Otherwise it sends the built
 * subject and message through each configured action. The trigger reads the recorded time back
 * through getLastFiredTime to apply its frequency limit.
 */
package com.braterio.logfaces.server.trigger;

import com.braterio.logfaces.server.core.Action;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.RecentErrors;

import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.quartz.CronExpression;

class SilenceNotifier implements TriggerAction
{
	private long lastNotifiedTime;
	final SilenceTrigger trigger;

	SilenceNotifier(SilenceTrigger trigger)
	{
		this.trigger = trigger;
		lastNotifiedTime = 0L;
	}

	@Override
	public void fire(String info)
	{
		// The time is stamped before the DND check, so a skipped notification still counts as a
		// firing for the frequency limit.
		lastNotifiedTime = trigger.clock.getTimestamp();
		if (isInDndPeriod())
		{
			SilenceTrigger.LOG.info(String.format("trigger '%s' is in DND period '%s', notification skipped",
					trigger.config.getDescription(), trigger.config.getDnd()));
			return;
		}
		SilenceTrigger.LOG.info(String.format("silence trigger '%s' fired",
				trigger.config.getDescription()));

		for (Iterator it = trigger.config.getActions().iterator(); it.hasNext(); )
		{
			Action action = (Action) it.next();
			// Each action runs on its own; a failure is recorded and logged, and the remaining
			// actions still run.
			try
			{
				action.send(buildSubject(), buildMessage(), null, trigger.config);
			}
			catch (Exception e)
			{
				RecentErrors.getInstance().addError(ErrorType.TRIGGER_FAILED_FIRE);
				SilenceTrigger.LOG.error(e.getMessage(), e);
			}
		}

	}

	protected boolean isInDndPeriod()
	{
		String dnd = trigger.config.getDnd();
		// A blank DND setting means there is never a quiet period.
		if (StringUtils.isBlank(dnd))
		{
			return false;
		}
		try
		{
			CronExpression expression = new CronExpression(dnd);
			Date localDate = new Date();
			// The DND check uses the server's wall clock, not the trigger's clock.
			return expression.isSatisfiedBy(localDate);
		}
		catch (Exception e)
		{
			// An unparsable cron expression is treated as no DND.
			return false;
		}
	}

	protected String buildMessage()
	{
		String subject = trigger.config.getSubject();
		if (StringUtils.isBlank(subject))
		{
			return String.format("silence detected (%s)", trigger.config.getDescription());
		}
		// ${serverTime} is filled in before the criteria resolve the rest of the text.
		subject = StringUtils.replace(subject, "${serverTime}", new DateTime().toString("dd-MMM-YYYY HH:mm:ss"));
		return trigger.config.getCriteria().resolve(subject);
	}

	protected String buildSubject()
	{
		String message = trigger.config.getMessage();
		if (StringUtils.isBlank(message))
		{
			return String.format("silence detected (%s)", trigger.config.getDescription());
		}
		message = StringUtils.replace(message, "${serverTime}", new DateTime().toString("dd-MMM-YYYY HH:mm:ss"));
		return trigger.config.getCriteria().resolve(message);
	}

	@Override
	public long getLastFiredTime(String param)
	{
		return lastNotifiedTime;
	}

	@Override
	public void reset()
	{
		lastNotifiedTime = 0L;
	}
}
