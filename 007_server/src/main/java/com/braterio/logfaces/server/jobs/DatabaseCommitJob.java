package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.database.DatabaseManager2;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Clears the database backend each time the scheduler fires it.
 */
public class DatabaseCommitJob
implements Job {
    @Override
    public void execute(JobExecutionContext ctx) {
        DatabaseManager2.getInstance().getBackend().clear();
    }
}
