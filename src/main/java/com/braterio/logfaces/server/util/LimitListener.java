package com.braterio.logfaces.server.util;

/**
 * 
 * Limit listener
 * 
 */
public interface LimitListener {
	
	/**
	 * Called with the new limit value
	 * @param newLimit
	 */
	public void onLimit(int newLimit);

}
