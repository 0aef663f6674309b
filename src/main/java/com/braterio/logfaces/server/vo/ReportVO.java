/*
 * Mutable bean that describes a scheduled report: its id, its name, a criteria filter, a cron
 * schedule, mail delivery settings, a zip limit, a log4j layout pattern for formatting entries,
 * and a size in hours. Most fields start with defaults, so a newly constructed object already has
 * a name, a daily schedule, normal mail priority, a zip limit of 100, a layout and a 24-hour size.
 * The criteria is the only object field left null, and enabled starts false.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.criteria.CriteriaFilter;

public class ReportVO {
    /* Data */

    private long id;
    private CriteriaFilter criteria;
    private String name = "My report";
    /**
     * Quartz-style cron with seconds first (second 0, minute 0, hour 0), with day-of-month left
     * unspecified by ?, every month and every day of the week, so by default the report fires once
     * a day at midnight.
     */
    private String cron = "0 0 0 ? * *";
    private String nextFireTime = "";
    private boolean enabled;
    private String mailTo = "";
    private String mailDescription = "";
    private String mailPriority = "normal";
    private int zipLimit = 100;
    /**
     * Log4j pattern: level left-justified to width 5, date as day-month-year and time, the MDC
     * values hostname and application, the last component of the class name, then the message and
     * a line separator, with columns separated by " | ".
     */
    private String layoutFormat = "%-5p | %d{dd-MMM-yyyy HH:mm:ss} | %-10X{hostname} | %-15X{application} | %-30C{1} | %m%n";
    private double sizeInHours = 24;

    public ReportVO() {
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCron() {
        return this.cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public CriteriaFilter getCriteria() {
        return this.criteria;
    }

    public void setCriteria(CriteriaFilter criteria) {
        this.criteria = criteria;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getMailTo() {
        return this.mailTo;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    public String getMailDescription() {
        return this.mailDescription;
    }

    public void setMailDescription(String mailDescription) {
        this.mailDescription = mailDescription;
    }

    public String getMailPriority() {
        return this.mailPriority;
    }

    public void setMailPriority(String mailPriority) {
        this.mailPriority = mailPriority;
    }

    public int getZipLimit() {
        return this.zipLimit;
    }

    public void setZipLimit(int zipLimit) {
        this.zipLimit = zipLimit;
    }

    public String getLayoutFormat() {
        return this.layoutFormat;
    }

    public void setLayoutFormat(String layoutFormat) {
        this.layoutFormat = layoutFormat;
    }

    public double getSizeInHours() {
        return this.sizeInHours;
    }

    public void setSizeInHours(double sizeInHours) {
        this.sizeInHours = sizeInHours;
    }

    public String getNextFireTime() {
        return this.nextFireTime;
    }

    public void setNextFireTime(String nextFireTime) {
        this.nextFireTime = nextFireTime;
    }
}
