/*
 * Storage collection kinds, each with a display text that also serves as its parse key.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum CollectionType {
	REGULAR, CAPPED, TTL, PARTITIONED;

	/*
	 * test equality
	 */
	public boolean isCapped() {
		return equals(CAPPED);
	}

	public boolean isTtl() {
		return equals(TTL);
	}

	public boolean isRegular() {
		return equals(REGULAR);
	}

	public boolean isStandard() {
		return isRegular();
	}
	
	public boolean isPartitioned() {
		return equals(PARTITIONED);
	}

	/**
	 * These texts are the display strings and the keys fromString matches, so editing one
	 * changes what it accepts.
	 */
	@Override
	public String toString() {
		switch (this) {
		case REGULAR:
			return "Regular collection";
		case CAPPED:
			return "Capped collection";
		case TTL:
			return "TTL collection";
		case PARTITIONED:
			return "Partitioned store";
		default:
			return "";
		}
	}

	/**
	 * Returns the display texts in declaration order, so a choice list built from them maps back
	 * through fromString.
	 */
	public static List getOptions() {
		List l = Lists.newArrayList();
		for (CollectionType t : values()) {
			l.add(t.toString());
		}
		return l;
	}

	/**
	 * Exact, case-sensitive match on display text: "TTL collection" gives TTL, but "TTL" or an
	 * unknown text gives null.
	 */
	public static CollectionType fromString(String s) {
		for (CollectionType c : values()) {
			if (c.toString().equals(s)) {
				return c;
			}
		}
		return null;
	}

}
