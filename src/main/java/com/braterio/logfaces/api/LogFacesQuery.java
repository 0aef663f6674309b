package com.braterio.logfaces.api;

import com.braterio.logfaces.server.core.Order;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Allows to query log events and save them to a file
 */
public interface LogFacesQuery {

	/**
	 * Clears the criteria for the query
	 */
	void reset();

	/**
	 * Saves query results to a file
	 * 
	 * @param fileName target file
	 * @param template output template
	 * @throws LogFacesException
	 */
	void saveToFile(final String fileName, final String template) throws LogFacesException;

	/**
	 * @return matching events
	 */
	List<LoggingEvent> getResults() throws LogFacesException;
	
	/**
	 * Delivers the results to the given listener
	 * 
	 * @param queryListener
	 * @throws LogFacesException
	 */
	void getResultsAsync(final LogFacesQueryListener queryListener) throws LogFacesException;

	/**
	 * Set query criteria
	 * 
	 * @param criteria Criteria filtering
	 */
	void setCriteria(CriteriaFilter criteria);
	
	/**
	 * The two flags are independent. This interface sets no rule for combining them.
	 */
	void setStreaming(boolean startWithHistory, boolean startContinuously);
	
	/**
	 * Event level. Level is matched using >= operator only.
	 * 
	 * @param level event level
	 */
	void setLevel(final int level); 

	/**
	 * Define applications of interest
	 * 
	 * @param applications Event applications as seen from NDC
	 */
	void setApplications(final String[] applications);

	/**
	 * Reduce search space by specifying loggers of interest. Logger name is matched using contains
	 * operator. So message loggers is matched also
	 * 
	 * @param loggers Event loggers
	 */
	void setLoggers(final String[] loggers);
	
	/**
	 * Reduce search space by specifying loggers of interest. Logger name is matched using regex
	 * 
	 * @param loggersRegex regular expression
	 */
	void setMatchLoggers(final String loggersRegex);
	
	/**
	 * Restrict search space to events generated on a particular host(s)
	 * 
	 * @param hosts Host names
	 */
	void setHosts(final String[] hosts);
	
	/**
	 * Match events having thrown data
	 * 
	 * @param onlyThrown true for those events that have throwableInformation, false otherwise
	 */
	void setOnlyThrown(boolean onlyThrown);
	
	/**
	 * Match message (in format seen on a visual layouts) using regular expression rules
	 * 
	 * @param regex
	 */
	void setMessageMatcher(String regex);
	
	/**
	 * Query events falling within the period [now - timeRange, now]
	 * 
	 * @param timeRange milliseconds
	 */
	void setTimeRange(long timeRange, long now);
	
	/**
	 * Query events within predefined time range
	 * 
	 * @param range time range
	 */
	void setTimeRange(TimeRange range);

	/**
	 * Specifies maximum result size
	 * 
	 * @param maxSize maximum result size
	 */
	void setMaxSize(int maxSize);

	/**
	 * Set page size
	 * 
	 * @param pageSize
	 */
	void setPageSize(int pageSize);

	/**
	 * Set order for the result set
	 * 
	 * @param descending whether order should be descending or ascending
	 */
	void setDescendingOrder(boolean descending);
	
	/**
	 * Another way to set ordering besides setDescendingOrder. The interface does not say which one
	 * wins if both are called.
	 */
	void setOrder(Order order);
}
