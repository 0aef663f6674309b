package com.braterio.logfaces.client.jobs;

/**
 * A listener to rapid queries fetch start.
 * 
 */
public interface FetchStartListener
{
	/* called when data started arriving from server */
	public void fetchStarted();	
}
