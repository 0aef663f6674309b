package com.braterio.logfaces.server.util;

/**
 * Ids for objects that live only in this process, such as flood detectors: the counter of the
 * temporary ids, so each id is unique, later objects get larger ids and the admin pages can send
 * an id back as an int.
 */
public class IdGenerator {

	private IdGenerator() {
	}

	public static long nextTempId() {
		return MiscUtils.nextTempId();
	}
}
