/*
 * Supplies a float value per Metric, with update and reset operations.
 */
package com.braterio.logfaces.server.core;

public interface StatsSource {
	public void update();
	public void reset();
	public float getValue(Metric id);
}
