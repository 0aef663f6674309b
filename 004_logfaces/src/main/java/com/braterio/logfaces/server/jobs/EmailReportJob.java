package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.a.g;
import com.braterio.logfaces.server.c.b;
import com.braterio.logfaces.server.c.c;
import com.braterio.logfaces.server.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * Generates periodic report and sends it to recipients by email
 * 
 * Job parameters
 *  enabled (optional, String) if 'true' this job is enabled otherwise ignored
 *  sizeInHours (must be) number of hours to fetch, essentially it gives you period of time in which the job should fetch records
 *  mailTo (must be, string) single or multiple addresses, comma separated, the report will be sent to there
 *  mailCc (opt) single or multiple addresses, string, comma separated
 *  mailBcc (opt) single or multiple addresses, string, comma separated
 *  level (opt) severity level for the report, i.e. WARN
 *  
 *  matchDomains, matchHosts, matchLoggers (opt) passed to the query as given
 *  
 *  matchMessage (opt, String) passed to the query as given
 *  
 *  onlyThrown (opt) if 'true' then report only events that have exceptions
 *  
 *  onlyNdc (opt) boolean string passed to the query
 *  
 *  layoutFormat (opt) log4j pattern used to write the report
 */
public class EmailReportJob implements Job {

	// log4j logger
	private static final Logger log = Logger.getLogger(EmailReportJob.class.getName());
	
	// temp dir
	private File tempDir;
	
	// temp file
	private File outfile;
	/**
	 * These are per-run fields. With Quartz's default job factory each firing gets a new instance,
	 * so no state carries over.
	 */
	private File zipfile;
	

	/**
	 * Entry point, quartz job
	 */
	public void execute(JobExecutionContext jobContext) {
		
		log.debug(jobContext.getJobDetail().getFullName() + " fired");
		
		boolean enabled = false;
		JobDataMap jdm = jobContext.getJobDetail().getJobDataMap();
		// A missing "enabled" disables the job, and so does any value other than "true" (case
		// ignored). A non-String value makes the cast throw before the try.
		if (jdm.get("enabled") != null) {
			enabled = Boolean.parseBoolean((String)jdm.get("enabled"));
		}
		if (!enabled) {
			log.debug(jobContext.getJobDetail().getFullName() + " is disabled, ignroing");
			return;
		}
		
		try {
			// for debugging
			dump(jobContext);
			// initialize, check parameters, prepare temp data
			initAndValidate(jobContext);
			// Mail is sent only when at least one record was written, so an empty period sends
			// nothing.
			if (fetchDataToFile(jobContext) > 0) {
				sendReport(jobContext);
			}
		}
		catch (Exception e) {
			// Failures from validation or fetching end the run here; the finally block still
			// removes temp files. "complete" is logged only when nothing threw.
			log.error("job failed", e);
			return;
		}
		finally {
			cleanup(jobContext);
		}
		
		log.debug(jobContext.getJobDetail().getFullName() + " complete");
	}


	/**
	 * If debug level is enabled, writes job parameters to log file
	 */
	protected void dump(JobExecutionContext jobContext) {
		
		if (!log.isDebugEnabled()) {
			return;
		}
		JobDataMap jdm = jobContext.getJobDetail().getJobDataMap();
		StringBuffer sb = new StringBuffer();
		sb.append("parameters dump");
		for (String key : (Set<String>)jdm.keySet()) {
			sb.append("; " + key + " = " + jdm.get(key));
		}
		log.debug(sb.toString());
	}


	/**
	 * Validates job parameters, throws exception if anything goes wrong
	 */
	protected void initAndValidate(JobExecutionContext jobContext) throws IOException {
		
		JobDataMap jdm = jobContext.getJobDetail().getJobDataMap();

		if (jdm.get("mailTo") == null) {
			throw new IllegalArgumentException("missing 'mailTo' parameter");
		}
		
		if (jdm.get("sizeInHours") == null) {
			throw new IllegalArgumentException("missing 'sizeInHours' parameter");
		}
		
		// Server and account must be non-empty; the password passed later as cp.m() is not
		// checked.
		if (c.d().k().length() == 0) {
			throw new IllegalArgumentException("email server is not set");
		}
		
		if (c.d().l().length() == 0) {
			throw new IllegalArgumentException("email account is not set");
		}
		
		// prepare temp files
		tempDir = new File(b.e() + "/temp/" + System.currentTimeMillis());
		// File names use the job's full name (group.name). The millisecond-stamped directory keeps
		// runs apart unless two start in the same millisecond.
		outfile = new File(tempDir.getPath() + "/" + jobContext.getJobDetail().getFullName() + ".log");
		zipfile = new File(tempDir.getPath() + "/" + jobContext.getJobDetail().getFullName() + ".zip");
		FileUtils.forceMkdir(tempDir);
	}


