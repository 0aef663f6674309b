/*
 * Fixed look-back windows, each stored as a millisecond count and read back with getLong.
 */
package com.braterio.logfaces.api;

public enum TimeRange {

	HOUR_1(1000 * 60 * 60), 
	
	HOUR_2(1000 * 60 * 60 * 2), 
	
	HOUR_4(1000 * 60 * 60 * 4), 
	
	HOUR_8(1000 * 60 * 60 * 8), 
	
	DAY_1(1000 * 60 * 60 * 24), 
	
	DAY_2(1000 * 60 * 60 * 24 * 2), 
	
	WEEK_1(1000 * 60 * 60 * 24 * 7), 
	
	WEEK_2(1000 * 60 * 60 * 24 * 14), 
	
	/**
	 * The long literal keeps 30 days (2,592,000,000 ms) from overflowing int arithmetic.
	 */
	MONTH_1(1000L * 60 * 60 * 24 * 30), ;
	
	private TimeRange(long v) {
		value = v;
	}
	
	public long getLong() {
		return value;
	}
	
	long value;
}
