/*
 * Counts events per time bucket by the value of one event attribute chosen in the query
 * parameters. Rows arrive as object arrays, MongoDB documents or BigQuery rows; each record method
 * pulls out the timestamp and attribute value, normalises the value with formatValue, and hands
 * both to the inherited bucket counting.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.QueryParams;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.Util;

import java.util.Collection;

public class AttributeStat extends BaseStat {

	private EventAttribute attribute;

	public AttributeStat(QueryParams queryParams) {
		super(queryParams);
		attribute = queryParams.getAttribute();
	}

	public void record(Object[] range) {
		// ignore events with null timestamps
		if (range == null || range.length < 2 || range[0] == null
				|| range[1] == null) {
			return;
		}

		// Column order follows attributeNames: timestamp first, attribute value second.
		long timeStamp = Util.toMillis(range[0]);
		String attrValue = range[1].toString();
		count(timeStamp, formatValue(attrValue));
	}

	public void record(DBObject dbo) {
		Object tst = dbo.get(EventAttribute.loggerTimeStamp.toMongoColumn());
		long timeStamp = Util.toMillis(tst);

		Object v = dbo.get(attribute.toMongoColumn());
		if (v != null) {
			String value = formatValue(v.toString());
			count(timeStamp, value.toString());
		}
	}

	public void record(FieldValueList values) {
		FieldValue tst = values.get(EventAttribute.loggerTimeStamp
				.toMongoColumn());
		// BigQuery timestamps are in microseconds; dividing by 1000 gives the milliseconds used
		// for bucketing.
		long timeStamp = tst.getTimestampValue() / 1000L;

		FieldValue attrValue = values.get(attribute.toMongoColumn());
		if (!attrValue.isNull()) {
			String value = formatValue(attrValue.getStringValue());
			count(timeStamp, value.toString());
		}
	}

	/**
	 * Turns raw values into category labels; any parse failure, such as a non-numeric level, falls
	 * through the catch and returns the raw value.
	 */
	protected String formatValue(String value) {

		try {
			switch (attribute) {
			case loggerLevel:
				// label it
				LfsLevel level = LfsLevel.toLevel(Integer.parseInt(value));
				return level.toString();
			case thrown:
				// Events that were not thrown map to an empty string, which BaseStat treats as
				// blank and does not count.
				return Boolean.parseBoolean(value) ? StatCategory.exception
						.name() : "";
			case throwableInfo:
				// that's original java exception info
				// 'Exception in thread main org.....:\nEx' message
				// strip extra lines when the first line ends before the first ':'
				int idx = value.indexOf('\n');
				// Example: "java.lang.IllegalStateException: boom" has no newline, so it is split
				// on ':' and counted as "java.lang.IllegalStateException"; "Header\nx.Ex: msg" is
				// cut to "Header". With no ':' at all, indexOf returns -1 and the split branch
				// keeps the whole value.
				if (idx > 0 && idx < value.indexOf(':')) {
					return value.substring(0, idx);
				} else {
					String[] tokens = value.split(":");
					return tokens.length > 0 ? tokens[0] : null;
				}
			default:
				return value;
			}
		} catch (Exception e) {
		}
		return value;
	}

	public Collection attributeNames() {
		String attrName = attribute.name();
		return Lists.newArrayList(new String[] {
				EventAttribute.loggerTimeStamp.name(), attrName });
	}
}
