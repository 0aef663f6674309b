package com.braterio.logfaces.server.vo;

import java.io.Serializable;

import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>Stores entries under which logging events are stored.</p>
 * <p>
 * Repository entries have the form: application@host@logger
 * </p>
 */
public class RepositoryEntryVO implements Serializable {
    private static final long serialVersionUID = 0L;

    /**
     * Stays 0 until setId is called.
     */
    private long id = 0;

    private String domainName = "";
    private String loggerName = "";
    private String hostName = "";

    public RepositoryEntryVO() {
    }


    /**
     * Reads the "application" and "hostname" properties of the event; missing values become "".
     */
    public RepositoryEntryVO(LoggingEvent e) {
        setDomainName((String) e.getProperty("application"));
        setHostName((String) e.getProperty("hostname"));
        setLoggerName(e.getLoggerName());
    }

    public RepositoryEntryVO(LoggingEventVO e) {
        setDomainName(e.getDomainName());
        setHostName(e.getHostName());
        setLoggerName(e.getLoggerName());
    }

    /**
     * Host names compare case-insensitively; application and logger names compare exactly. The
     * fields are never null because the setters turn null into "".
     */
    public boolean equals(Object o) {
        if (o instanceof RepositoryEntryVO) {
            RepositoryEntryVO re = (RepositoryEntryVO) o;
            return (re.domainName.equals(domainName) && re.hostName.equalsIgnoreCase(hostName) && re.loggerName.equals(loggerName));
        }
        return false;
    }

    public int hashCode() {
        int result = domainName.hashCode();
        result = 31 * result + foldedHash(hostName);
        result = 31 * result + loggerName.hashCode();
        return result;
    }

    private static int foldedHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }

    public String toString() {
        return domainName + "@" + hostName + "@" + loggerName;
    }

    /**
     * Returns the domainName.
     *
     * @return String
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * Sets the domainName.
     *
     * @param domainName The domainName to set
     */
    public void setDomainName(String domainName) {
        if (domainName != null) {
            this.domainName = domainName;
        } else {
            this.domainName = "";
        }
    }

    /**
     * Returns the loggerName.
     *
     * @return String
     */
    public String getLoggerName() {
        return loggerName;
    }

    /**
     * Sets the loggerName.
     *
     * @param loggerName The loggerName to set
     */
    public void setLoggerName(String loggerName) {
        if (loggerName != null) {
            this.loggerName = loggerName;
        } else {
            this.loggerName = "";
        }
    }

    /**
     * Returns the hostName.
     *
     * @return String
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Sets the hostName.
     *
     * @param hostName The hostName to set
     */
    public void setHostName(String hostName) {
        if (hostName != null) {
            this.hostName = hostName;
        } else {
            this.hostName = "";
        }
    }

    /**
     * Method getId.
     *
     * @return long
     */
    public long getId() {
        return id;
    }

    /**
     * Method setId.
     *
     * @param id long
     */
    public void setId(long id) {
        this.id = id;
    }
}
