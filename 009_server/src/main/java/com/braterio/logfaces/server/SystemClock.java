package com.braterio.logfaces.server;

/**
 * Each read returns the current wall-clock time in milliseconds.
 */
public class SystemClock implements LongValueHolder {
	public long getValue() {
		return System.currentTimeMillis();
	}
	/** the system clock cannot be set, so this does nothing */
	public void setValue(long Value) {
	}

}
