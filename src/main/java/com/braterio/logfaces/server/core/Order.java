/*
 * Sort orders with display labels, lenient parsing, and a MongoDB sort value.
 */
package com.braterio.logfaces.server.core;

public enum Order {
	ASCENDING, DESCENDING, NATURAL;

	public String toDisplay() {
		switch (this) {
		case ASCENDING:
			return "display in ascending order";
		case DESCENDING:
			return "display in descending order";
		case NATURAL:
			return "display in natural order";
		default:
			return "";
		}
	}

	/**
	 * Matches the full display label exactly, e.g. "display in natural order" gives NATURAL;
	 * anything else gives null.
	 */
	public static Order fromString(String label) {
		for (Order p : values()) {
			if (p.toDisplay().equals(label)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * An Order passes through, and a String is upper-cased and matched by name, so "descending"
	 * gives DESCENDING. Null, other types or unknown names fall back to ASCENDING.
	 */
	public static Order toOrder(Object o) {
		if (o instanceof Order) {
			return (Order) o;
		}
		if (o instanceof String) {
			try {
				return Order.valueOf(o.toString().toUpperCase());
			} catch (Exception ex) {
				// silent
			}
		}
		return ASCENDING;
	}

	public boolean isDecsending() {
		return equals(DESCENDING);
	}

	public boolean isNatural() {
		return equals(NATURAL);
	}

	public int toMongo() {
		switch (this) {
		case ASCENDING:
			return 1;
		case DESCENDING:
			return -1;
		default:
			return 0;
		}
	}

}
