/*
 * Two-value sort direction whose display strings also serve as the text that fromString parses
 * back.
 */
package com.braterio.logfaces.client.types;

public enum Order {
	ASCENDING,
	DESCENDING;

	@Override
	public String toString() {
		switch(this) {
		case ASCENDING : return "display in ascending order";
		case DESCENDING : return "display in descending order";
		}
		return "";
	}
	
	/**
	 * Matches the display text exactly, not the constant name; any other input, including null,
	 * returns null.
	 */
	public static Order fromString(String string) {
		for(Order order : values())
			if(order.toString().equals(string))
				return order;
		return null;
	}
	
	public boolean isDecsending() {
		return this.equals(DESCENDING);
	}
}
