/*
 * Starts the engine, then polls until it reports running, and leaves the status at OK or FAILED
 * with progress text.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.EngineManager;

public class CommandEngineStart extends Command {

	/**
	 * Polling budget: 100 checks at 200 ms each, about 20 seconds before start is reported as
	 * failed.
	 */
	long timeout = 100;

	public CommandEngineStart(String view) {
		this.continueView = view;
		setStatus(STATUS.BUSY);
		setProgressInfo("engine is starting, please stand by...");
	}

	protected void process() {
		try {
			EngineManager.getInstance().start();
			// Running is checked only after the start call returns, with a 200 ms sleep between
			// checks.
			while (!EngineManager.getInstance().isRunning()) {
				Thread.sleep(200);
				timeout--;
				if (timeout == 0) {
					throw new Exception("engine failed to start, see internal log for details.");
				}
			}
			setStatus(STATUS.OK);
			setProgressInfo("engine is started successfully");

		} catch (Throwable e) {
			// Any Throwable, including the timeout exception, ends in FAILED rather than BUSY.
			setStatus(STATUS.FAILED);
			setProgressInfo(e.getMessage());
		}
	}
}
