/*
 * Quartz job that runs one report. It finds the Report by the id in the job data and queries the
 * events of the last sizeInHours into a log file in a fresh temp directory. It then attaches that
 * file, zipped when larger than the limit, to the report's email destination and sends it with a
 * generated subject and body. Steps run as initAndValidate, fetchDataToFile, makeEmail, since each
 * uses files or the first event set by the one before; cleanup deletes the temp directory. test
 * runs the same steps on a given report, optionally without sending.
 */
package com.braterio.logfaces.server.reports;

import com.braterio.logfaces.server.ai.AiSummarizer;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.DestinationEmail;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.database.QueryRunner;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventSinkWrapper;
import com.braterio.logfaces.server.util.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.zeroturnaround.zip.ZipUtil;

public class ReportJob implements Job 
{
	private static Logger log = LogManager.getLogger(ReportJob.class);

	/**
	 * Per-run state passed between the steps, so one instance serves a single run.
	 */
	private Report report;
	private File tempDir;
	private File outfile, zipfile;
	private LogEvent firstEvent;
	private String message, subject;
	
	@Override
	public void execute(JobExecutionContext context){
		
		// The "report" entry holds the id stored by ReportManager.scheduleReport.
		long id = context.getJobDetail().getJobDataMap().getLong("report");
		report = ReportManager.getInstance().getReport(id);
		if (report==null){
			log.error("no report attached to job context");
			return;
		}

		try{
			// Once the job fires, the status shows the next fire time.
			report.setStatus(MiscUtils.formatDate(context.getTrigger().getNextFireTime()));
			log.info(String.format("report [%s] fired", report.getName()));
			initAndValidate();
			// Mail is made only when the query matched at least one record.
			if (fetchDataToFile()>0)
				makeEmail(true);
			else
				log.info(String.format("report [%s] is empty, nothing to send", report.getName()));
		} 
		catch (Exception ex){
			log.error(String.format("failed to execute job [%s]", report.getName()), ex);
			ErrorReporter.getInstance().report(ErrorCode.JOB_FAILED_MAIL);
		}
		finally{
			// The temp directory is removed whether the run succeeded or failed.
			cleanup();
		}
	}
	
	public String test(Report report, boolean doSend)
	{
		try {
			this.report = report;
			log.info(String.format("testing report [%s]", report.getName()));
			try{
				initAndValidate();
				// Unlike execute, test treats an empty result as an error so the caller learns why
				// no file exists.
				if (fetchDataToFile()==0)
					throw new Exception("No data found in database for specified criteria");
				makeEmail(doSend); 
				return outfile.getPath();							
			}
			catch (Exception e){
				throw e;
			}
			finally{
				// Without sending, the files are kept so the returned path still names an existing
				// file, and the caller must call cleanup.
				if(doSend)
					cleanup();
			}
		} 
		catch (Throwable e){
			// rethrow throws e unchanged, checked exceptions included, so the return below is
			// never reached.
			ExceptionUtils.rethrow(e);
			return null;
		}
	}
	
	protected void initAndValidate() throws IOException
	{
		// These checks run before any directory is created.
		if(report.getRecipients()==null)
			throw new IllegalArgumentException("missing 'mailTo' parameter");
		
		// A zero window would query an empty time range.
		if(report.getSizeInHours()==0)
			throw new IllegalArgumentException("missing 'sizeInHours' parameter");
		
		if(ConfigManager.getInstance().getEmailServer().length()==0)
			throw new IllegalArgumentException("email server is not set");
		
		// Report id plus current millis keep each run's directory distinct, for example
		// rjob17-1700000000000 under the temp path.
		tempDir = new File(String.format("%s%srjob%d-%d", EnvironmentPaths.getTempDir(), File.separator, report.getId(), System.currentTimeMillis()));
		outfile = new File(String.format("%s%s%s.log", tempDir.getPath(), File.separator, report.getName()));
		zipfile = new File(String.format("%s%s%s.zip", tempDir.getPath(), File.separator, report.getName()));
		FileUtils.forceMkdir(tempDir);
	}
	
