/*
 * Counts the log events in the current database in the background and reports the number, or a
 * failure, through the command's status and message.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.database.Database;
import com.braterio.logfaces.server.database.DatabaseManager;

public class CommandDatabaseCount extends Command {

	public CommandDatabaseCount(String view) {
		this.continueView = view;
		setStatus(STATUS.BUSY);
		setProgressInfo("Counting log events, please stand by...");
	}

	protected void process() {
		try {
			Database db = DatabaseManager.getInstance().getDatabase();
			// A missing database goes through the same catch as any other error and is reported as
			// FAILED.
			if (db == null) {
				throw new Exception("no database");
			} else {
				long count = db.countDocuments(true);
				setStatus(STATUS.OK);
				setProgressInfo("There are [" + count + "] log events in your database");
			}
		} catch (Throwable e) {
			setStatus(STATUS.FAILED);
			setProgressInfo("Failed: " + e.getMessage() + ", see internal log for more details.");
		}
	}

}
