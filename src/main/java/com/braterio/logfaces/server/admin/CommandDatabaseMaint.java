/*
 * Runs one database maintenance job in the background and reports completion or failure through
 * the command's status and message.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.jobs.DatabaseMaintJob;

public class CommandDatabaseMaint extends Command {

	public CommandDatabaseMaint(String view) {
		this.continueView = view;
		setStatus(STATUS.BUSY);
		setProgressInfo("Performing database maintenance task, please stand by...");
	}

	protected void process() {
		try {
			DatabaseMaintJob job = new DatabaseMaintJob();
			// The job runs on this command's own thread with a null argument, so the status
			// changes only after it returns.
			job.execute(null);
			setStatus(STATUS.OK);
			setProgressInfo("Database maintenance is complete.");

		} catch (Throwable e) {
			setStatus(STATUS.FAILED);
			setProgressInfo("Failed: " + e.getMessage() + ", see internal log for more details.");
		}
	}

}
