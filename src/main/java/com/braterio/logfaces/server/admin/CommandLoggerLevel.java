/*
 * Changes the internal log4j level in the background. It sets the level on the root logger and the
 * threshold on each root appender that extends AppenderSkeleton, so messages at the new level are
 * both produced and written.
 */
package com.braterio.logfaces.server.admin;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CommandLoggerLevel extends Command {

	private Level level;
	private Logger log = Logger.getLogger(getClass());

	public CommandLoggerLevel(Level level, String view) {
		this.continueView = view;
		this.level = level;
		setStatus(STATUS.BUSY);
		setProgressInfo("Changing logger level, please stand by...");
	}

	protected void process() {
		try {
			Logger.getRootLogger().setLevel(level);

			// Log4j returns a raw Enumeration, so the cast to Enumeration<Appender> is unchecked.
			@SuppressWarnings("unchecked")
			Enumeration<Appender> apps = Logger.getRootLogger().getAllAppenders();
			while (apps.hasMoreElements()) {
				Appender app = apps.nextElement();
				// Appenders of other types keep their own threshold, which can still filter out
				// messages that the root level lets through.
				if (app instanceof AppenderSkeleton)
					((AppenderSkeleton) app).setThreshold(level);
			}

			// Logged after the change, so it appears only if the new level allows INFO.
			log.info("internal logger level is set to: " + level);
			setStatus(STATUS.OK);
			setProgressInfo(String.format("logFaces internal logging level is set to %s", level));

		} catch (Throwable e) {
			log.error("setting logger level failed", e);
			setStatus(STATUS.FAILED);
			setProgressInfo("Failed: " + e.getMessage() + ", see internal log for more details.");
		}
	}

}
