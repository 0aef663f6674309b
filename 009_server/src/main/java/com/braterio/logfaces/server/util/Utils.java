/*
 * Static helpers shared across the server: time-span constants and timestamp formatting,
 * single-file zipping, log4j file appender builders, revision text, scheduler lookups,
 * preconfigured outbound mail, temp-file naming and string or file excerpts. Mail settings come
 * from the ServerConfig singleton and the scheduler from the EngineService singleton. The only
 * mutable state is the counter behind makeTempFile.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.config.LfsConstants;
import com.braterio.logfaces.server.config.LfsEnvironment;
import com.braterio.logfaces.server.config.ServerConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.mail.MultiPartEmail;
import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.xml.XMLLayout;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * 
 * Generic utilities
 * 
 */
public class Utils {

	public static final long MINUTE_MSEC = 60000L;
	public static final long HOUR_MSEC = MINUTE_MSEC * 60;
	public static final long DAY_MSEC = HOUR_MSEC * 24;
	public static final long WEEK_MSEC = DAY_MSEC * 7;
	/**
	 * Month and year are fixed approximations: 31 days (2,678,400,000 ms) and 365 days
	 * (31,536,000,000 ms).
	 */
	public static final long MONTH_MSEC = DAY_MSEC * 31;
	public static final long YEAR_MSEC = DAY_MSEC * 365;
	public static final String DEFAULT_LAYOUT = "[%-5p] %d %-20C{1} | %m%n";

	private static long counter = 0;

	public static String timeStamp(Date d) {
		return LfsConstants.DATE_TIME_FORMAT.format(d);
	}

	public static String timeStamp(long millis) {
		return LfsConstants.DATE_TIME_FORMAT.format(new Date(millis));
	}

	public static void zipFile(File source, File target) throws IOException {
		   ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target));
		   try {
		   FileInputStream in = new FileInputStream(source);      
		   try {
		   // The archive holds one entry named after the source file, without its directory.
		   out.putNextEntry(new ZipEntry(source.getName()));
		   byte[] buf = new byte[1024];
		   int len;
		   while ((len = in.read(buf)) > 0) {
		       out.write(buf, 0, len);
		   }
		   out.closeEntry();
		   } finally {
		   in.close();
		   }
		   } finally {
		   out.close();
		   }
	}

	public static FileAppender makeXMLFileAppender(String fileName) {
		XMLLayout l = new XMLLayout();
		l.setIgnoresThrowable(false);
		l.setLocationInfo(true);
		// Header and footer wrap all events in one eventSet root element; the appender opens the
		// file in overwrite mode (append false).
		l.setHeader("<?xml version=\"1.0\" ?><log4j:eventSet version=\"1.2\" xmlns:log4j=\"http://jakarta.apache.org/log4j/\">" + 
				System.getProperty("line.separator"));
		l.setFooter("</log4j:eventSet>");
		l.activateOptions();
		return new FileAppender(l, fileName, false);
	}

	public static FileAppender makeLogFileAppender(String fileName, String pattern) {
		PatternLayout lout = new PatternLayout();
		lout.setConversionPattern(pattern != null ? pattern : DEFAULT_LAYOUT);
		lout.setIgnoresThrowable(false);
		lout.activateOptions();
		return new FileAppender(lout, fileName, false);
	}

	/**
	 * Returns the raw resource text unparsed, or "???" when the resource cannot be read.
	 */
	public static String getRevision() {
		try {
			InputStream is = Utils.class.getResourceAsStream("/revision");
			Reader reader = new InputStreamReader(is);
			StringWriter writer = new StringWriter();
			int c = 0;
			while ((c = reader.read()) >= 0) {
				writer.write(c);
			}
			reader.close();
			writer.close();
			return writer.toString();
		} catch (Exception e) {
		}
		return "???";
	}

	/**
	 * Scans the group's triggers and returns the next fire time of the first one whose job has the
	 * given name, or null if none matches or the scheduler fails; the job is looked up in the
	 * trigger's group.
	 */
	public static Date getJobNextFireTime(String jobName, String groupName) {
		try {
			Scheduler scheduler = EngineService.getInstance().getScheduler();
			String trgNames[] = scheduler.getTriggerNames(groupName);
			for(int i = 0; i < trgNames.length; i++) {
				Trigger trg = scheduler.getTrigger(trgNames[i], groupName);
				JobDetail jobDetail = scheduler.getJobDetail(trg.getJobName(), groupName);
				if(jobDetail.getName().equals(jobName)) {
					return trg.getNextFireTime();
				}
			}
		} catch (SchedulerException e) {
		}
		return null;
	}

	/**
	 * Creates email with default settings
	 * @return
	 */
	public static MultiPartEmail createEmail() {
		MultiPartEmail mail = new  MultiPartEmail();
		ServerConfig sc = ServerConfig.getInstance();
		// Authentication is set only when both account and password are non-empty.
		if(sc.getEmailAccount().length() > 0 && sc.getEmailPassword().length() > 0) {
			mail.setAuthentication(sc.getEmailAccount(), sc.getEmailPassword());
		}
		mail.setHostName(sc.getEmailServer());
		mail.setSmtpPort(sc.getEmailPort());
		String security = sc.getEmailSecurity();
		if(security != null) {
			// Security is matched case-insensitively; any value other than tls or ssl enables
			// neither.
			if(security.compareToIgnoreCase("tls") == 0) {
				mail.setTLS(true);
			} else if(security.compareToIgnoreCase("ssl") == 0) {
				mail.setSSL(true);
			}
		}
		return mail;
	}

	public static MultiPartEmail createEmail(String priority) {
		MultiPartEmail mail = createEmail();
		Priority p = Priority.fromName(priority);
		// For example, "high" sets X-Priority to 2, and an unrecognized name falls back to 3.
		mail.addHeader("X-Priority", p.getValue());
		return mail;
	}

	public static synchronized File makeTempFile() {
		// Names run 0.tmp, 1.tmp and so on from a counter that restarts at 0 in each process, so a
		// file left from an earlier run can share a name.
		return new File(LfsEnvironment.getTempDir() + File.separator + getCounter() + ".tmp");
	}

	public static synchronized long getCounter() {
		return counter++;
	}

	public static String trimString(String src, int length) {
		if(src == null) return "";
		// For example, "abcdefghij" with length 6 gives "abc...", six characters in all; strings
		// of three characters or fewer come back unchanged.
		if(src.length() > 3 && src.length() > length) {
			return src.substring(0, length - 3) + "...";
		} 
		return src;
	}

	public static String getFirstLines(String logFile, int linesToRead) {
		String lineSep = System.getProperty("line.separator");
		StringBuffer result = new StringBuffer();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File(logFile)));
			String line = null;
			int cnt = 0;
			while ((line = br.readLine()) != null) {
				// The counter is checked before appending, so with linesToRead 2 the third line
				// read triggers the break and exactly two lines are kept.
				if(cnt++ >= linesToRead) break;
				result.append(line);
				result.append(lineSep);
			}
		} catch (Exception e) {
		} finally {
			// Any failure returns the lines read so far; the close is guarded on its own because
			// br is still null if opening failed.
			try {
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result.toString();
	}	
}
