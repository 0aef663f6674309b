package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.database.DatabaseBound;
import com.braterio.logfaces.server.database.DatabaseManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Writes the buffered events of the database bound each time the scheduler fires it; without
 * storage (no database bound) it does nothing.
 */
public class DatabaseCommitJob
implements Job {
    @Override
    public void execute(JobExecutionContext ctx) {
        DatabaseBound db = DatabaseManager.getInstance().getDatabaseBound();
        if (db != null) {
            db.flush();
        }
    }
}
