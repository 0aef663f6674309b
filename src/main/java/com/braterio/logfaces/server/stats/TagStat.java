/*
 * Counts events per time bucket under user-defined tags, each tag backed by a criteria filter from
 * the query parameters. Rows from arrays, MongoDB or BigQuery are converted to a LogEvent and
 * tested against the filters. The first filter that qualifies the event adds one sample under its
 * tag, at the event's own timestamp.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Sets;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.EventEntity;
import com.braterio.logfaces.server.database.QueryParams;
import com.braterio.logfaces.server.util.LogEventConverter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class TagStat extends BaseStat {

	private Map filters; // LinkedHashMap <String, CriteriaFilter>
	private LogEventConverter converter;

	public TagStat(QueryParams queryParams) {
		super(queryParams);
		filters = queryParams.getTags();
		for (Iterator<CriteriaFilter> fi = filters.values().iterator(); fi
				.hasNext();) {
			// Each filter is prepared once here, before any qualify call.
			fi.next().prepare();
		}
		converter = new LogEventConverter();
	}

	public void recordArray(Object[] range) {
		// ignore null records
		if (range == null || range.length < 1 || range[0] == null) {
			return;
		}
		// Only rows whose first column is an EventEntity are counted; other first-column types are
		// ignored.
		if (range[0] instanceof EventEntity) {
			LogEvent event = ((EventEntity) range[0]).toEvent();
			recordEvent(event);
		}
	}

	public void recordDbObject(DBObject dbo) {
		LogEvent event = converter.dbObjectToLoggingEvent(dbo);
		recordEvent(event);
	}

	public void recordRow(FieldValueList values) {
		LogEvent event = converter.toLoggingEvent(values);
		recordEvent(event);
	}

	public void recordEvent(LogEvent e) {
		// counted under the first tag whose filter qualifies the event
		for (Iterator<String> ti = filters.keySet().iterator(); ti.hasNext();) {
			String tag = ti.next();
			CriteriaFilter cf = (CriteriaFilter) filters.get(tag);
			// The filter map's iteration order decides which tag wins when several filters match.
			if (cf.qualify(e)) {
				addSample(e.getLoggerTimeStamp(), tag);
				return;
			}
		}
	}

	public Collection columns() {
		// A TreeSet removes attribute names repeated across filters and sorts them.
		Collection names = Sets.newTreeSet();
		names.add(EventAttribute.loggerTimeStamp.name());
		// all attributes appear to be included
		for (Iterator<CriteriaFilter> ti = filters.values().iterator(); ti
				.hasNext();) {
			names.addAll(ti.next().getAttrNames());
		}
		return names;
	}
}
