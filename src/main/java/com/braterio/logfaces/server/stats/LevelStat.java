/*
 * Counts events per time bucket and log level, independently of BaseStat. The constructor
 * pre-creates a StatVO for every level in every bucket, so stats returns a complete grid that
 * includes zero counts. Each record method reads the timestamp and numeric level from its row
 * format, converts the number to a level and increments the matching counter. Rows outside the
 * range are dropped.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.Util;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelStat implements StatAccumulator {
	private long start;
	private long interval;
	/**
	 * One HashMap per bucket, keyed by LfsLevel and holding that level's StatVO.
	 */
	List buckets = new ArrayList();

	/**
	 * end is used only here to size the bucket list; later lookups use the list size as the upper
	 * bound.
	 */
	public LevelStat(long start, long end, long interval) {
		this.start = start;
		this.interval = interval;

		// A non-positive interval stops after the first pass, giving a single bucket.
		for (long i = start; i <= end; i += interval) {
			Map ivals = new HashMap();
			List<LfsLevel> levels = LfsLevel.toList();
			for (Iterator<LfsLevel> li = levels.iterator(); li.hasNext();) {
				LfsLevel level = li.next();
				StatVO vo = new StatVO();
				vo.setT1(i);
				// With interval 0 the single bucket has T1 and T2 both equal to start.
				vo.setT2(i + interval);
				vo.setCategory(StatCategory.level);
				vo.setProjection(level.toString());
				ivals.put(level, vo);
			}
			buckets.add(ivals);
			
			// single run
			if (interval <= 0)
				break;
		}
	}

	public Collection attributeNames() {
		return Lists.newArrayList(new String[] {
				EventAttribute.loggerTimeStamp.name(),
				EventAttribute.loggerLevel.name() });
	}

	public void record(Object[] range) {
		// ignore events with null timestamps
		if (range == null || range.length < 2 || range[0] == null
				|| range[1] == null) {
			return;
		}

		long timeStamp = Util.toMillis(range[0]);
		// The level column must hold an Integer; any other type raises ClassCastException from the
		// cast.
		LfsLevel level = LfsLevel.toLevel(((Integer) range[1]).intValue());

		StatVO vo = find(timeStamp, level);
		if (vo != null) {
			vo.increment();
		}
	}

	public void record(DBObject dbo) {

		Object tst = dbo.get(EventAttribute.loggerTimeStamp.toMongoColumn());
		long timeStamp = Util.toMillis(tst);
		// The document field is cast the same way, so a missing level field throws
		// NullPointerException on intValue.
		LfsLevel level = LfsLevel.toLevel(((Integer) dbo.get(EventAttribute.loggerLevel.toMongoColumn()))
				.intValue());
		StatVO vo = find(timeStamp, level);
		if (vo != null) {
			vo.increment();
		}
	}

	public void record(FieldValueList values) {
		// timestamp arrives in microseconds
		FieldValue tst = values.get(EventAttribute.loggerTimeStamp.toMongoColumn());
		long timeStamp = tst.getTimestampValue() / 1000L;
		FieldValue v = values.get(EventAttribute.loggerLevel.toMongoColumn());
		// BigQuery returns the level through getNumericValue, narrowed here to int.
		LfsLevel level = LfsLevel.toLevel(v.getNumericValue().intValue());
		StatVO vo = find(timeStamp, level);
		if (vo != null) {
			vo.increment();
		}
	}

	public List stats() {
		List result = new ArrayList();
		for (Iterator<Map> bi = buckets.iterator(); bi.hasNext();) {
			Map bucket = bi.next();
			// Levels are emitted in LfsLevel.toList order rather than HashMap order, so the order
			// within each bucket is fixed.
			List<LfsLevel> levels = LfsLevel.toList();
			for (Iterator<LfsLevel> ri = levels.iterator(); ri.hasNext();) {
				StatVO vo = (StatVO) bucket.get(ri.next());
				if (vo != null)
					result.add(vo);
			}
		}
		return result;
	}

	private StatVO find(long timeStamp, LfsLevel level) {
		// Example: start 0 and interval 60000 place timestamp 90000 at index 1, the bucket from
		// 60000 to 120000.
		long idx = interval > 0 ? (timeStamp - start) / interval : 0;
		if (idx >= 0 && idx < buckets.size()) {
			Map bucket = (Map) buckets.get((int) idx);
			// A level with no entry in the bucket makes get return null, and the caller then
			// counts nothing.
			return (StatVO) bucket.get(level);
		}
		return null;
	}
}
