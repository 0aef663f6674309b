/*
 * Stops the engine in the background and reports the outcome.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.EngineManager;

public class CommandEngineStop extends Command {

	public CommandEngineStop(String view) {
		this.continueView = view;
		setStatus(STATUS.BUSY);
		setProgressInfo("engine is stopping, please stand by...");
	}

	protected void process() {
		try {
			EngineManager.getInstance().stop();
			setStatus(STATUS.OK);
			setProgressInfo("engine is stopped successfully");

		} catch (Throwable e) {
			setStatus(STATUS.FAILED);
			// Only the raw exception message is shown, with no prefix.
			setProgressInfo(e.getMessage());
		}
	}
}
