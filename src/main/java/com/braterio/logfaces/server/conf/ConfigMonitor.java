/*
 * Singleton that polls the configuration directory and hands file changes to the registered
 * listeners. The observer and its monitor thread are created by the first addListener and are
 * stopped and dropped once the listener count falls to zero. After that, a later addListener
 * builds fresh ones. Both methods synchronize on the instance, so the count and the two fields
 * change together.
 */
package com.braterio.logfaces.server.conf;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;

/**
 * Watches the files of the configuration directory and tells its listeners when one changes. The
 * directory is polled every few seconds while at least one listener is registered.
 */
public class ConfigMonitor {

	private static final Logger log = Logger.getLogger(ConfigMonitor.class);
	/**
	 * Poll interval in milliseconds, five seconds.
	 */
	private static final long INTERVAL = 5000;
	private static ConfigMonitor instance;

	private FileAlterationObserver observer;
	private FileAlterationMonitor monitor;
	private int listeners;

	private ConfigMonitor() {
	}

	public static synchronized ConfigMonitor getInstance() {
		if (instance == null) {
			instance = new ConfigMonitor();
		}
		return instance;
	}

	public synchronized void addListener(FileAlterationListener listener) {
		try {
			if (monitor == null) {
				observer = FileAlterationObserver.builder().setFile(new File(Environment.getConfDirectory())).get();
				monitor = new FileAlterationMonitor(INTERVAL, observer);
				monitor.start();
			}
			observer.addListener(listener);
			// Counts registrations, so adding the same listener twice counts as two.
			listeners++;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public synchronized void removeListener(FileAlterationListener listener) {
		if (observer == null) {
			return;
		}
		observer.removeListener(listener);
		if (--listeners <= 0) {
			try {
				// Waits up to 100 ms for the monitor thread to end.
				monitor.stop(100);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			monitor = null;
			observer = null;
			listeners = 0;
		}
	}
}
