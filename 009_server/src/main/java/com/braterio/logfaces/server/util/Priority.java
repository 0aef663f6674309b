/*
 * Maps mail priority names to the digit strings 1 (highest) to 5 (lowest).
 */
package com.braterio.logfaces.server.util;

public enum Priority {
		
	HIGHEST("1"),
	HIGH("2"),
	NORMAL("3"),
	LOW("4"),
	LOWEST("5");
	
	private final String value;

	private Priority(String priority) {
		this.value = priority;
	}
	
	public String getValue() {
		return value;
	}
	
	public static Priority fromName(String name) {
		if("highest".equals(name)) return HIGHEST; 
		else if("high".equals(name)) return HIGH; 
		else if("normal".equals(name)) return NORMAL; 
		else if("low".equals(name)) return LOW; 
		else if("lowest".equals(name)) return LOWEST;
		// Matching is case-sensitive; null, "High" or any other unknown name gives NORMAL.
		return NORMAL;
	}
}
