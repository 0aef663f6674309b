/*
 * Contract for objects that expose and accept a long timestamp.
 */
package com.braterio.logfaces.server.core;

public interface Timestamped {
	public long getTimestamp();
	public void setTimestamp(long ts);
}
