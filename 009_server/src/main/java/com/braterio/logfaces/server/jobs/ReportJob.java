package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.Engine;
import com.braterio.logfaces.server.a.LogExporter;
import com.braterio.logfaces.server.conf.ServerPaths;
import com.braterio.logfaces.server.conf.Settings;
import com.braterio.logfaces.server.util.AlertType;
import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.ReportVO;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.springframework.util.StringUtils;

/**
 * This job is repeatably invoked by report scheduler over specific interval of time.
 * Fetches log events from log store and dispatches them to client in the form of file attachment.
 * 
 */
public class ReportJob implements Job {

	private static Logger log = Logger.getLogger(ReportJob.class);

	private ReportVO report; // scheduler data from DB

	private File tempDir;
	private File outfile; // temp log file
	private File zipfile; // zip temp log file

	/**
	 * This method provides report job execution logic
	 */
	public void execute(JobExecutionContext context) {

		this.report = (ReportVO) context.getJobDetail().getJobDataMap().get("report");
		if (this.report == null) {
			log.error("no report attached to job context");
			return;
		}

		try {
			this.report.setNextFireTime(Utils.timeStamp(context.getTrigger().getNextFireTime()));

			log.info(String.format("report [%s] fired", this.report.getName()));

			initAndValidate();
			int nCount = fetchDataToFile();
			if (nCount > 0) {
				send();
			} else {
				log.info(String.format("report [%s] is empty, nothing to send", this.report.getName()));
			}

		} catch (Exception ex) {
			log.error(String.format("failed to execute job [%s]", report.getName()), ex);
			Engine.getInstance().alert(AlertType.JOB_FAILED_MAIL);

		} finally {
			cleanup();
		}
	}

	@SneakyThrows
	public String test(ReportVO _report, boolean config) {
		this.report = _report;
		log.info(String.format("testing report [%s]", report.getName()));

		try {
			initAndValidate();
			int count = fetchDataToFile();
			if (count == 0)
				throw new Exception(String.format("report [%s] is empty, nothing to send", report.getName()));

			if (config) {
				send();
			}
			return outfile.getPath();

		} catch (Exception ex) {
			throw ex;

		} finally {
			if (config)
				cleanup();
		}
	}

	@SneakyThrows
	protected void initAndValidate() {
		// check report data and validate it
		if (report.getMailTo() == null)
			throw new IllegalArgumentException("missing 'mailTo' parameter");

		if (report.getSizeInHours() == 0.0)
			throw new IllegalArgumentException("missing 'sizeInHours' parameter");

		if (Settings.getInstance().getMailServer().length() == 0)
			throw new IllegalArgumentException("email server is not set");

		// create temp directory for our files
		this.tempDir = new File(
				String.format("%s%s%d", ServerPaths.getBaseDir(), File.separator, report.getId()));
		// output file to attach to email
		this.outfile = new File(
				String.format("%s%s%s.log", tempDir.getPath(), File.separator, report.getName()));
		// zip file to attach to email
		this.zipfile = new File(
				String.format("%s%s%s.zip", tempDir.getPath(), File.separator, report.getName()));

		FileUtils.forceMkdir(tempDir);
	}

	/**
	 * Method creates query params data map.
	 */
	protected Map constructQueryParams() {
		Map params = new TreeMap();
		// get current timestamp and construct r.range accordingly
		long range = (long) (this.report.getSizeInHours() * (60 * 60 * 1000));
		params.put("fromTime", new Long(System.currentTimeMillis() - range));
		params.put("toTime", new Long(System.currentTimeMillis()));
		
		// copy search criteria
		params.put("criteria", report.getCriteria()); 

		return params;
	}

	/**
	 * This method is responsible for iterating logFaces storage and putting log events to
	 * temp file.
	 * 
	 * @return processed events count
	 */
	@SneakyThrows
	protected int fetchDataToFile() {
		// use file appender to dump contents
		PatternLayout layout = new PatternLayout();
		layout.setConversionPattern(report.getLayoutFormat());
		layout.setIgnoresThrowable(false);
		layout.activateOptions();

		FileAppender appender = new FileAppender(layout, this.outfile.getPath(), false);

		// construct query params
		Map params = constructQueryParams();

		// log requests
		LogExporter exporter = new LogExporter(appender, params);

		return exporter.export(this.report.getName());
	}

	/**
	 * Prepares and sends the email.
	 */
	@SneakyThrows
	protected void send() {
		// prepare attachment
		EmailAttachment attachment = new EmailAttachment();
		attachment.setDisposition(EmailAttachment.ATTACHMENT);
		attachment.setDescription("logFaces email report");

		// Create the message part
		MultiPartEmail email = Utils.createEmail(report.getMailPriority());

		// check temp file size and send zipped if necessary
		if (this.outfile.length() > this.report.getZipLimit() * 1024) {
			// zip file
			Utils.zipFile(this.outfile, this.zipfile);
			attachment.setPath(this.zipfile.getPath());
			attachment.setName(this.zipfile.getName());

		} else {
			attachment.setPath(this.outfile.getPath());
			attachment.setName(this.outfile.getName());
		}

		// Attach attachment to the message.
		email.attach(attachment);

		// Set main body message
		String firstLines = Utils.getFirstLines(outfile.getPath(), 100);
		email.setMsg(String
				.format("This is scheduled logFaces report named [%s].%nFirst 100 lines are shown below, the rest is in the attachment.%n%n--------- begin report log ---------%n%s%n...",
						report.getName(), firstLines));

		// extract recipient addresses
		String[] addresses = StringUtils.tokenizeToStringArray(
				this.report.getMailTo(), ",");
		for (String address : addresses)
			email.addTo(address);

		// Set the from
		email.setFrom("no-reply@"
				+ InetAddress.getLocalHost().getCanonicalHostName(),
				"logFaces reporter");

		// Set the subject
		email.setSubject(String.format("logFaces scheduled report [%s]", this.report.getName()));

		Settings settings = Settings.getInstance();

		if (log.isTraceEnabled()) {
			log.trace(String.format(
					"sending report%d to %s, account: %s, server: %s",
					report.getId(),
					report.getMailTo(),
					settings.getMailAccount(),
					settings.getMailServer()));
		}

		// send the email
		email.send();

		log.info(String.format("report%d sent to %s, attachement size: %s",
				report.getId(),
				report.getMailTo(),
				FileUtils.byteCountToDisplaySize(new File(attachment.getPath()).length())));
	}

	public void cleanup() {
		try {
			if (this.tempDir != null) {
				// remove temp directory
				FileUtils.deleteDirectory(this.tempDir);
			}
		} catch (Exception ex) {
			log.warn("problem removing " + this.tempDir.getPath(), ex);
		}
	}
}
