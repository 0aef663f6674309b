/*
 * Callback receiving an updated count value.
 */
package com.braterio.logfaces.server.util;

public interface CountListener {
	void countUpdate(int new_count);
}
