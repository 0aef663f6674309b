/*
 * Describes one include or exclude rule for log events: a domain kept in application, a logger
 * name, a minimum severity as a log4j level integer, a regex, a host set and thrown and ndc flags.
 * Each instance gets a random UUID id; equals and hashCode use only that id, and clone copies it,
 * so a clone equals its source even after its fields change. The application and logger setters
 * turn null into WILDCARD, and a null host set stands for any host.
 */
package com.braterio.logfaces.server.vo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Level;

public class FilterEntryVO implements Serializable {

	private static final long serialVersionUID = 0;

	private boolean excluder = false;
	private String application = WILDCARD;
	private Set<String> hosts = null;
	private String logger = WILDCARD; //note, keep non-null
	private int severity = Level.TRACE.toInt();
	private String regex = "";
	private boolean ndc = false;
	private boolean thrown = false;
	/**
	 * Random for each instance and set elsewhere only by clone, so it is the sole identity equals
	 * and hashCode use.
	 */
	private String id = UUID.randomUUID().toString();

	public static String DOMAIN_SEPARATOR = ":";
	public static String WILDCARD = "*";

	public FilterEntryVO() {
		super();
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("type="+((excluder)?"exclude":"include"));
		sb.append(",level="+Level.toLevel(severity));
		sb.append(",domain="+application);
		sb.append(",logger="+logger);
		sb.append(",host="+getHostsCsv());
		sb.append(",thrown="+thrown);
		sb.append(",regex="+regex);
		return sb.toString();
	}
	
	public FilterEntryVO clone() {
		FilterEntryVO ret = new FilterEntryVO();
		ret.id = id;
		ret.excluder = excluder;
		ret.application = application;
		ret.logger = logger;
		ret.severity=severity;
		ret.regex = regex;
		ret.ndc = ndc;
		ret.thrown = thrown;
			// Host strings are copied into a new set, so later edits to either object's hosts
			// leave the other alone.
			if( hosts != null ) {
				ret.hosts = new HashSet<String>();
				Iterator<String> it = hosts.iterator();
				while( it.hasNext() ) {
					ret.hosts.add(new String( it.next()) );
				}
			}
		return ret;
	}
	 
	/**
	 * Only compares ids
	 */
	public boolean equals(Object other) {
		if( other instanceof FilterEntryVO) {
			FilterEntryVO another = (FilterEntryVO)other;
			return( id.equals(another.id) );
		} else {
			return false;
		}
	}

	public int hashCode() {
		return id.hashCode();
	}
	
	/**
	 * Parses domain:logger text. "app:com.foo" gives application app and logger com.foo; "app",
	 * "a:b:c" and "app:" throw, the last because split drops the trailing empty part; ":x" passes
	 * with an empty application.
	 */
	public FilterEntryVO(String location) throws Exception {
		this();
		String[] parts = location.split(DOMAIN_SEPARATOR);
		if (parts.length != 2) {
			throw new Exception("illigal filter format");
		}
		this.application = parts[0];
		this.logger = parts[1];
	}

	/**
	 * Null domain or logger become WILDCARD, as in the setters.
	 */
	public FilterEntryVO(boolean exclude, String domain, String logger,
			int severity) {
		this();
		this.excluder = exclude;
		if(domain== null) {
			this.application = WILDCARD;
		}
		else {
			this.application = domain;
		}
		if(logger== null) {
			this.logger = WILDCARD;
		}
		else {
			this.logger = logger;
		}
		this.severity = severity;
	}


	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		if(application== null) {
			this.application = WILDCARD;
		}
		else {
			this.application = application;
		}
	}

	public String getLogger() {
		return logger;
	}

	/**
	 * Cuts the text after the last dot: "com.foo.Bar" gives "com.foo", while a name with no dot,
	 * including WILDCARD, comes back unchanged.
	 */
	public String getLoggerNamePackage() {
		if (this.logger == null) {
			return null;
		}
		
		int index = this.logger.lastIndexOf('.');
		if(index==-1)
			return this.logger;
		
		return this.logger.substring(0, index);
	}

	public void setLogger(String logger) {
		if(logger== null) {
			this.logger = WILDCARD;
		}
		else {
			this.logger = logger;
		}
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
		if(regex==null) {
			regex="";
		}
		this.regex = regex;
	}

	public int getSeverity() {
		return severity;
	}

	public String getSeverityStr() {
		return Level.toLevel(this.severity).toString();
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
	 * Null and empty sets both render as WILDCARD; otherwise {a, b} becomes "a,b" in the set's
	 * iteration order, which a HashSet does not fix.
	 */
	public String getHostsCsv() {
		if( hosts == null ) {
			return WILDCARD;
		}
		if(hosts.size() == 0 ) {
			return WILDCARD;
		}
		Iterator it = hosts.iterator();
		String csv = new String();
		while(it.hasNext() ) {
			csv += (String)it.next();
			if( it.hasNext() ) {
				csv+=",";
			}
		}
		return csv;
	}
	
	/**
	 * Keeps the caller's set itself, so later changes to it show through here.
	 */
	public void setHosts(Set hosts) {
		this.hosts = hosts;
	}
	
	/**
	 * Null or "*" clear the set, meaning any host. Items are not trimmed, so "h1, h2" stores "h1"
	 * and " h2"; duplicates collapse, and an empty string yields a set holding one empty name.
	 */
	public void setHosts(String csv) {
		if( csv == null ) {
			this.hosts = null;
			return;
		}
		if( csv.equals("*") ) {
			this.hosts = null;
			return;
		}
		this.hosts = new HashSet<String>();
		String[] items = csv.split(",");
		for(int i=0;i<items.length;i++) {
			this.hosts.add(items[i]);
		}
	}

	public boolean isExcluder() {
		return excluder;
	}

	public void setExcluder(boolean exludeFilter) {
		this.excluder = exludeFilter;
	}

	public String getId() {
		return id;
	}

}
