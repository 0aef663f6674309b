package com.braterio.logfaces.api;

import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.util.Map;

import org.apache.log4j.Level;

/**
 * Receives log events from server as well as creates filters,
 * connects or disconnects from the server
 */
public interface LogFacesView {

	/**
	 * starts the perspective notifier
	 * 
	 * @throws LogFacesException thrown when the remote call failed
	 */
	void activate() throws LogFacesException;

	/**
	 * stops the perspective notifies removes it from the remote container
	 */
	void deactivate();

	/**
	 * adds listener that receives notifications about events matching criteria filter
	 * 
	 * @param listener perspective listener instance
	 */
	void addListener(LogFacesViewListener listener);

	/**
	 * removes given listener
	 * 
	 * @param listener perspective listener instance
	 */
	void removeListener(LogFacesViewListener listener);

	/**
	 * Sets custom criteria filter
	 * 
	 * @param criteria filter
	 */
	void setCriteriaFilter(CriteriaFilter criteria);

	/**
	 * Gets the default, or user-modified filter
	 * 
	 * @return filter object
	 */
	CriteriaFilter getCriteriaFilter();

	/**
	 * Levels that are NOT muted
	 * 
	 * @param level level
	 */
	void include(Level level) throws LogFacesException;

	/**
	 * Levels that are muted
	 * 
	 * @param level level
	 */
	void exclude(Level level) throws LogFacesException;

	/**
	 * Add include rule for events matching given application
	 * 
	 * @param level level
	 * @param applicationName application
	 */
	void include(Level level, String applicationName) throws LogFacesException;

	/**
	 * Add exclude rule for events matching given application
	 * 
	 * @param level level
	 * @param applicationName application
	 */
	void exclude(Level level, String applicationName) throws LogFacesException;

	/**
	 * Add include rule for events matching applicatin and logger name
	 * 
	 * @param level level
	 * @param applicationName application
	 * @param loggerName logger name
	 */
	void include(Level level, String applicationName, String loggerName)
			throws LogFacesException;

	/**
	 * Add exclude rule for events matching application and logger name
	 * 
	 * @param level level
	 * @param applicationName application
	 * @param loggerName logger name or the beginning of package name
	 */
	void exclude(Level level, String applicationName, String loggerName)
			throws LogFacesException;

	/**
	 * restricts all includedLevels/excludedLevels rules to a threshold. For example, when a
	 * perspective is created and includedLevels contains 'myApplication' at DEBUG and INFO levels
	 * then considering that the levels are ordered, invoking this method will create include level
	 * in the range of 'myApplication|DEBUG/+' hierarchy
	 */
	void useLevelsAsThreshold(boolean asThresholds) throws LogFacesException;

	/**
	 * Add include rule for each of the given hosts, matching the message using a regular
	 * expression and the presence of thrown data
	 * 
	 * @param level level
	 * @param applicationName application
	 * @param loggerName logger name
	 * @param hosts comma separated host names
	 * @param messageRegex regular expression the message should match
	 * @param onlyThrown whether matching events should have thrown data
	 */
	void include(Level level, String applicationName, String loggerName,
			String hosts, String messageRegex, boolean onlyThrown)
			throws LogFacesException;

	/**
	 * Add include rule for each of the given hosts. Application, logger and host names are
	 * matched using contains operator.
	 * 
	 * @param level level
	 * @param applicationName application
	 * @param loggerName logger name
	 * @param hosts comma separated host names
	 */
	void include(Level level, String applicationName, String loggerName,
			String hosts) throws LogFacesException;

	/**
	 * Resets the active perspective to its default state
	 */
	void resetFilters() throws LogFacesException;

	/**
	 * Sets MDC property. Matching is defaulted to 'contains' operator. More includes/excludeds can
	 * be added afterwards
	 * 
	 * @param name
	 * @param value
	 * @throws LogFacesException
	 */
	void setMDC(String name, String value) throws LogFacesException;

	/**
	 * Adds properties to the view
	 * 
	 * @param view MDC property map where name is a valid property name and value corresponds to
	 *        MDC part that should match each particular property (operator: contains)
	 * @param asSingleRule whether the properties should matching should happen in OR or AND
	 */
	void setMDC(Map<String, String> view, boolean asSingleRule)
			throws LogFacesException;
}
