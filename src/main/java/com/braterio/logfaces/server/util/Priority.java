/*
 * Five priority levels, each tied to a one-digit code string, from "1" for HIGHEST to "5" for
 * LOWEST.
 */
package com.braterio.logfaces.server.util;

public enum Priority {
    HIGHEST("1"), HIGH("2"), NORMAL("3"), LOW("4"), LOWEST("5");
    
    private final String code;
    
    Priority(String code) {
        this.code = code;
    }
    
    public String getCode() {
        return code;
    }
    
    /**
     * Matches lower-case names exactly; anything else, including "HIGH" or null, falls back to
     * NORMAL.
     */
    public static Priority fromName(String name) {
        if ("highest".equals(name)) return HIGHEST;
        if ("high".equals(name)) return HIGH;
        if ("normal".equals(name)) return NORMAL;
        if ("low".equals(name)) return LOW;
        if ("lowest".equals(name)) return LOWEST;
        
        return NORMAL;
    }
}
