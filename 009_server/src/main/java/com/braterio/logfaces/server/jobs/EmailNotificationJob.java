/*
 * Emails a log file produced for a trigger to that trigger's recipients and then deletes the file.
 * start stores the file and the trigger value object in a job data map and schedules a single
 * firing. execute copies both into instance fields, which send reads, so send only works after
 * execute has set them. Send failures are recorded as an engine error and logged, and the file is
 * removed either way.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.TriggerVO;

import java.io.File;
import java.net.InetAddress;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleTrigger;

/**
 * Sends trigger notification email
 */
public class EmailNotificationJob implements Job
{
	private static final Logger log = Logger.getLogger(EmailNotificationJob.class.getName());
	/**
	 * This field and the next are filled by execute from the job data map and then read by send
	 * for the attachment, recipients, subject and body preview.
	 */
	private File file;
	private TriggerVO trigger;

	public void execute(JobExecutionContext context)
	{
		file = (File)context.getJobDetail().getJobDataMap().get("fileToSend");
		trigger = (TriggerVO)context.getJobDetail().getJobDataMap().get("triggervo");

		try
		{
			log.trace("sending trigger [" + trigger.getDescription() + "] to " + trigger.getRecipients());
			send();
		}
		catch(Exception e)
		{
			EngineService.getInstance().addLastError(ErrorType.JOB_FAILED_MAIL);
			log.error("", e);
		}

		if ( file.exists() )
			file.delete();
	}

	protected void send()
	{
		MultiPartEmail email;

		EmailAttachment attachment = new EmailAttachment();
		attachment.setDisposition(EmailAttachment.ATTACHMENT);
		attachment.setDescription("logFaces notification");
		attachment.setPath(file.getPath());
		// The attachment is named after the trigger description, so a trigger described as Errors
		// arrives as Errors.log.
		attachment.setName(trigger.getDescription() + ".log");

		try
		{

			email = Utils.createEmail(trigger.getMailPriority());

			// Recipients are one comma-separated string; split does not trim, so a space after a
			// comma stays in front of the next address.
			String[] toAddresses = trigger.getRecipients().split(",");
			for(int i = 0; i < toAddresses.length; i++)
			{
				email.addTo(toAddresses[i]);
			}

			String topRows = Utils.getFirstLines(file.getPath(), 100);

			email.setFrom("no-reply@" + InetAddress.getLocalHost().getCanonicalHostName(), "logFaces" + " notification");
			email.setSubject(trigger.getDescription());
			email.setMsg(String.format("This is logFaces trigger notification [%s].%n" +
					"First log entries are shown below, the rest are in the attachment.%n%n" +
					"--------- begin log ---------%n%s%n...",
					trigger.getDescription(), topRows));
			email.attach(attachment);
			email.send();
            
			log.info("notification [" + trigger.getDescription() + "] is sent to " + trigger.getRecipients());
		}
		catch(Throwable t)
		{
			// Any throwable, including checked ones from host lookup or mail sending, is rethrown
			// unchanged without being declared, which lets the catch in execute record it.
			throw sneakyThrow(t);
		}
	}

	public static void start(File file, TriggerVO triggervo)
	{
		try
		{
			JobDetail job = new JobDetail("NotificationMail" + Utils.getCounter(), "lfs", EmailNotificationJob.class);
			job.getJobDataMap().put("fileToSend", file);
			job.getJobDataMap().put("triggervo", triggervo);

			// A trigger built from only a name and group starts now and does not repeat, so the
			// notification is sent once.
			SimpleTrigger trigger = new SimpleTrigger(job.getName(), job.getGroup());
			EngineService.getInstance().getScheduler().scheduleJob(job, trigger);
		}
		catch(Exception e)
		{
			EngineService.getInstance().addLastError(ErrorType.JOB_FAILED_SCHEDULE);
			log.error("failed scheduling email notification job", e);
		}
	}

	/*
	 * Rethrows the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		// The cast is erased at run time, so the original throwable propagates as is; the
		// RuntimeException return type only lets callers write it in a throw statement.
		throw (T) t;
	}
}
