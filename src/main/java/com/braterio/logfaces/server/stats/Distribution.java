package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValueList;
import com.mongodb.DBObject;

import java.util.Collection;
import java.util.List;

/**
 * Counts query rows into time buckets. Rows come as columns() ordered arrays, as documents or as
 * BigQuery rows; getStats() gives the StatVO list.
 */
public interface Distribution {

	/** attribute columns the rows must carry */
	Collection columns();

	void recordArray(Object[] values);

	void recordDbObject(DBObject dbObject);

	void recordRow(FieldValueList row);

	List getStats();
}
