/*
 * Runs the database's maintenance routine once per Quartz firing and logs how long it took. A
 * failure inside runMaintenance is logged and swallowed, so the elapsed time is still reported and
 * the scheduler never sees an exception. A null context means execute was called directly instead
 * of by the scheduler, and the closing log line changes to match.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.database.Database;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.util.MiscUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

// BEGIN TAC public class

public class DatabaseMaintJob implements Job {

    // BEGIN TAC private variables ------------------------------------------------------------------------------------
    
    private Logger log = LogManager.getLogger(getClass());

    // END TAC private variables --------------------------------------------------------------------------------------





    // BEGIN TAC interface Job implementation -------------------------------------------------------------------------

    public void execute(JobExecutionContext context) {
        log.info("database maintenance begins");

        Database db = DatabaseManager.getInstance().getDatabase();
        long t0 = System.currentTimeMillis();
        try {
            db.runMaintenance();

        } catch (Exception e) {
            log.error("database maintenance failed", e);
        }
        // Whole seconds, truncated by integer division; for example 2500 ms reports as 2 sec.
        long t = (System.currentTimeMillis() - t0) / 1000;
        // Only a scheduler firing has a next fire time to report; a direct call passes null here.
        if (context != null) {
            log.info("database maintenance job done in " + t + " sec, next job at: " + MiscUtils.formatDate(context.getNextFireTime()));
        } else {
            log.info("unscheduled database maintenance done in " + t + " sec");
        }
    }

    // END TAC interface Job implementation ---------------------------------------------------------------------------
}

// END TAC public class
