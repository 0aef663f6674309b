/*
 * Lists fixed retention periods, each with a display label and a length in milliseconds. It
 * converts between periods, day counts, milliseconds and labels. NONE maps to 0 and NOT_MANAGED to
 * -1; a month counts as 31 days and a year as 365.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum Retention {
	NONE, D1, D2, D3, D4, D5, D6, W1, W2, W3, M1, M2, M3, M6, Y1, Y3, NOT_MANAGED;
	
	/**
	 * These labels are what fromValue matches and what toList returns.
	 */
	public String toString() {
		switch(this) {
			case NONE:
				return "None";
			case D1:
				return "1 Day";
			case D2:
				return "2 Days";
			case D3:
				return "3 Days";
			case D4:
				return "4 Days";
			case D5:
				return "5 Days";
			case D6:
				return "6 Days";
			case W1:
				return "1 Week";
			case W2:
				return "2 Weeks";
			case W3:
				return "3 Weeks";
			case M1:
				return "1 Month";
			case M2:
				return "2 Months";
			case M3:
				return "3 Months";
			case M6:
				return "6 Months";
			case Y1:
				return "1 Year";
			case Y3:
				return "3 Years";
			case NOT_MANAGED:
				return "Not managed";
		}
		return "";
	}
	
	public boolean isNone() {
		return this.equals(Retention.NONE);
	}

	/**
	 * False for both NONE and NOT_MANAGED; only the timed periods count as managed.
	 */
	public boolean isManaged() {
		return !this.equals(Retention.NOT_MANAGED) && !this.equals(Retention.NONE);
		
	}
	
	/**
	 * The long literal 1000L keeps each product in long arithmetic. Y3 gives 94,608,000,000 ms,
	 * well above the int range.
	 */
	public long toTime() {
		switch(this) {
			case NONE:
				return 0L;
			case D1:
				return 1000L * 60 * 60 * 24;
			case D2:
				return 1000L * 60 * 60 * 24 * 2;
			case D3:
				return 1000L * 60 * 60 * 24 * 3;
			case D4:
				return 1000L * 60 * 60 * 24 * 4;
			case D5:
				return 1000L * 60 * 60 * 24 * 5;
			case D6:
				return 1000L * 60 * 60 * 24 * 6;
			case W1:
				return 1000L * 60 * 60 * 24 * 7;
			case W2:
				return 1000L * 60 * 60 * 24 * 14;
			case W3:
				return 1000L * 60 * 60 * 24 * 21;
			case M1:
				return 1000L * 60 * 60 * 24 * 31;
			case M2:
				return 1000L * 60 * 60 * 24 * 62;
			case M3:
				return 1000L * 60 * 60 * 24 * 93;
			case M6:
				return 1000L * 60 * 60 * 24 * 186;
			case Y1:
				return 1000L * 60 * 60 * 24 * 365;
			case Y3:
				return 1000L * 60 * 60 * 24 * 365 * 3;
			case NOT_MANAGED:
				return -1L;
		}
		return 0;
	}

	/**
	 * Integer division by 86,400,000 ms: M1 gives 31, Y1 gives 365, Y3 gives 1095. NONE gives 0
	 * and NOT_MANAGED gives -1.
	 */
	public int toDays() {
		if(isNone()) {
			return 0;
		}
		
		if(!isManaged()) {
			return -1;
		}
		
		return (int)(this.toTime() / (1000 * 60 * 60 * 24));
	}

	public static Retention fromDays(int days) {
		// days is widened to long before multiplying, so large day counts do not overflow int.
		return fromTime(days * (1000L * 60 * 60 * 24));
	}

	/**
	 * Rounds up to the smallest period that is at least time long. For example, 10 days gives W2,
	 * and 5 days plus 1 ms gives D6. Anything over Y3 (1095 days), or any negative value, gives
	 * NOT_MANAGED.
	 */
	public static Retention fromTime(long time) {
		if(time < 0) return Retention.NOT_MANAGED;
		
		if(time == 0) return Retention.NONE;
		if(time <= Retention.D1.toTime()) return Retention.D1;
		if(time <= Retention.D2.toTime()) return Retention.D2;
		if(time <= Retention.D3.toTime()) return Retention.D3;
		if(time <= Retention.D4.toTime()) return Retention.D4;
		if(time <= Retention.D5.toTime()) return Retention.D5;
		if(time <= Retention.D6.toTime()) return Retention.D6;
		if(time <= Retention.W1.toTime()) return Retention.W1;
		if(time <= Retention.W2.toTime()) return Retention.W2;
		if(time <= Retention.W3.toTime()) return Retention.W3;
		if(time <= Retention.M1.toTime()) return Retention.M1;
		if(time <= Retention.M2.toTime()) return Retention.M2;
		if(time <= Retention.M3.toTime()) return Retention.M3;
		if(time <= Retention.M6.toTime()) return Retention.M6;
		if(time <= Retention.Y1.toTime()) return Retention.Y1;
		if(time <= Retention.Y3.toTime()) return Retention.Y3;
		
		return Retention.NOT_MANAGED;
	}

	/**
	 * Matches display labels, not constant names: "1 Week" gives W1, while "W1", null or any
	 * unknown text gives NONE.
	 */
	public static Retention fromValue(String value) {
		for(Retention dc : Retention.values()) {
			if(dc.toString().equals(value)) {
				return dc;
			}
		}
		return Retention.NONE;
	}
	
	/**
	 * Returns labels in declaration order, e.g. "None", "1 Day", and so on, not the constant
	 * names.
	 */
	public static List<String> toList() {
		List<String> list = Lists.newArrayList();
		for(Retention dc : Retention.values()) {
			list.add(dc.toString());
		}
		return list;
	}
}
