/*
 * Quartz job whose every firing delegates to the MemoryMonitor singleton's heap and thread check.
 */
package com.braterio.logfaces.server.jobs;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class MemoryMonitorJob
implements Job {
    @Override
    public void execute(JobExecutionContext ctx) {
        MemoryMonitor.getInstance().check();
    }
}
