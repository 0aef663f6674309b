package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.database.DatabaseManager;

import org.apache.log4j.Logger;

public class CommandRestartDatabaseContext extends Command {

	public CommandRestartDatabaseContext(String view) {
		this.continueView = view;
		setStatus(STATUS.BUSY);
		setProgressInfo("Applying database settings, this may take longer than usual if new indexes are added, please stand by...");
	}

	/**
	 * Settings are applied by restarting, in this order, the database, the repository and the
	 * database perspective. A failure stops the later steps.
	 */
	protected void process() {
		try {
			DatabaseManager manager = DatabaseManager.getInstance();
			manager.restart();
			setStatus(STATUS.OK);
			setProgressInfo("Database settings applied");
		} catch (Throwable e) {
			Logger.getLogger(getClass()).error("failed to apply database settings", e);
			setStatus(STATUS.FAILED);
			setProgressInfo("Failed: " + e.getMessage() + ", see internal log for more details.");
		}
	}
}
