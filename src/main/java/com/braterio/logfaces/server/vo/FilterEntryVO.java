/*
 * Describes one log filter, which either includes or excludes entries. It matches on a domain
 * (held as application), a logger name, a set of hosts, a log4j level integer, a regex, and the
 * ndc and thrown flags. Each instance gets a random UUID string as its id when constructed, and
 * equals and hashCode use only that id. As a result, two filters with identical settings are
 * unequal unless one came from clone. A null domain or logger becomes WILDCARD "*", and a null
 * host set stands for any host.
 */
package com.braterio.logfaces.server.vo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Level;

public class FilterEntryVO implements Serializable
{
	/**
	 * Setting serialVersionUID to 0L keeps serialized instances compatible only while the field
	 * layout matches.
	 */
	private static final long serialVersionUID = 0L;
	
	private boolean excluder = false;
	
	private String application = WILDCARD;
	private Set hosts = null;
	private String logger = WILDCARD;
	private int severity = Level.TRACE_INT;
	private String regex = "";
	private boolean ndc = false;
	private boolean thrown = false;
	
	/**
	 * Every constructor gets a fresh id from this initializer, including the ones that call
	 * this().
	 */
	private String id = UUID.randomUUID().toString(); // This will uniquely identify the filter entry
	
	public FilterEntryVO()
	{

	}
	
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		
		// The level text comes from Level.toLevel, which gives DEBUG for an integer that log4j
		// does not know.
		ret.append("type="+(excluder ? "exclude":"include"));
		ret.append(",level="+Level.toLevel(severity));
		ret.append(",domain="+application);
		ret.append(",logger="+logger);
		ret.append(",host="+getHostsCsv());
		ret.append(",thrown="+thrown);
		ret.append(",regex="+regex);
		
		return ret.toString();
	}
	
	/**
	 * Copies the id, so the copy equals the original. The hosts go into a new HashSet, so later
	 * changes to either set do not affect the other.
	 */
	public FilterEntryVO clone()
	{
		FilterEntryVO ret = new FilterEntryVO();
				
		ret.id = id;
		ret.excluder = excluder;
		
		ret.application = application;
		ret.logger = logger;
		ret.severity = severity;
		ret.regex = regex;
		ret.ndc = ndc;
		ret.thrown = thrown;
		
		if (hosts != null)
		{
			ret.hosts = new HashSet();
			Iterator iter = hosts.iterator();
			
			while (iter.hasNext())
			{
				String host = (String)iter.next();
				
				ret.hosts.add(new String(host));
			}
		}
		
		return ret;
	}
	
	public boolean equals( Object compare )
	{
		if ( compare instanceof FilterEntryVO )
		{
			FilterEntryVO compareVO = (FilterEntryVO)compare;
			return this.id.equals(compareVO.id);
		}
		
		return false;
	}

	public int hashCode()
	{
		return id.hashCode();
	}
		
	/**
	 * Parses "domain:logger"; for example, "app:com.acme" sets application "app" and logger
	 * "com.acme". Both "app" and "a:b:c" throw, and so does "app:", because split drops the
	 * trailing empty part.
	 */
	public FilterEntryVO(String filterStr)
	{
		this();
		
		String[] parts = filterStr.split(DOMAIN_SEPARATOR);

		if (parts.length != 2)
		{
			// sneakyThrow throws and never returns; the throw keyword lets the compiler see that
			// this path ends.
			throw sneakyThrow(new Exception("illigal filter format"));
		}
		
		application = parts[0];
		logger = parts[1];
	}
	
	public FilterEntryVO(boolean excluder, String domain, String logger, int severity)
	{
		this();
		this.excluder = excluder;
		
		if (domain == null)
		{
			this.application = WILDCARD;
		}
		else
		{
			this.application = domain;
		}
		
		if (logger == null)
		{
			this.logger = WILDCARD;
		}
		else
		{
			this.logger = logger;
		}
		
		this.severity = severity;
	}
	
	public String getApplication()
	{
		return application;
	}
	
	public void setApplication(String domain)
	{
		if (domain == null)
		{
			this.application = WILDCARD;
		}
		else
		{
			this.application = domain;
		}
	}
	public String getLogger()
	{
		return logger;
	}
	
	/**
	 * Cuts the logger name at its last dot: "com.acme.Foo" gives "com.acme", and a name without a
	 * dot is returned whole.
	 */
	public String getLoggerNamePackage()
	{
		if (logger == null)
		{
			return null;
		}
		
		int lastDot = logger.lastIndexOf('.');
		if ( lastDot == -1 )
		{
			return logger;
		}
		
		return logger.substring(0, lastDot);
	}
	
	public void setLogger(String logger)
	{
		if (logger == null)
		{
			this.logger = WILDCARD;
		}
		else
		{
			this.logger = logger;
		}
	}
	
	public boolean isNdc()
	{
		return ndc;
	}
	public void setNdc(boolean ndc)
	{
		this.ndc = ndc;
	}
	public String getRegex()
	{
		return regex;
	}
	public void setRegex(String regex)
	{
		if ( regex == null )
		{
			regex = "";
		}
		
		this.regex = regex;
	}
	public int getSeverity()
	{
		return severity;
	}
	
	public String getSeverityStr()
	{	
		Level l = Level.toLevel(severity);

		return l.toString();
	}
	
	public void setSeverity(int severityLevel)
	{
		this.severity = severityLevel;
	}
	public boolean isThrown()
	{
		return thrown;
	}
	public void setThrown(boolean thrown)
	{
		this.thrown = thrown;
	}
	
	public Set getHosts()
	{
		return hosts;
	}
	
	/**
	 * A null or empty set gives "*"; {"a","b"} gives "a,b" in HashSet iteration order.
	 */
	public String getHostsCsv()
	{
		if (hosts == null)
		{
			return WILDCARD;
		}
		else if (hosts.size() == 0)
		{
			return WILDCARD;
		}
		
		Iterator iter = hosts.iterator();
		String ret = new String();
		
		while (iter.hasNext())
		{
			ret += (String)iter.next();
			
			if (iter.hasNext())
			{
				ret += ",";
			}
		}
		
		return ret;
	}

	public void setHosts(Set hosts)
	{
		this.hosts = hosts;
	}
	
	/**
	 * Both null and "*" clear the set to mean any host. Otherwise the value is split on commas, so
	 * "a,b,a" gives {"a","b"}, and "" gives a set holding one empty string.
	 */
	public void setHosts(String commaSeperatedHosts)
	{
		if (commaSeperatedHosts == null)
		{
			hosts = null;
			return;
		}
		else if (commaSeperatedHosts.equals("*"))
		{
			hosts = null;
			return;
		}
		
		hosts = new HashSet();
		String[] tempHosts = commaSeperatedHosts.split(",");
		
		for (int i = 0; i < tempHosts.length; i++)
		{
			hosts.add(tempHosts[i]);
		}
	}

	public boolean isExcluder()
	{
		return excluder;
	}
	public void setExcluder(boolean excluder)
	{
		this.excluder = excluder;
	}
	public String getId()
	{
		return id;
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
	public static String DOMAIN_SEPARATOR = ":";
	public static String WILDCARD = "*";
}
