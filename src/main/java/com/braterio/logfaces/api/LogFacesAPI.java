package com.braterio.logfaces.api;

import com.braterio.logfaces.api.impl.SharedConnection;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;

/**
 * Main entry point to LogFaces Server
 */
public class LogFacesAPI {

	/**
	 * open remote connection, or return the already open one
	 * 
	 * @param hostName LogFaces Server host
	 * @param port LogFaces Server port
	 * @param forceHttps whether https protocol should be used
	 * @return LogFacesConnection object
	 * @throws LogFacesException if the connection failed
	 */
	public synchronized static LogFacesConnection openConnection(final String hostName,
			final int port, final boolean forceHttps) throws LogFacesException {
		// Only one connection exists per JVM. While it is open, every overload returns it as is
		// and ignores the host, port, protocol and credentials passed in.
		if (sharedConnection != null)
			return sharedConnection;
		// Connect through a local first, so that if openConnection throws, sharedConnection stays
		// null and the next call tries again.
		SharedConnection temp = new SharedConnection();
		temp.openConnection(hostName, port, forceHttps);
		sharedConnection = temp;
		return sharedConnection;
	}

	/**
	 * open remote connection, or return the already open one
	 * 
	 * @param hostName LogFaces Server host
	 * @param port LogFaces Server port
	 * @return LogFacesConnection object
	 * @throws LogFacesException if the connection failed
	 */
	public synchronized static LogFacesConnection openConnection(final String hostName,
			final int port) throws LogFacesException {
		// Same single-connection rule as above; this overload always connects without forced
		// https.
		if (sharedConnection != null)
			return sharedConnection;
		SharedConnection temp = new SharedConnection();
		temp.openConnection(hostName, port, false);
		sharedConnection = temp;
		return sharedConnection;
	}

	/**
	 * open remote connection, or return the already open one
	 * 
	 * @param hostName LogFaces Server host
	 * @param port LogFaces Server port
	 * @param forceHttps whether https protocol should be used
	 * @param userName user name
	 * @param password user password
	 * @return LogFacesConnection object
	 * @throws LogFacesException if the connection failed
	 */
	public synchronized static LogFacesConnection openConnection(final String hostName,
			final int port, boolean forceHttps, final String userName, final String password)
			throws LogFacesException {
		if (sharedConnection != null)
			return sharedConnection;
		SharedConnection temp = new SharedConnection();
		temp.openConnection(hostName, port, forceHttps, userName, password);
		sharedConnection = temp;
		return sharedConnection;
	}

	/**
	 * open remote connection, or return the already open one
	 * 
	 * @param hostName LogFaces Server host
	 * @param port LogFaces Server port
	 * @param userName user name
	 * @param password user password
	 * @return LogFacesConnection object
	 * @throws LogFacesException if the connection failed
	 */
	public synchronized static LogFacesConnection openConnection(final String hostName,
			final int port, String userName, String password) throws LogFacesException {
		if (sharedConnection != null)
			return sharedConnection;
		SharedConnection temp = new SharedConnection();
		temp.openConnection(hostName, port, false, userName, password);
		sharedConnection = temp;
		return sharedConnection;
	}

	/**
	 * open remote connection, or return the already open one
	 * 
	 * @param hostName LogFaces Server host
	 * @param port LogFaces Server port
	 * @param forceHttps whether https protocol should be used
	 * @param listener connection listener
	 * @return LogFacesConnection object
	 * @throws LogFacesException if the connection failed
	 */
	public synchronized static LogFacesConnection openConnection(final String hostName,
			final int port, final boolean forceHttps, LogFacesConnectionListener listener)
			throws LogFacesException {
		// The listener is registered only when this call creates the connection. If one is already
		// open, the listener is not added, so call addListener on the returned connection.
		if (sharedConnection != null)
			return sharedConnection;
		SharedConnection temp = new SharedConnection();
		temp.openConnection(hostName, port, forceHttps);
		sharedConnection = temp;
		sharedConnection.addListener(listener);
		return sharedConnection;
	}

	/**
	 * open remote connection, or return the already open one
	 * 
	 * @param hostName LogFaces Server host
	 * @param port LogFaces Server port
	 * @param forceHttps whether https protocol should be used
	 * @param userName user name
	 * @param password user password
	 * @param listener connection listener
	 * @return LogFacesConnection object
	 * @throws LogFacesException if the connection failed
	 */
	public synchronized static LogFacesConnection openConnection(final String hostName,
			final int port, boolean forceHttps, final String userName, final String password,
			LogFacesConnectionListener listener) throws LogFacesException {
		if (sharedConnection != null)
			return sharedConnection;
		SharedConnection temp = new SharedConnection();
		temp.openConnection(hostName, port, forceHttps, userName, password);
		sharedConnection = temp;
		sharedConnection.addListener(listener);
		return sharedConnection;
	}

	/**
	 * open remote connection, or return the already open one
	 * 
	 * @param hostName LogFaces Server host
	 * @param port LogFaces Server port
	 * @param userName user name
	 * @param password user password
	 * @param listener connection listener
	 * @return LogFacesConnection object
	 * @throws LogFacesException if the connection failed
	 */
	public synchronized static LogFacesConnection openConnection(final String hostName,
			final int port, String userName, String password,
			LogFacesConnectionListener listener) throws LogFacesException {
		if (sharedConnection != null)
			return sharedConnection;
		SharedConnection temp = new SharedConnection();
		temp.openConnection(hostName, port, false, userName, password);
		sharedConnection = temp;
		sharedConnection.addListener(listener);
		return sharedConnection;
	}

	/**
	 * close remote connection
	 */
	public synchronized static void closeConnection() {
		// Does nothing when no connection is open. Afterwards the next openConnection builds a new
		// connection.
		if (sharedConnection != null) {
			sharedConnection.closeConnection();
			sharedConnection = null;
		}
	}

	/**
	 * get the currently active connection
	 * 
	 * @return connection instance
	 */
	public synchronized static LogFacesConnection getConnection() {
		// Returns null before the first successful openConnection and after closeConnection.
		return sharedConnection;
	}

	/**
	 * @return empty criteria
	 */
	public static CriteriaFilter makeCriteria() {
		// Each call returns a new, independent criteria that is not tied to any connection.
		return new JexlCriteria();
	}

	/**
	 * Read and written only inside the synchronized static methods, which all lock the class.
	 */
	private static SharedConnection sharedConnection;
}
