/*
 * Subclass of the log4j Level that exposes its constructor, always passing syslog equivalent zero.
 */
package com.braterio.logfaces.server.log4j;

import java.io.Serializable;

import org.apache.log4j.Level;

public class LfsLevel extends Level implements Serializable {

	private static final long serialVersionUID = 1L;

	public LfsLevel(int level, String levelStr) {
		super(level, levelStr, 0);
	}
}
