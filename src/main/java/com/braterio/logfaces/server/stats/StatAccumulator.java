/*
 * Contract for statistics fed one row at a time from plain arrays, MongoDB documents or BigQuery
 * rows, then read back through stats.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValueList;
import com.mongodb.DBObject;

import java.util.Collection;
import java.util.List;

public interface StatAccumulator {
	void record(Object[] row);
	void record(DBObject dbo);
	void record(FieldValueList fieldValues);
	Collection attributeNames();
	List stats();
}
