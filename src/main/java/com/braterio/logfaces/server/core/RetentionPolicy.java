package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * NONE (0) stores nothing and NOT_MANAGED (-1) keeps everything; the others keep the given number
 * of days. CUSTOM keeps the day count most recently set through customOf.
 */
public enum RetentionPolicy {
	NONE(0, "None"), // disabled retention
	D1(1, "1 Day"),
	D2(2, "2 Days"),
	D3(3, "3 Days"),
	D4(4, "4 Days"),
	D5(5, "5 Days"),
	D6(6, "6 Days"),
	W1(7, "1 Week"),
	W2(14, "2 Weeks"),
	W3(21, "3 Weeks"),
	M1(31, "1 Month"),
	M2(62, "2 Months"),
	M3(93, "3 Months"),
	M6(186, "6 Months"),
	Y1(365, "1 Year"),
	Y3(3*365, "3 Years"),
	CUSTOM(-2, "Custom"),
	NOT_MANAGED(-1, "Not managed");

	private RetentionPolicy(int days, String l) {
		this.days = days;
		label = l;
	}

	private String label;
	private int days;

	@Override
	public String toString() {
		// For CUSTOM, toString shows the day count, e.g. "10 days", while getLabel still returns
		// "Custom".
		if (equals(CUSTOM)) {
			return String.format("%d days", days);
		}
		return label;
	}

	public String getLabel() {
		return label;
	}

	public int getDays() {
		return days;
	}

	public boolean isNone() {
		return equals(NONE);
	}

	public boolean isDisabled() {
		return isNone();
	}

	/**
	 * The option value the admin pages show and send back to parse.
	 */
	public String getValue() {
		return label;
	}

	/**
	 * Only CUSTOM takes its day count from the user.
	 */
	public boolean getAllowedValues() {
		return isCustom();
	}

	/**
	 * True for every fixed period and for CUSTOM.
	 */
	public boolean isManaged() {
		return !(equals(NOT_MANAGED) || equals(NONE)) ;
	}

	/**
	 * Time-limited: events older than the period are removed.
	 */
	public boolean isTimeBased() {
		return isManaged();
	}

	public boolean isEnabled() {
		return isManaged();
	}

	public boolean isAgeLimitEnabled() {
		return isManaged();
	}

	public boolean isCleanable() {
		return isManaged();
	}

	/**
	 * Kept with no age limit.
	 */
	public boolean isUnlimited() {
		return equals(NOT_MANAGED);
	}

	public boolean isCustom() {
		return equals(CUSTOM);
	}

	/**
	 * The long cast keeps the product from overflowing int. Y3: 1095 × 86,400,000 = 94,608,000,000
	 * ms. W1 gives 604,800,000.
	 */
	public long getRetentionMillis() {
		if(equals(NONE)) {
			return 0L;
		} else if(equals(NOT_MANAGED)) {
			return -1L;
		} else {
			return (long)days * 24L * 60L * 60L * 1000L;
		}
	}
	
	/**
	 * Any count without a named constant becomes CUSTOM, including -2; e.g. fromDays(10) gives
	 * CUSTOM with 10 days.
	 */
	public static RetentionPolicy fromDays(int days) {
		switch (days) {
		case 0:
			return NONE;
		case 1:
			return D1;
		case 2:
			return D2;
		case 3:
			return D3;
		case 4:
			return D4;
		case 5:
			return D5;
		case 6:
			return D6;
		case 7:
			return W1;
		case 14:
			return W2;
		case 21:
			return W3;
		case 31:
			return M1;
		case 62:
			return M2;
		case 93:
			return M3;
		case 186:
			return M6;
		case 365:
			return Y1;
		case 3 * 365:
			return Y3;
		case -1:
			return NOT_MANAGED;
		default:
			return customOf(days);
		}
	}

	/**
	 * The sign is dropped: customOf(-10) sets 10 days.
	 */
	public static RetentionPolicy customOf(int days) {
		CUSTOM.days = Math.abs(days);
		return CUSTOM;
	}

	public long getMaxAge() {
		return getRetentionMillis();
	}

	/**
	 * Matches on label, not toString. For "Custom" the days argument is used, and an unknown label
	 * gives NONE.
	 */
	public static RetentionPolicy parse(String l, int days) {
		for (RetentionPolicy a : values()) {
			if (a.label.equals(l)) {
				if(a.isCustom()) {
					return fromDays(days);
				} else {
					return a;
				}
			}
		}
		return NONE;
	}

	public static List getOptions() {
		List l = Lists.newArrayList();
		for (RetentionPolicy a : values()) {
			l.add(a.label);
		}
		return l;
	}
}
