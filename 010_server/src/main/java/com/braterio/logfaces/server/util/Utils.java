/*
 * Static helpers for the server: time constants, date formatting through a shared formatter,
 * single-file zipping, building a log4j XML file appender, reading a build revision resource, and
 * finding when a Quartz job fires next through the engine's scheduler. Each method stands alone
 * and keeps no state.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.LfsEngine;
import com.braterio.logfaces.server.conf.CfgConstants;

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
	public static final long MINUTE_MSEC = 60 * 1000;
	public static final long HOUR_MSEC = 60 * MINUTE_MSEC;
	public static final long DAY_MSEC = 24 * HOUR_MSEC;
	public static final long WEEK_MSEC = 7 * DAY_MSEC;
	/**
	 * A month is taken as 31 days and a year as 365, so these are fixed approximations.
	 */
	public static final long MONTH_MSEC = 31 * DAY_MSEC;
	public static final long YEAR_MSEC = 365 * DAY_MSEC;

	public static String timeStamp(Date date) {
		return CfgConstants.dtf.format(date);
	}

	public static String timeStamp(long time) {
		return CfgConstants.dtf.format(new Date(time));
	}

	/**
	 * Writes one entry named after the input file's name; the nested finally blocks close the
	 * input first and the output last, even on failure.
	 */
	public static void zipFile(File inFile, File outFile) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFile));
		try {
			FileInputStream in = new FileInputStream(inFile);
			try {
				out.putNextEntry(new ZipEntry(inFile.getName()));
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

	/**
	 * Returns null if the file cannot be opened; false makes the appender overwrite the file
	 * rather than append.
	 */
	public static FileAppender makeXMLFileAppender(String fileName) {
		try {
			XMLLayout layout = new XMLLayout();
			layout.setIgnoresThrowable(false);
			layout.setLocationInfo(true);
			// Header and footer wrap the events in one root element, so the finished file is
			// well-formed XML.
			layout.setHeader("<?xml version=\"1.0\" ?><log4j:eventSet version=\"1.2\" xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n");
			layout.setFooter("</log4j:eventSet>");
			layout.activateOptions();
			return new FileAppender(layout, fileName, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// reads the build revision from the "/revision" classpath resource
	public static String getRevision() {
		try {
			InputStream is = Utils.class.getResourceAsStream("/revision");
			Reader reader = new InputStreamReader(is);
			StringWriter writer = new StringWriter();
			int ch;
			// Copies one character at a time until read returns -1 at end of stream.
			while ((ch = reader.read()) >= 0) {
				writer.write(ch);
			}
			reader.close();
			writer.close();
			return writer.toString();
		} catch (Exception e) {
			// Any failure, including an absent resource, yields this marker instead of an
			// exception.
			return "???";
		}
	}

	/**
	 * Looks only in jobGroup for both trigger and job, returns the next fire time of the first
	 * trigger whose job name matches, and null if none matches.
	 */
	public static Date getJobNextFireTime(String jobName, String jobGroup) throws Exception {
		try {
			Scheduler scheduler = LfsEngine.getInstance().getScheduler();
			String[] trigs = scheduler.getTriggerNames(jobGroup);
			for (int i = 0; i < trigs.length; i++) {
				Trigger trigger = scheduler.getTrigger(trigs[i], jobGroup);
				JobDetail jobDetail = scheduler.getJobDetail(trigger.getJobName(), jobGroup);
				if (jobDetail.getName().equals(jobName)) {
					return trigger.getNextFireTime();
				}
			}
		} catch (SchedulerException e) {
			return null;
		}
		return null;
	}

}
