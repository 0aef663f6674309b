package com.braterio.logfaces.server;

import com.braterio.logfaces.server.core.Clock;

/**
 * Each read returns the current wall-clock time in milliseconds.
 */
public class SystemClock implements LongValueHolder, Clock {
	public long getValue() {
		return System.currentTimeMillis();
	}

	public long now() {
		return getValue();
	}
	/** the system clock cannot be set, so this does nothing */
	public void setValue(long Value) {
	}

}
