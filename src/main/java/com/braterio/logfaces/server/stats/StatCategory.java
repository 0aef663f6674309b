/*
 * Enumerates the named categories of query distribution statistics, including none.
 */
package com.braterio.logfaces.server.stats;

/**
 * Query distribution
 */

public enum StatCategory {
	none, level, exception, application, host, attributes, components, tags, regex, integral, mdc
}
