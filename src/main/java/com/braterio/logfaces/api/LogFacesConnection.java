package com.braterio.logfaces.api;

import com.braterio.logfaces.server.remoting.LfsRemote;

/**
 * Remote connection to LogFaces Server
 */
public interface LogFacesConnection {

	/**
	 * add listener for connection events
	 * 
	 * @param listener connection listener
	 */
	public void addListener(LogFacesConnectionListener listener);

	/**
	 * remove listener
	 * 
	 * @param listener listener to remove
	 */
	public void removeListener(LogFacesConnectionListener listener);

	/**
	 * create view that allows to view remote log events
	 * 
	 * @param viewName view name
	 * @return LogFacesView object
	 */
	public LogFacesView createView(final String viewName);

	/**
	 * create view of the given class
	 * 
	 * @param viewName view name
	 * @param className view class
	 * @return LogFacesView object
	 */
	public LogFacesView createView(final String viewName, Class<?> className)
			throws LogFacesException;
	
	/**
	 * create view using custom view listener
	 * 
	 * @param viewName view name
	 * @param viewListener custom view listener
	 * @return LogFacesView object
	 */
	public LogFacesView createView(final String viewName, final LogFacesViewListener viewListener);

	/**
	 * get a reference to previously created view
	 * 
	 * @param viewName view name
	 * @return LogFacesView object or null if view was not found
	 */
	public LogFacesView getView(final String viewName);

	/**
	 * create query that allows to query remote log files
	 * 
	 * @param queryName query name
	 * @return LogFacesQuery object
	 */
	public LogFacesQuery createQuery(final String queryName);

	/**
	 * get a reference to previously created query
	 * 
	 * @param queryName query name
	 * @return LogFacesQuery object or null if query was not found
	 */
	public LogFacesQuery getQuery(final String queryName);

	/**
	 * get reconnection rate
	 * 
	 * @return reconnection rate in millis
	 */
	public long getReconnectionRate();

	/**
	 * set reconnection rate
	 * 
	 * @param reconnectRate reconnection rate in millis
	 */
	public void setReconnectionRate(final long reconnectRate);

	/**
	 * get session timeout setup on the server side
	 * 
	 * @return session timeout millis
	 */
	public long getSessionTimeout();

	/**
	 * get session id for this peer
	 * 
	 * @return session id
	 */
	public String getSid();

	/**
	 * get open connection
	 * 
	 * @return connection object
	 */
	public LfsRemote getConnection();

	/**
	 * get connection url
	 * 
	 * @return connection url
	 */
	public String getConnectionUrl();
}
