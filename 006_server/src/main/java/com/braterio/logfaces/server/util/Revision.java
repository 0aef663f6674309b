/*
 * Holds a four-part version number plus a build date, read from the classpath resource /revision
 * or parsed from a dotted string, and orders versions by major, minor, update and build. Parsing
 * never throws: unreadable input yields the all-zero revision from getUnknown, and each unreadable
 * segment becomes zero on its own.
 */
package com.braterio.logfaces.server.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

public class Revision implements Comparable<Revision> {

	private int major;
	private int minor;
	private int update;
	private int build;
	private long date;

	public static final String DELIM = ".";
	/**
	 * Reads the fifth dotted segment; it is one shared static instance used by every parse call.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"ddMMyy");

	private Revision(int major, int minor, int update, int build, long date) {
		super();
		this.major = major;
		this.minor = minor;
		this.update = update;
		this.build = build;
		this.date = date;
	}

	public static Revision getUnknown() {
		return new Revision(0, 0, 0, 0, 0);
	}

	public static Revision getRevision() {
		try {
			// A missing resource gives null here, which makes the reader constructor throw and
			// leads to the unknown revision.
			InputStream is = Revision.class.getResourceAsStream("/revision");
			Reader reader = new InputStreamReader(is);
			StringWriter writer = new StringWriter();
			int ch = 0;
			while ((ch = reader.read()) >= 0) {
				writer.write(ch);
			}
			reader.close();
			writer.close();

			return Revision.parse(writer.toString());

		} catch (Exception e) {
			return getUnknown();
		}
	}

	public static Revision parse(String revision) {
		try {
			if (revision == null) {
				throw new Exception("unvalid revision stamp (null)");
			}
			String[] split = revision.split("\\.");
			int major = 0, minor = 0, update = 0, build = 0;
			long date = 0;

			try {
				major = Integer.parseInt(split[0]);
			} catch (Exception e1) {
			}
			try {
				minor = Integer.parseInt(split[1]);
			} catch (Exception e1) {
			}
			try {
				update = Integer.parseInt(split[2]);
			} catch (Exception e1) {
			}
			try {
				build = Integer.parseInt(split[3]);
			} catch (Exception e1) {
			}
			try {
				date = dateFormat.parse(split[4]).getTime();
			} catch (Exception e) {

			}

			return new Revision(major, minor, update, build, date);
		} catch (Exception e) {
			return getUnknown();
		}
	}

	public synchronized int getMajor() {
		return this.major;
	}

	public synchronized int getMinor() {
		return this.minor;
	}

	public synchronized int getRelease() {
		return this.update;
	}

	public synchronized int getBuild() {
		return this.build;
	}

	public int compareTo(Revision o) {

		Revision other = (Revision) o;

		if (this.major > other.major) {
			return 1;
		}
		if (this.minor > other.minor && this.major == other.major) {
			return 1;
		}
		if (this.update > other.update && this.minor == other.minor
				&& (this.major == other.major)) {
			return 1;
		}
		if (this.build > other.build && this.update == other.update
				&& (this.minor == other.minor) && (this.major == other.major)) {
			return 1;
		}
		if (this.build == other.build && (this.major == other.major)
				&& (this.minor == other.minor) && (this.update == other.update)) {
			return 0;
		}
		return -1;
	}

	/**
	 * Leaves out the date; toShortString below also drops the build.
	 */
	public String toString() {
		return major + DELIM + minor + DELIM + update + DELIM + build;
	}

	public String toShortString() {
		return major + DELIM + minor + DELIM + update;
	}

	public long getDate() {
		return date;
	}

	public String getDateString() {
		return Utils.timeStamp(date, "dd MMM yyyy");
	}
}
