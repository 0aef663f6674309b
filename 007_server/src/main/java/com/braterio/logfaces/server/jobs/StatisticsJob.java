/*
 * On each firing, refreshes the event router's statistics and then the database backend's
 * statistics, but only when that backend implements the statistics-source interface.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.core.StatsSource;
import com.braterio.logfaces.server.database.DatabaseBackend;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.receivers.EventRouter;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class StatisticsJob
implements Job {
    @Override
    public void execute(JobExecutionContext ctx) {
        EventRouter.getInstance().updateStats();
        DatabaseBackend backend = DatabaseManager2.getInstance().getBackend();

        // Backends that are not statistics sources, or a missing backend, are skipped silently.
        if (backend != null && backend instanceof StatsSource) {
            ((StatsSource) backend).update();
        }
    }
}
