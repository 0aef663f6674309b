/*
 * String and log4j helpers. replace substitutes every occurrence of a pattern; the appender
 * builders create files that are overwritten on open, one with the pattern layout from preferences
 * and a time zone spliced in, the other with XML events.
 */
package com.braterio.logfaces.client;

import java.io.IOException;
import java.util.TimeZone;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.xml.XMLLayout;
import org.eclipse.core.runtime.Platform;

public class Utils {

	/**
	 * Returns null for a null source and the source unchanged when pattern or replace is null.
	 * Scanning resumes after each match, so matches never overlap: replace("a.b.c", ".", "-")
	 * gives "a-b-c".
	 */
	public static String replace(String src, String pattern, String replace) {
		if (src == null)
			return null;
		if ((pattern == null) || (replace == null))
			return src;

		StringBuffer sb = new StringBuffer();

		int roff = 0;
		int fromIndex = 0;
		int patternLength = pattern.length();

		int i = src.indexOf(pattern, fromIndex);

		while (i >= 0) {
			sb.append(src.substring(roff, i)).append(replace);

			roff = i + patternLength;
			i = src.indexOf(pattern, roff);
		}

		sb.append(src.substring(roff));

		return sb.toString();
	}

	/**
	 * Reads the layout pattern from the plugin preferences and attaches the zone ID to the first
	 * %d{...} date block. Returns null if the file cannot be opened.
	 */
	public static FileAppender makeFileAppender(TimeZone zone, String path) {
		try {
			String pattern = Platform.getPreferencesService().getString(
					"com.braterio.logfaces.client.plugin",
					"lfs_pattern_layout",
					"[%-5p] %d{dd MMM yyyy HH:mm:ss} %-20C{1} - %m", null);

			int index = pattern.indexOf("%d{");
			if (index != -1) {
				index = pattern.indexOf("}", index);
				if (index != -1) {
					// If the date format is already followed by a second {...} block, that block
					// is replaced by the zone, e.g. "%d{HH:mm}{GMT}" becomes "%d{HH:mm}{UTC}" for
					// zone UTC.
					if (index + 1 < pattern.length()
							&& pattern.charAt(index + 1) == '{') {
						int fmtIndex = pattern.indexOf("}", index + 1);
						String fmt = pattern.substring(index + 1,
								fmtIndex + 1);
						pattern = replace(pattern, fmt, new StringBuilder(
								"{").append(zone.getID()).append("}")
								.toString());
					} else {
						// start at the '{' of the date format
						int from = pattern.indexOf("%d{") + "%d".length();

						int lastIndex = pattern.indexOf("}", from);
						String fmt = pattern.substring(from, lastIndex + 1);
						// With no second block, the zone is appended after the format. The default
						// pattern becomes "... %d{dd MMM yyyy HH:mm:ss}{UTC} ..." for zone UTC.
						// replace changes every copy of the format text, not only the one after
						// %d.
						pattern = replace(pattern, fmt,
								new StringBuilder().append(fmt).append("{")
										.append(zone.getID()).append("}")
										.toString());
					}
				}
			}
			PatternLayout layout = new PatternLayout();
			layout.setConversionPattern(pattern);
			layout.setIgnoresThrowable(false);
			layout.activateOptions();

			// The false flag makes log4j truncate the file instead of appending to it.
			return new FileAppender(layout, path, false);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Writes log4j XML events with location info between a header and footer that wrap them in one
	 * eventSet element. The file is truncated, and null is returned if it cannot be opened.
	 */
	public static FileAppender makeXMLFileAppender(String path) {
		try {
			XMLLayout layout = new XMLLayout();
			layout.setIgnoresThrowable(false);
			layout.setLocationInfo(true);
			layout
					.setHeader("<?xml version=\"1.0\" ?><log4j:eventSet version=\"1.2\" xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n");
			layout.setFooter("</log4j:eventSet>");
			layout.activateOptions();

			return new FileAppender(layout, path, false);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
