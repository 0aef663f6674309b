/*
 * Counts events per time bucket by the value of one custom attribute whose name comes from the
 * query parameters. Each record method reads the timestamp and that attribute, mapping the name to
 * a MongoDB or BigQuery column as needed, and skips events where the attribute is absent.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.QueryParams;
import com.braterio.logfaces.server.util.Util;

import java.util.Collection;

public class MdcStat extends BaseStat {

	private String attributeName;

	public MdcStat(QueryParams queryParams) {
		super(queryParams);
		attributeName = queryParams.getMdc();
	}

	public void record(Object[] range) {
		// ignore events with null timestamps
		if (range == null || range.length < 2 || range[0] == null
				|| range[1] == null) {
			return;
		}

		long tst = Util.toMillis(range[0]);
		count(tst, range[1].toString());
	}

	public void record(DBObject dbo) {

		Object tst = dbo.get(EventAttribute.loggerTimeStamp.toMongoColumn());
		long timeStamp = Util.toMillis(tst);
		// Custom attribute names go through the String overload of toMongoColumn, not an enum
		// constant's column.
		Object attribute = dbo.get(EventAttribute.toMongoColumn(attributeName));
		if (attribute != null) {
			String value = attribute.toString();
			count(timeStamp, value);
		}
	}

	public void record(FieldValueList values) {
		// timestamp arrives in microseconds
		FieldValue tst = values.get(EventAttribute.loggerTimeStamp.toMongoColumn());
		long timeStamp = tst.getTimestampValue() / 1000L;
		
		// BigQuery has its own column naming for custom attributes, obtained through
		// toBQColumnName.
		Object attrValue = values.get(EventAttribute.toBQColumnName(attributeName)).getValue();
		if (attrValue != null) {
			String value = attrValue.toString();
			count(timeStamp, value);			
		}
	}

	public Collection attributeNames() {
		return Lists.newArrayList(new String[] {
				EventAttribute.loggerTimeStamp.name(), attributeName });
	}

}
