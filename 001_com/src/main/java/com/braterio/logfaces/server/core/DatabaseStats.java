package com.braterio.logfaces.server.core;

/**
 * Counters a part of the engine keeps about the events it passed on.
 */
public interface DatabaseStats {

	float getMetric(Metric metric);

	void resetStatistics();
}
