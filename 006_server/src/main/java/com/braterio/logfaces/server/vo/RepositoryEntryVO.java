/*
 * Identifies one logger branch by its domain, host and logger name, and works as a hash key
 * through equals and hashCode. Host comparison ignores case, while domain and logger name must
 * match exactly; id plays no part in either. A separate constructor makes an exception entry by
 * putting the EXCEPTION_ENTRY marker in domainName and the exception text in loggerName.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.core.LogEvent;

import java.io.Serializable;

/**
 * 日志仓库(LogRepositoryEntry)入口，一个入口代表一个唯一的日志(LoggerFolder)分支
 */
public class RepositoryEntryVO implements Serializable, Cloneable {

    private static final long serialVersionUID = 0L;
    /**
     * 例外消息入口
     */
    public static final String EXCEPTION_ENTRY = "_LFS_EXCEPTION_";


    private long id = 0;
    private String domainName = "";
    private String loggerName = "";
    private String hostName = "";

    /**
     * bean default constructor
     */
    public RepositoryEntryVO() {
    }

    /**
     * 异常消息构造函数
     */
    public RepositoryEntryVO(String exception) {
        // hostName stays "", so two exception entries are equal when their texts are equal.
        domainName = EXCEPTION_ENTRY;
        loggerName = exception;
    }

    /* event构造
     */
    public RepositoryEntryVO(LogEvent event) {
        this.setDomainName(event.getDomainName());
        this.setHostName(event.getHostName());
        this.setLoggerName(event.getLoggerName());
    }

    public boolean isException() {
        return EXCEPTION_ENTRY.equals(domainName);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof RepositoryEntryVO) {
            RepositoryEntryVO entry = (RepositoryEntryVO) other;
            // Host is compared ignoring case, while domain and logger name must match exactly.
            if (entry.domainName.equals(domainName) && entry.hostName.equalsIgnoreCase(hostName) && entry.loggerName.equals(loggerName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (domainName + "@" + foldCase(hostName) + "@" + loggerName).hashCode();
    }

    /**
     * Upper-casing and then lower-casing each code point maps both case forms of a letter to one
     * form.
     */
    private static String foldCase(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            sb.appendCodePoint(Character.toLowerCase(Character.toUpperCase(cp)));
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    @Override
    public RepositoryEntryVO clone() {
        // Copies only the three key fields, so the copy's id starts at 0.
        RepositoryEntryVO other = new RepositoryEntryVO();
        other.domainName = domainName;
        other.hostName = hostName;
        other.loggerName = loggerName;
        return other;
    }

    @Override
    public String toString() {
        // Shows the host as stored, without the case folding that hashCode applies.
        return domainName + "@" + hostName + "@" + loggerName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        if (domainName != null) {
            this.domainName = domainName;
        } else {
            this.domainName = "";
        }
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        if (loggerName != null) {
            this.loggerName = loggerName;
        } else {
            this.loggerName = "";
        }
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        if (hostName != null) {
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
