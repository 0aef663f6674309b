package com.braterio.logfaces.server.stats;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.database.QueryParams;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.List;

/**
 * Sums the numeric regex captures per interval instead of counting matches.
 */
public class IntegralStat extends RegexStat {
	// one record per interval, summing up the numeric values found in it
	private List buckets2 = Lists.newArrayList();
	
	public IntegralStat(QueryParams queryParams) {
		super(queryParams);
		
		String name = queryParams.getRegexName();
		if (interval > 0) {
			for (long i = start; i <= end; i += interval) {
				StatVO vo = new StatVO();
				vo.setT1(i);
				vo.setT2(i + interval);
				vo.setProjection(name);
				buckets2.add(vo);
			}			
		}
	}
	
	@Override
	protected void addSample(long timeStamp, String type) {
		// With a non-positive rate nothing is recorded, and getStats() is empty.
		if (interval <= 0) {
			return;
		}
		
		long idx = (timeStamp - start) / interval;
		if (idx < 0 || idx >= buckets2.size()) {
			return;
		}

		StatVO vo = (StatVO) buckets2.get((int) idx);
		if (vo == null) {
			return;
		}
		
		// Non-numeric or null captures are skipped. A capture of "12.5" adds 12.5 to the interval.
		try {
			// assume float value
			float value = Float.parseFloat(type);
			vo.increment(value);
		}		
		catch (Exception e) {
			// ignore
		}
	}
	
	@Override
	public List getStats() {
		// Holds every interval, including those that received nothing.
		return buckets2;
	}

}
