package com.braterio.logfaces.server.vo;

import java.io.Serializable;
import java.util.Locale;

import org.apache.log4j.spi.LoggingEvent;

public class RepositoryEntryVO implements Serializable {

    private static final long serialVersionUID = 0L;
    private long id = 0;
    private String domainName = "";
    private String loggerName = "";
    private String hostName = "";

    private static final int DOMAIN_LEN = 80;
    private static final int HOST_LEN = 100;
    private static final int LOGGER_LEN = 150;

    public RepositoryEntryVO() {
    }

    public RepositoryEntryVO(LoggingEvent event) {
        setDomainName(event.getProperty("application"));
        setHostName(event.getProperty("hostname"));
        setLoggerName(event.getLoggerName());
        // Set after all three setters so the id hashes the stored values, with truncation and null
        // replacement already applied. Assigning it earlier would hash the empty defaults. The id
        // keeps the host name's own case, as ids already stored were made that way.
        id = domainName.hashCode() + loggerName.hashCode() + hostName.hashCode();
    }

    public RepositoryEntryVO(LoggingEventVO vo) {
        setDomainName(vo.getDomainName());
        setHostName(vo.getHostName());
        setLoggerName(vo.getLoggerName());
        id = domainName.hashCode() + loggerName.hashCode() + hostName.hashCode();
    }

    /**
     * Sums the three string hashes, with the host name hashed in folded case to agree with equals,
     * and int overflow simply wraps. The fields never hold null, so
     * no null check is needed.
     */
    public int hashCode() {
        return domainName.hashCode() + loggerName.hashCode()
                + hostName.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
    }

    public boolean equals(Object o) {
        if (o instanceof RepositoryEntryVO) {
            RepositoryEntryVO vo = (RepositoryEntryVO) o;
            // Host names match regardless of case, while domain and logger names must match
            // exactly.
            if (vo.domainName.equals(domainName) && vo.hostName.equalsIgnoreCase(hostName)
                    && vo.loggerName.equals(loggerName))
                return true;
        }
        return false;
    }

    public String toString() {
        return domainName + "@" + hostName + "@" + loggerName;
    }

    public String getDomainName() {
        return domainName;
    }

    /**
     * Null becomes an empty string, and a longer name keeps only its first DOMAIN_LEN characters:
     * a 95-character name keeps 80.
     */
    public void setDomainName(String domainName) {
        if (domainName != null) {
            if (domainName.length() >= DOMAIN_LEN)
                this.domainName = domainName.substring(0, DOMAIN_LEN);
            else
                this.domainName = domainName;
        } else {
            this.domainName = "";
        }
    }

    public String getLoggerName() {
        return loggerName;
    }

    /**
     * Same rule, limited to LOGGER_LEN.
     */
    public void setLoggerName(String loggerName) {
        if (loggerName != null) {
            if (loggerName.length() >= LOGGER_LEN)
                this.loggerName = loggerName.substring(0, LOGGER_LEN);
            else
                this.loggerName = loggerName;
        } else {
            this.loggerName = "";
        }
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * Same rule, limited to HOST_LEN.
     */
    public void setHostName(String hostName) {
        if (hostName != null) {
            if (hostName.length() >= HOST_LEN)
                this.hostName = hostName.substring(0, HOST_LEN);
            else
                this.hostName = hostName;
        } else {
            this.hostName = "";
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
