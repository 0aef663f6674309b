/*
 * When run, drops the logging data through the database manager and reports OK, or FAILED with the
 * error message, through the command status.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.database.DatabaseManager;

/**
 * Re-create logging database schema.
 */
public class CommandDatabaseClear extends Command {
    public CommandDatabaseClear(String returnView) {
        this.returnView = returnView;
        // The busy status is set at construction, so the command reads as in progress from
        // creation until process finishes.
        setStatus(STATUS.BUSY);
        setProgressInfo("Re-creating database schema, please stand by...");
    }
    @Override
    protected void process() {
        try {
            DatabaseManager.getInstance().getDatabase().dropData();
            setStatus(STATUS.OK);
            setProgressInfo("Database schema is re-created");
        } 
        catch(Throwable t) {
            setStatus(STATUS.FAILED);
            setProgressInfo("Failed: " + t.getMessage() + ", " + "see internal log for more details.");
        }
    }
}
