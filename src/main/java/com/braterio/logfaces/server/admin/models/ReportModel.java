/*
 * Copies a Report's id, enabled flag, name, cron expression and status into fields for display.
 * Because these are primitives and strings, later changes to the report do not show here.
 */
package com.braterio.logfaces.server.admin.models;

import com.braterio.logfaces.server.reports.Report;

public class ReportModel
{
    private long id;
    private boolean enabled;
    private String name = "";
    private String cron = "";
    private String nextFireTime = "";

    public ReportModel(Report report)
    {
        id = report.getId();
        enabled = report.isEnabled();
        name = report.getName();
        cron = report.getCron();
        // the report's status holds its next fire time, set when it is scheduled
        nextFireTime = report.getStatus();
    }

    public long getId()
    {
        return id;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public String getName()
    {
        return name;
    }

    public String getCron()
    {
        return cron;
    }

    public String getNextFireTime()
    {
        return nextFireTime;
    }
}
