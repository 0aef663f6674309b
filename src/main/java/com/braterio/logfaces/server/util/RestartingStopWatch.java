/*
 * Extends Spring's StopWatch so that start, stop and the last-task query swallow the state errors
 * the base class throws, which lets restart work whether or not a task is running.
 */
package com.braterio.logfaces.server.util;

import org.springframework.util.StopWatch;

public class RestartingStopWatch extends StopWatch {

	public RestartingStopWatch(String id) {
		super(id);
	}

	public void start(String id) {
		try {
			super.start(id);
		}
		catch (Exception ex) {
		}
	}

	public void stop() {
		try {
			super.stop();
		}
		catch (Exception ex) {
		}
	}

	public void restart(String id) {
		stop();
		start(id);
	}
	
	public long getLastTaskTimeMillis() {
		try {
			return super.getLastTaskTimeMillis();
		}
		catch (Exception ex) {
			return 0L;
		}
	}

}
