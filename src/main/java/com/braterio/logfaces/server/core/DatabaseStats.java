package com.braterio.logfaces.server.core;

import org.apache.logging.log4j.LogManager;

/**
 * Counters a part of the engine keeps about the events it passed on.
 */
public interface DatabaseStats {

	float getMetric(Metric metric);

	void resetStatistics();

	/** logs the commit statistics, as the statistics job does for the router's inflow */
	default void collect() {
		LogManager.getLogger(getClass()).trace(String.format("db throughput act %.0f, avg %.0f (evt/sec), total committed: %.0f",
				getMetric(Metric.DB_THROUGHPUT_ACT), getMetric(Metric.DB_THROUGHPUT_AVG), getMetric(Metric.COMMITS)));
	}
}
