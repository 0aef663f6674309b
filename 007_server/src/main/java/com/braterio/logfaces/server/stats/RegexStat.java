/*
 * Counts regex matches per time bucket: the text columns of a row are scanned with a compiled
 * pattern, and each match's captured group becomes a counted value. The three record methods
 * differ only in how they walk a row's columns, and all of them feed extract, which calls the
 * inherited counting. attributeNames decides which columns are fetched: the message by default, or
 * a comma-separated projection.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.QueryParams;
import com.braterio.logfaces.server.util.RegexFactory;
import com.braterio.logfaces.server.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RegexStat extends BaseStat {
	
	/**
	 * Named-group pattern, so group may hold a group name or be left blank.
	 */
	protected Pattern pattern;
	protected String group;
	protected String extraColumns;
	
	public RegexStat(QueryParams queryParams) {
		super(queryParams);
		group = queryParams.getRegexGroup();
		extraColumns = queryParams.getProjection();
		pattern = RegexFactory.getInstance().compile(queryParams.getRegex()); // returns named groups
	}
	
	public void record(Object[] range) {
		// ignore events with null timestamps
		if (range == null || range.length < 2 || range[0] == null
				|| range[1] == null) {
			return;
		}

		long timeStamp = Util.toMillis(range[0]);
		// All columns after the timestamp are scanned, not just the second, because a projection
		// can request several.
		for (int i = 1; i < range.length; i++) {
			if (range[i] != null) {
				extract(timeStamp, range[i].toString());
			}
		}
	}

	public void record(DBObject dbo) {

		Object tst = dbo.get(EventAttribute.loggerTimeStamp.toMongoColumn());
		long timeStamp = Util.toMillis(tst);
		Set<String> attrs = dbo.keySet();
		// Every document key except the timestamp is scanned, so any extra fields the query
		// returned are searched too.
		for (Iterator<String> ai = attrs.iterator(); ai.hasNext();) {
			String oname = ai.next();
			if (oname.equals(EventAttribute.loggerTimeStamp.toMongoColumn()))
				continue;

			Object attrValue = dbo.get(oname);
			if (attrValue != null) {
				extract(timeStamp, attrValue.toString());
			}
		}
	}

	public void record(FieldValueList values) {
		// timestamp arrives in microseconds
		FieldValue tst = values.get(EventAttribute.loggerTimeStamp.toMongoColumn());
		long timeStamp = tst.getTimestampValue() / 1000L;
		// Columns come from attributeNames, the same list the query fetches.
		Collection attrs = attributeNames();
		for (Iterator<String> ai = attrs.iterator(); ai.hasNext();) {
			String oname = ai.next();
			if (oname.equals(EventAttribute.loggerTimeStamp.toMongoColumn()))
				continue;

			Object attrValue = values.get(oname).getValue();
			if (attrValue != null) {
				extract(timeStamp, attrValue.toString());
			}
		}
	}

	protected void extract(long timeStamp, String text) {
		// An exception from the matcher, such as a missing group 1 or an unknown group name, stops
		// scanning this text and is swallowed.
		try {
			Matcher m = pattern.matcher(text);
			while (m.find()) {
				// A blank group counts the first capturing group. Example: pattern took (\d+)ms on
				// "took 5ms, took 7ms" counts "5" and "7" in the row's bucket.
				if (StringUtils.isBlank(group)) {
					count(timeStamp, m.group(1));
				}
				else {
					// A named group that took no part in the match yields null, which addSample
					// ignores.
					String value = m.group(group);
					count(timeStamp, value);
				}
			}
		}
		catch (Exception e) {
			// ignore
		}
	}

	public Collection attributeNames() {
		ArrayList names = Lists.newArrayList(new String[] {
				EventAttribute.loggerTimeStamp.name(),
				EventAttribute.message.name() });
		
		// extra columns, when given, replace the message column
		if (!StringUtils.isBlank(extraColumns)) {
			// StringUtils.split drops empty tokens, so ",," yields none and falls back to the
			// message column, while "a,b" gives timestamp, a, b.
			String[] tokens = StringUtils.split(extraColumns, ",");
			if (tokens.length > 0) {
				// timestamp is always first element in projection
				List list = Lists.newArrayList(new String[] { EventAttribute.loggerTimeStamp.name() });
				list.addAll(Arrays.asList(tokens));
				return list;
			}		
		}
		return names;
	}

}
