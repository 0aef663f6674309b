/*
 * Counts events per time bucket under component names, where each component is defined by a list
 * of logger name prefixes from the query parameters. Each record method extracts the timestamp and
 * logger name and calls the overridden count, which maps the logger name to a component before
 * delegating to the base counting. Names that match no prefix are not counted.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.QueryParams;
import com.braterio.logfaces.server.util.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ComponentStat extends BaseStat
{
	/**
	 * Maps a component name to the list of logger name prefixes that belong to it.
	 */
	private Map componentPrefixes; // like 'org.apache.tomcat'
	private Map resolvedNames;

	public ComponentStat(QueryParams queryParams) {
		super(queryParams);
		componentPrefixes = queryParams.getComponents();
		resolvedNames = Maps.newHashMap();
	}

	public void record(Object[] range)
	{
		// ignore null records
		if (range == null || range.length < 2 || range[0] == null
				|| range[1] == null) {
			return;
		}

		long timeStamp = Util.toMillis(range[0]);
		count(timeStamp, range[1].toString());
	}

	public void record(DBObject dbo)
	{
		Object tst = dbo.get(EventAttribute.loggerTimeStamp.toMongoColumn());
		long timeStamp = Util.toMillis(tst);

		Object name = dbo.get(EventAttribute.loggerName.toMongoColumn());
		count(timeStamp, name.toString());
	}

	public void record(FieldValueList values) {
		// timestamp arrives in microseconds
		FieldValue ts = values.get(EventAttribute.loggerTimeStamp.toMongoColumn());
		if (ts == null)
			return;

		long timeStamp = ts.getTimestampValue() / 1000L;
		FieldValue name = values.get(EventAttribute.loggerName.toMongoColumn());
		count(timeStamp, name.toString());
	}

	public Collection attributeNames() {
		return Lists.newArrayList(new String[] {
				EventAttribute.loggerTimeStamp.name(),
				EventAttribute.loggerName.name() });
	}

	protected void count(long timeStamp, String componentName) {
		// we can cache resolved ones, absent components will always filter out
		if (resolvedNames.containsKey(componentName)) {
			super.count(timeStamp, (String) resolvedNames.get(componentName));
			return;
		}

		// Components are tried in the map's iteration order and prefixes in list order, and the
		// first match wins. Example: with "web" mapped to org.apache.tomcat and
		// org.apache.catalina, logger org.apache.catalina.core.X is counted as "web".
		Iterator it = componentPrefixes.keySet().iterator();
		while(it.hasNext()) {
			String resolved = (String) it.next();
			List<String> prefixes = (List<String>) componentPrefixes.get(resolved);
			for (String prefix : prefixes) {
				// A plain case-sensitive startsWith, so prefix "org.apache" also matches
				// "org.apachex.Y".
				if (componentName.startsWith(prefix)) {
					super.count(timeStamp, resolved);
					resolvedNames.put(prefix, resolved);
					return;
				}
			}
		}
	}
}
