/*
 * Mutable bean that carries the criteria of a quick report: a time range, a numeric level, match
 * strings for domains, hosts, loggers and message text, and a flag that limits results to entries
 * with a thrown exception. Callers fill it through the setters and read it back through the
 * getters. getLevelStr turns the stored numeric level into a display name through LfsLevels.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.log4j.LfsLevels;

import org.apache.log4j.Level;

/**
 * Quick report management
 */
public class ReportQueryVO {

    private long timeRange;
    private int level;
    private String matchDomains;
    private String matchHosts;
    private String matchLoggers;
    private String matchMessage;
    private boolean onlyThrown;

    public ReportQueryVO() {
    }

    /**
     * A new array is built on each call, so a caller may change the result without affecting later
     * calls; these labels are display text only, and nothing here maps them onto the numeric
     * timeRange.
     */
    public String[] getPresetTimeRanges() {
        return new String[] {
            "10 minutes" ,
            "30 minutes" ,
            "1 hour"       ,
            "2 hours"     ,
            "4 hours"     ,
            "8 hours"     ,
            "12 hours"    ,
            "1 day"       ,
            "2 days"      ,
            "1 week"       ,
            "1 month"     ,
            "ALL"             };
    }

    public long getTimeRange() {
        return this.timeRange;
    }

    public void setTimeRange(long timeRange) {
        this.timeRange = timeRange;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * The int is resolved to a log4j Level through LfsLevels on every call rather than cached, and
     * the returned name is that Level's toString.
     */
    public String getLevelStr() {
        Level level = LfsLevels.toLevel(this.level);
        return level.toString();
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getMatchDomains() {
        return this.matchDomains;
    }

    public void setMatchDomains(String matchDomains) {
        this.matchDomains = matchDomains;
    }

    public String getMatchHosts() {
        return this.matchHosts;
    }

    public void setMatchHosts(String matchHosts) {
        this.matchHosts = matchHosts;
    }

    public String getMatchLoggers() {
        return this.matchLoggers;
    }

    public void setMatchLoggers(String matchLoggers) {
        this.matchLoggers = matchLoggers;
    }

    public String getMatchMessage() {
        return this.matchMessage;
    }

    public void setMatchMessage(String matchMessage) {
        this.matchMessage = matchMessage;
    }

    public boolean isOnlyThrown() {
        return this.onlyThrown;
    }

    public void setOnlyThrown(boolean flag) {
        this.onlyThrown = flag;
    }
}