	/**
	 * Image that you're an enduser filling-in the web form to get a report,
	 * this function collects the parameters you should had specified and constructs
	 * a map with values that's gonna be used in subsequent query
	 */
	protected Map constructQueryParams(JobExecutionContext jobContext) {
		
		JobDataMap jdm = jobContext.getJobDetail().getJobDataMap();
		
		Map params = new TreeMap();

		// those parameters are used to calculate 'from/to time' part for query
		int sizeInHours = Integer.parseInt((String)jdm.get("sizeInHours"));
		long toTime = System.currentTimeMillis();
		// The 1000L keeps the product in long arithmetic. 600 hours is 2,160,000,000 ms, which
		// exceeds int.
		long fromTime = toTime - 1000L * 60 * 60 * sizeInHours;

		params.put("fromTime", new Long(fromTime));
		params.put("toTime", new Long(toTime));

		if (jdm.getString("level") != null) {
			// log4j's Level.toLevel maps an unknown name to DEBUG, so a misspelled level does not
			// fail.
			params.put("level", new Integer(Level.toLevel(jdm.getString("level")).toInt()));
		}

		if (jdm.getString("matchDomains") != null) {
			params.put("matchDomains", jdm.getString("matchDomains"));
		}

		if (jdm.getString("matchHosts") != null) {
			params.put("matchHosts", jdm.getString("matchHosts"));
		}

		if (jdm.getString("matchLoggers") != null) {
			params.put("matchLoggers", jdm.getString("matchLoggers"));
		}

		if (jdm.getString("matchMessage") != null) {
			params.put("matchMessage", jdm.getString("matchMessage"));
		}

		if (jdm.get("onlyThrown") != null) {
			// new Boolean(String) is true only for "true", case ignored; anything else gives
			// false.
			params.put("onlyThrown", new Boolean((String)jdm.get("onlyThrown")));
		}
		
		if (jdm.get("onlyNdc") != null) {
			params.put("onlyNdc", new Boolean((String)jdm.get("onlyNdc")));
		}
		
		return params;
	}
	
	
	/**
	 * Fetches the data and writes to temp file
	 */
	protected int fetchDataToFile(JobExecutionContext jobContext) throws IOException {
		
		// prepare appender that will receive the feed according to parameters supplied
		PatternLayout layout = new PatternLayout();
		String layoutFormat = (String)jobContext.getJobDetail().getJobDataMap().get("layoutFormat");
		if (layoutFormat == null) {
			layoutFormat = "[%-5p] %d %-20C{1} | %m\n";
		}
		layout.setConversionPattern(layoutFormat);
		// With false, the appender writes no separate stack trace lines, so exceptions appear only
		// if the pattern outputs them.
		layout.setIgnoresThrowable(false);
		layout.activateOptions();
		// append=false overwrites any existing file at this path.
		FileAppender appender = new FileAppender(layout, outfile.getPath(), false);
		
		Map params = constructQueryParams(jobContext);
		
		// The returned count is compared with zero in execute to decide whether to send.
		return new g(appender, params).a(jobContext.getJobDetail().getFullName());
	}	
	
	
	protected void sendReport(JobExecutionContext jobContext) {
		
		try {
			
			JobDataMap jdm = jobContext.getJobDetail().getJobDataMap();
			
			// prepare the attachment
			
			Utils.zipFile(outfile, zipfile);

			EmailAttachment attachment = new EmailAttachment();
			// The zip is always attached as report.zip, whatever the job name.
			attachment.setPath(zipfile.getPath());
			attachment.setDisposition(EmailAttachment.ATTACHMENT);
			attachment.setDescription("logFaces email report");
			attachment.setName("report.zip");

			// Create the email message
			MultiPartEmail email = new MultiPartEmail();
			
			// configure email property
			c cp = c.d();
			email.setAuthentication(cp.l(), cp.m());
			email.setHostName(cp.k());
			
			// add recipients
			String[] recipients = ((String)jdm.get("mailTo")).split(",");
			for (int i = 0; i < recipients.length; i++) {
				email.addTo(recipients[i]);
			}
			if (jdm.get("mailCc") != null) {
				recipients = ((String)jdm.get("mailCc")).split(",");
				for (int i = 0; i < recipients.length; i++) {
					email.addCc(recipients[i]);
				}
			}
			if (jdm.get("mailBcc") != null) {
				recipients = ((String)jdm.get("mailBcc")).split(",");
				for (int i = 0; i < recipients.length; i++) {
					email.addBcc(recipients[i]);
				}
			}
			
			// set the properties
			email.setFrom("logFaces", "logFaces");
			email.setSubject(jobContext.getJobDetail().getName());
			email.setMsg("This is a scheduled logFaces report.\n" +
					"Report name: " + jobContext.getJobDetail().getName() + "\n" +
					"Descritpion: " + jobContext.getJobDetail().getDescription() + "\n\n" +
					"Please see attached file containing scheduled log data.\n" +
					"(To disable or modify this report settings use logFaces administration utility)");
	
			// add the attachment
			email.attach(attachment);
	
			// send the email message
			log.info("sending report to " + (String)jdm.get("mailTo") + ", using account: " + cp.l() + " at " + cp.k());
			email.send();
			log.info("email report sent successfully");
		}
		catch (Exception e) {
			// Send failures are logged here and not rethrown, so execute still logs "complete" and
			// cleans up.
			log.fatal(e);
		}
	}
	
	
	/**
	 * Removes temp files
	 */
	protected void cleanup(JobExecutionContext jobContext) {
		// nothing was created if validation failed early
		if (tempDir == null) {
			return;
		}
		try {
			// Deleting the directory removes the log and the zip together.
			FileUtils.deleteDirectory(tempDir);
		}
		catch (IOException e) {
			log.warn("problem removing " + tempDir.getPath() , e);
		}
	}
}
