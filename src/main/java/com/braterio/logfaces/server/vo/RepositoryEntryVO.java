/*
 * Identifies a repository entry by domain, host and logger; an exception entry instead marks its
 * domain with EXCEPTION_ENTRY and carries the exception name in loggerName. equals compares domain
 * and logger exactly and host ignoring case, and hashCode folds the host's case to agree with it;
 * id takes no part in either. hashCode(false) leaves the host out so entries differing only by
 * host share a hash.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.core.LogEvent;

import java.io.Serializable;
import java.util.Locale;

/**
 * This bean represents an entry in the repository and is defined by the 3 fields: domain/host/logger.
 */
public class RepositoryEntryVO implements Serializable, Cloneable
{
    private static final long serialVersionUID = 0L;
    public static final String EXCEPTION_ENTRY = "_LFS_EXCEPTION_";
    
    private long id = 0;
    private String domainName = "";
    private String loggerName = "";
    private String hostName = "";


    public RepositoryEntryVO()
    {
    }
    
    public RepositoryEntryVO(String domain, String host, String logger)
    {
        // Arguments are stored as given, without the null-to-"" conversion the setters apply.
        this.domainName = domain;
        this.hostName = host;
        this.loggerName = logger;
    }
    
    public RepositoryEntryVO(String exception)
    {
        // Host stays "", and isException recognizes the entry by this domain marker.
        this.domainName = EXCEPTION_ENTRY;
        this.loggerName = exception;
    }
    
    public RepositoryEntryVO(LogEvent event)
    {
        setDomainName(event.getDomainName());
        setHostName(event.getHostName());
        setLoggerName(event.getLoggerName());
    }

    
    public boolean isException()
    {
        return EXCEPTION_ENTRY.equals(domainName);
    }
    
    @Override
    public boolean equals(Object other)
    {
        if(!(other instanceof RepositoryEntryVO)) return false;
        RepositoryEntryVO entry = (RepositoryEntryVO) other;
        if(!entry.domainName.equals(this.domainName)) return false;
        if(!entry.hostName.equalsIgnoreCase(this.hostName)) return false;
        if(!entry.loggerName.equals(this.loggerName)) return false;
        return true;
    }
    
    @Override
    public int hashCode()
    {
        // Upper-casing then lower-casing the host makes "HOST" and "host" hash alike, matching
        // equalsIgnoreCase in equals.
        return (domainName + "@" + hostName.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT) + "@" + loggerName).hashCode();
    }

    /**
     * Hash of the entry with or without its host, so that when hosts are not tracked, entries
     * that differ only by host count as one.
     */
    public int hashCode(boolean withHost)
    {
        return withHost ? hashCode() : (domainName + "@" + loggerName).hashCode();
    }

    @Override
    public RepositoryEntryVO clone()
    {
        // id is not copied, so a clone starts with id 0.
        RepositoryEntryVO other = new RepositoryEntryVO();

        other.domainName = this.domainName;
        other.hostName = this.hostName;
        other.loggerName = this.loggerName;

        return other;
    }

    @Override
    public String toString()
    {
        return domainName + "@" + hostName + "@" + loggerName;
    }

    public String getDomainName()
    {
        return this.domainName;
    }

    public void setDomainName(String domainName)
    {
        if (domainName != null)
        {
            this.domainName = domainName;
        }
        else
        {
            this.domainName = "";
        }
    }

    public String getLoggerName()
    {
        return this.loggerName;
    }

    public void setLoggerName(String loggerName)
    {
        if (loggerName != null)
        {
            this.loggerName = loggerName;
        }
        else
        {
            this.loggerName = "";
        }
    }

    public String getHostName()
    {
        return this.hostName;
    }

    public void setHostName(String hostName)
    {
        if (hostName != null)
        {
            this.hostName = hostName;
        }
        else
        {
            this.hostName = "";
        }
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }
}