	protected Map constructQueryParams()
	{
		Map params = new TreeMap();
		
		// Fractional hours work: 0.5 gives 1,800,000 ms; the cast drops any fraction of a
		// millisecond.
		long length = (long) (report.getSizeInHours()*3600000);
		params.put("fromTime", System.currentTimeMillis()-length);
		params.put("toTime", System.currentTimeMillis());
		params.put("fetchThrowable", Boolean.TRUE);
		params.put("criteria", report.getFilter());
		
		return params;
	}
	
	protected long fetchDataToFile(){
		
		EventSinkWrapper sink = new EventSinkWrapper();
		// The sink writes matched events to outfile in the report's layout.
		sink.getConfig().setProperty("file", outfile.getPath());
		sink.getConfig().setProperty("format", report.getLayout());
	
		Map params = constructQueryParams();
		QueryRunner runner = new QueryRunner(sink, params);
		long records = runner.runQuery();
		// Saved so makeSubject can resolve ${...} placeholders from real event data.
		firstEvent = runner.getFirstEvent();
		return records;
	}
		
	protected void makeEmail(boolean doSend){
		
		DestinationEmail de = report.getDestination();
		// With a limit of 100 and a 150,000-byte log, 150,000 is larger than 102,400, so the zip
		// is attached instead.
		if(outfile.length()>report.getZipLimit()*1024){
			ZipUtil.packEntry(outfile, zipfile);
			de.attach(zipfile, zipfile.getName());
		}
		else{
			de.attach(outfile, outfile.getName());
		}
		
		if (log.isTraceEnabled()){
			ConfigManager cm = ConfigManager.getInstance();
			log.trace(String.format("sending report [%s] to %s, account: %s, server: %s", report.getName(), report.getRecipients(), cm.getEmailAccount(), cm.getEmailServer()));
		}
		
		subject = makeSubject();		
		message = makeMessage();
		if (doSend)
			de.send(message, subject, null, this);
		// The logged size is the zip's when one was created, otherwise the log file's.
		log.info(String.format("report [%s] sent to %s, attachment size: %s", report.getName(), report.getRecipients(), MiscUtils.formatBytes((zipfile.isFile() ? zipfile : outfile).length())));
	}
	
	protected String makeSubject() 
	{
		String subject = report.getSubject();
		if(StringUtils.isBlank(subject))
			return StringUtils.isBlank(report.getName()) ? "logFaces scheduled report" : report.getName();
			
		// Placeholders resolve only when the query returned an event; ${serverTime} is filled
		// after event fields, and the result is cut to 80 characters.
		if(firstEvent!=null && subject.contains("${")){
			subject = firstEvent.resolve(subject);
			subject = Strings.CS.replace(subject, "${serverTime}", new DateTime().toString("dd-MMM-YYYY HH:mm:ss"));
			subject = StringUtils.abbreviate(subject, 80);
		}
		return subject;
	}
	
	protected String makeMessage(){
		
		// If the AI summary throws, the body falls back to the plain text below.
		if(report.hasAiPrompt())
			try {
				return AiSummarizer.getInstance().summarize(report.getAiPrompt(), outfile);
			}
			catch (Exception e){
				log.warn("failed generating report AI content", e);
			}
		
		// The body shows at most the first 100 lines of the log.
		String text = MiscUtils.readFileLines(outfile.getPath(), 100);
		return String.format(
			"This is scheduled logFaces report named [%s].%n" +
			"First lines are included below, the rest are in the attachment.%n%n" +
			"--------- begin report log ---------%n%s%n...", report.getName(), text);
	}
	
	public void cleanup(){
		try{
			// tempDir stays null when validation failed before it was assigned.
			if (tempDir!=null)
				FileUtils.deleteDirectory(tempDir);
		}
		catch (Exception ex){
			log.warn("problem removing {}, error: {}", tempDir.getPath(), ex.getMessage(), ex);
		}
	}
	
	public String getSubject(){
		return subject;
	}
	
	public String getMessage(){
		return message;
	}
}
