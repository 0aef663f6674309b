/*
 * Contract for listing resources found under a given context string.
 */
package com.braterio.logfaces.server.core;

import java.util.List;

public interface ResourceLister {
	public List lookup(String ctx);
}
