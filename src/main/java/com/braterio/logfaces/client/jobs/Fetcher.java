package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.data.LogDataModel;

import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Interface to all kinds of events fetcher.
 * 
 */
public interface Fetcher extends IRunnableWithProgress	
{
	/**
	 * @return name of this query
	 */
	public String getName();
	
	/**
	 * Returns container with query results.  
	 */
	public LogDataModel getResults();
	
	/**
	 * Returns most recent error.
	 */
	public Throwable getError();
	
	/**
	 * @return the query
	 */
	public QueryVO getQuery();
	
	/**
	 * Sets the query that should be used to perform search.
	 * 
	 * @param qVO the query to search with
	 */
	public void setQuery(QueryVO qVO);
	
	/**
	 * @return elapsed query time
	 */
	public long getQueryTime();
	
	/**
	 * Disposes current fetcher container and prepares it for 
	 * another pass. 
	 */
	public void dispose();
}
