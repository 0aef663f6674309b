package com.braterio.logfaces.server.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids for objects that live only in this process, such as flood detectors: the creation time in
 * milliseconds, moved one up when two objects are created in the same millisecond, so each id is
 * unique and later objects get larger ids.
 */
public class IdGenerator {

	private static final AtomicLong last = new AtomicLong();

	private IdGenerator() {
	}

	public static long nextTempId() {
		return last.updateAndGet(previous -> Math.max(previous + 1, System.currentTimeMillis()));
	}
}
