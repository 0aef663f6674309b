package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.database.DatabaseManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Writes the buffered events of the database bound each time the scheduler fires it.
 */
public class DatabaseCommitJob
implements Job {
    @Override
    public void execute(JobExecutionContext ctx) {
        DatabaseManager.getInstance().getDatabaseBound().flush();
    }
}
