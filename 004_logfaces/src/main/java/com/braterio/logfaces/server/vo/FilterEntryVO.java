/*
 * Describes one include or exclude rule for log events, keyed by application and logger, with a
 * minimum severity and an optional host set, regex, NDC and thrown flag. Equality uses only
 * application, logger, severity and excluder, so entries that differ just in hosts, regex or flags
 * count as the same rule.
 */
package com.braterio.logfaces.server.vo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Level;

public class FilterEntryVO implements Serializable {

	private static final long serialVersionUID = 0;

	private boolean excluder = false;
	private String application = "";
	private Set hosts = null;
	private String logger = "";

	private int severity = Level.DEBUG_INT;
	private String regex = "";
	
	private boolean ndc = false;
	private boolean thrown = false;

	public static String DOMAIN_SEPARATOR = ":";
	public static String WILDCARD = "*";

	public String toString() {
		// An exclude entry prints only its tag. An include entry prints level, application and
		// logger, e.g. [INC]:WARN:app:com.x.
		if (excluder) {
			return "[EXC]";
		} else {
			return "[INC]:" + Level.toLevel(severity) + ":" + application + ":" + logger;
		}
	}

	public boolean equals(Object o) {
		if (o instanceof FilterEntryVO) {
			FilterEntryVO fe = (FilterEntryVO) o;
			return application.equals(fe.application) && severity == fe.severity && excluder == fe.excluder
					&& logger.equals(fe.logger);
		} else {
			return false;
		}
	}

	/**
	 * Hashes application and logger only: severity and excluder change while an entry sits in
	 * PerspectiveSettingsVO's set.
	 */
	public int hashCode() {
		int h = application == null ? 0 : application.hashCode();
		return 31 * h + (logger == null ? 0 : logger.hashCode());
	}

	public FilterEntryVO() {

	}

	/**
	 * Parses "application:logger". For example, "app:com.x" gives application app and logger
	 * com.x. "app:a:b" splits into three parts and "app:" into one, because split drops trailing
	 * empty strings, so both throw; a null argument throws too.
	 */
	public FilterEntryVO(String toParse) {
		String[] split;
		try {
			split = toParse.split(DOMAIN_SEPARATOR);
			if (split.length != 2) {
				throw new Exception("illigal filter format");
			}
			application = split[0];
			logger = split[1];
		} catch (Throwable e) {
			// rethrow lets the checked Exception leave a constructor that declares none.
			throw rethrow(e);
		}
	}

	public FilterEntryVO(boolean excluder, String application, String logger, int severity) {
		super();
		this.excluder = excluder;

		this.application = application;
		this.logger = logger;
		this.severity = severity;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getLogger() {
		return logger;
	}

	public void setLogger(String logger) {
		this.logger = logger;
	}

	public boolean isNdc() {
		return ndc;
	}

	public void setNdc(boolean ndc) {
		this.ndc = ndc;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public int getSeverity() {
		return severity;
	}

	public String getSeverityStr() {
		// Level.toLevel falls back to DEBUG for an integer that matches no level.
		return Level.toLevel(severity).toString();
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public boolean isThrown() {
		return thrown;
	}

	public void setThrown(boolean thrown) {
		this.thrown = thrown;
	}

	public Set getHosts() {
		return hosts;
	}

	/**
	 * Returns null for a null or empty set. Otherwise it joins the hosts with commas in the set's
	 * iteration order, which a HashSet does not fix.
	 */
	public String getHostsCsv() {
		if (hosts == null || hosts.size() == 0) {
			return null;
		} else {
			Iterator iter = hosts.iterator();
			String csv = new String();
			while (iter.hasNext()) {
				csv += (String) iter.next();
				if (iter.hasNext()) {
					csv += ",";
				}
			}
			return csv;
		}
	}

	public void setHosts(Set hosts) {
		this.hosts = hosts;
	}

	/**
	 * A null argument leaves the current hosts untouched. Otherwise the set is replaced and
	 * duplicates collapse, e.g. "a,b,a" gives {a, b}.
	 */
	public void setHosts(String csv) {
		if (csv == null) {
			return;
		}
		hosts = new HashSet();
		String[] split = csv.split(",");
		for (int i = 0; i < split.length; i++) {
			hosts.add(split[i]);
		}
	}

	public boolean isExcluder() {
		return excluder;
	}

	public void setExcluder(boolean excluder) {
		this.excluder = excluder;
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
