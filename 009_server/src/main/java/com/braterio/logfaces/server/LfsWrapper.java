/*
 * Runs the server engine under the Java Service Wrapper: main hands a new instance to
 * WrapperManager, which then calls start on launch, stop on shutdown and controlEvent for console
 * events.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.util.Revision;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * 
 * LogFaces system wrapper proper
 * 
 */
public class LfsWrapper implements WrapperListener {

	private static final Logger log = Logger.getLogger(LfsWrapper.class.getName());

	/**
	 * Following the WrapperListener contract, null reports a successful start and an Integer is
	 * the exit code of a failed one; any exception, including a missing args[0], yields 2.
	 */
	public Integer start(String[] args) {
		try {
			log.debug("starting engine");
			LfsServer.getInstance().start(args[0]);

			String rev = Revision.getRevision().toString();
			// update console title with engine version number
			WrapperManager.setConsoleTitle("logFaces engine " + rev);

		} catch (Exception ex) {
			ex.printStackTrace();
			return new Integer(2);
		}
		return null;
	}

	public int stop(int code) {
		try {
			log.debug("exiting, code = " + code);
			LfsServer.getInstance().stop();
		} catch (Exception ex) {
		}
		// Exceptions from LfsServer.stop are ignored, so the exit code passed in is always
		// returned unchanged.
		return code;
	}

	public void controlEvent(int event) {

		if (!WrapperManager.isControlledByNativeWrapper()) {
			if ((event == WrapperManager.WRAPPER_CTRL_C_EVENT) || (event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT)
					|| (event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT)) {
				WrapperManager.stop(0);
			}
		}
	}

	/**
	 * Main - wrapper java entry point
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		WrapperManager.start(new LfsWrapper(), args);
	}

}
