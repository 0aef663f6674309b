/*
 * Shared bucketing for distribution statistics. The constructor splits the query's time range into
 * fixed-length buckets, and subclasses feed timestamp and value pairs through count, which goes
 * through addSample and findOrCreate to increment a per-value counter in the right bucket.
 * ComponentStat overrides count and IntegralStat overrides addSample to change that path.
 */
package com.braterio.logfaces.server.stats;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.database.QueryParams;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseStat implements Distribution {
	protected long start;
	protected long end;
	protected long interval; // milis
	/**
	 * One TreeMap per interval, keyed by value, so getStats lists buckets in time order and values
	 * alphabetically within each bucket.
	 */
	protected List buckets = Lists.newArrayList(); // Map<String, StatVO>

	public BaseStat(QueryParams queryParams) {
		this.start = queryParams.getFromTime();
		this.end = queryParams.getToTime();
		this.interval = queryParams.getStatRate();

		if (interval > 0) {
			// The bucket count is (end - start) / interval + 1; start 0, end 10000 and interval
			// 3000 give buckets starting at 0, 3000, 6000 and 9000.
			for (long i = start; i <= end; i += interval) {
				buckets.add(new TreeMap());
			}
		}
		else {
			buckets.add(new TreeMap()); // single bucket
		}
	}

	public List getStats() {
		List result = Lists.newArrayList();
		for (Iterator<Map> bi = buckets.iterator(); bi.hasNext();) {
			Map bucket = bi.next();
			for (Iterator<String> ri = bucket.keySet().iterator(); ri.hasNext();) {
				StatVO vo = (StatVO) bucket.get(ri.next());
				if (vo != null)
					result.add(vo);
			}
		}
		return result;
	}

	protected void addSample(long timeStamp, String type) {
		if (type == null) {
			return;
		}

		StatVO vo = findOrCreate(timeStamp, type);
		if (vo != null) {
			vo.increment();
		}
	}

	protected void count(long timeStamp, String type) {
		addSample(timeStamp, type);
	}

	protected StatVO findOrCreate(long timeStamp, String type) {
		// In the example above, timestamp 9500 gives index 3, a StatVO spanning 9000 to 12000;
		// with a non-positive interval every event goes to bucket 0.
		long idx = interval > 0 ? (timeStamp - start) / interval : 0;
		if (idx < 0 || idx >= buckets.size()) {
			return null;
		}

		// Blank values, such as the empty label AttributeStat gives to events that were not
		// thrown, are not counted.
		if (StringUtils.isBlank(type)) {
			return null;
		}

		Map records = (Map) buckets.get((int) idx);
		StatVO vo = (StatVO) records.get(type);
		if (vo == null) {
			vo = new StatVO();
			vo.setT1(start + idx * interval);
			vo.setT2(start + idx * interval + interval);
			vo.setProjection(type);
			records.put(type, vo);
		}
		return vo;
	}

}
