/*
 * Static helpers with no shared state: time-span constants in milliseconds, date formatting,
 * zipping one file, building a log4j file appender that writes XML, reading a build revision from
 * the classpath, and finding when a Quartz job next fires.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.a_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.xml.XMLLayout;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

public class Utils {

	public static final long MINUTE_MSEC = 60000;
	public static final long HOUR_MSEC = 3600000;
	public static final long DAY_MSEC = 86400000;
	public static final long WEEK_MSEC = DAY_MSEC * 7;
	/**
	 * Month and year are fixed at 31 and 365 days. Because DAY_MSEC is a long, products such as 31
	 * × 86400000 = 2678400000 do not overflow int.
	 */
	public static final long MONTH_MSEC = DAY_MSEC * 31;
	public static final long YEAR_MSEC = DAY_MSEC * 365;

	public static String timeStamp(Date date) {
		return com.braterio.logfaces.server.c.a.x.format(date);
	}

	public static String timeStamp(long date) {
		return com.braterio.logfaces.server.c.a.x.format(new Date(date));
	}

	/**
	 * Writes logFile as the single entry of a new archive, named by its bare file name, and
	 * overwrites any existing zipFile. The nested finally blocks close each stream even when the
	 * other step fails.
	 */
	public static void zipFile(File logFile, File zipFile) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			FileInputStream fis = new FileInputStream(logFile);
			try {
				zos.putNextEntry(new ZipEntry(logFile.getName()));
				int length;
				byte[] buffer = new byte[1024];
				while ((length = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, length);
				}
				zos.closeEntry();
			} finally {
				fis.close();
			}
		} finally {
			zos.close();
		}
	}

	public static FileAppender makeXMLFileAppender(String absoluteFilename) {
		try {
			XMLLayout layout = new XMLLayout();
			layout.setIgnoresThrowable(false);
			layout.setLocationInfo(true);
			// XMLLayout writes each event as a bare fragment, so this header and the footer wrap
			// all of the file's events in one root element.
			layout.setHeader("<?xml version=\"1.0\" ?><log4j:eventSet version=\"1.2\" xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n");
			layout.setFooter("</log4j:eventSet>");
			layout.activateOptions();
			// Passing false truncates an existing file instead of appending to it. On IOException
			// the method returns null, so callers must check the result.
			return new FileAppender(layout, absoluteFilename, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getRevision() {
		try {
			// A missing resource yields a null stream, which fails on the next line; that failure,
			// like any read error, ends in the "???" fallback.
			InputStream is = Utils.class.getResourceAsStream("/revision");
			Reader reader = new InputStreamReader(is);
			StringWriter writer = new StringWriter();
			int c;
			while ((c = reader.read()) >= 0) {
				writer.write(c);
			}
			reader.close();
			writer.close();
			return writer.toString();
		} catch (Exception ex) {
		}

		return "???";
	}

	public static Date getJobNextFireTime(String jobName, String groupName) {
		try {
			final Scheduler scheduler = a_2.a().e();
			// Returns the next fire time of the first trigger in groupName whose job, looked up in
			// that same group, has the given name. It returns null when nothing matches or the
			// scheduler throws.
			final String[] triggerNames = scheduler.getTriggerNames(groupName);
			for (int i = 0; i < triggerNames.length; i++) {
				final Trigger trigger = scheduler.getTrigger(triggerNames[i], groupName);
				final JobDetail detail = scheduler.getJobDetail(trigger.getJobName(), groupName);
				if (detail.getName().equals(jobName)) {
					return trigger.getNextFireTime();
				}
			}
		} catch (SchedulerException e) {
			return null;
		}
		return null;
	}
}
