/*
 * Runs one storage pass when fired: it takes the storage from the database manager's singleton,
 * calls its stopMaintenance method, times the call and logs the outcome. Any exception from
 * storage is logged and swallowed. The run then still logs its elapsed time, so the job never
 * fails toward the scheduler.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.database.DatabaseStorage;
import com.braterio.logfaces.server.util.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class DatabaseMaintJob implements Job {
    private Logger log = LogManager.getLogger(this.getClass());

    public void execute(JobExecutionContext ctx) {
        this.log.info("database maintenance begins");
        DatabaseStorage ds = DatabaseManager2.getInstance().getStorage();
        long startTime = System.currentTimeMillis();

        try {
            // A failure here ends up in the catch below, and the elapsed time is still measured
            // and logged afterwards.
            ds.stopMaintenance();
        }
        catch (Exception e) {
            this.log.error("database maintenance failed", e);
        }

        // Integer division drops the fraction, so a 2500 ms pass is reported as 2 sec.
        long deltaTime = (System.currentTimeMillis() - startTime) / 1000;

        // A null context is accepted so the method can also be called directly, outside any
        // scheduler firing. In that case there is no next fire time to report.
        if (ctx != null) {
            this.log.info("database maintenance job done in " + deltaTime + " sec, next job at: " + Util.formatDate(ctx
                    .getNextFireTime()));
        }
        else {
            this.log.info("unscheduled database maintenance done in " + deltaTime + " sec");
        }
    }
}
