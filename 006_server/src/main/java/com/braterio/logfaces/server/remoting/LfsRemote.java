/*
 * Declares the operations a client can invoke on the server: liveness and configuration getters,
 * three calls (connect, login, pair) that each return a String, perspective and counter
 * management, repository and event queries, event import, and workspace and pattern-library
 * transfer. Every method declares RemoteException, so any call can fail in transport and callers
 * must handle it. Apart from the configuration getters, those three String-returning calls,
 * getPairs and terminate, each method takes a String p as its first argument. Bulk content such as
 * repository streams, query exports, workspaces and the pattern library travels as an InputStream
 * rather than as a list.
 */
package com.braterio.logfaces.server.remoting;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;
import com.braterio.logfaces.server.vo.StatVO;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface LfsRemote {

	/**
	 * Returns nothing, so a call can report trouble only by throwing RemoteException.
	 */
	void isAlive(String p) throws RemoteException;

	long getSessionTimeout() throws RemoteException;

	boolean isDatabaseEnabled() throws RemoteException;

	String getDatabaseDialect() throws RemoteException;

	boolean isApiEnabled() throws RemoteException;

	long getDatabaseSize() throws RemoteException;

	String getRevision() throws RemoteException;

	Map<String, String> getLicenseInfo() throws RemoteException;

	String getLicenseString() throws RemoteException;

	Map<Integer, String> getMdcMapping() throws RemoteException;

	Map<Integer, String> getCustomLevels() throws RemoteException;

	String connect() throws RemoteException;

	String login(String user, String password) throws RemoteException;

	String pair(String pairCode) throws RemoteException;

	Set<String> getPairs() throws RemoteException;

	void disconnect(String p) throws RemoteException;

	void terminate() throws RemoteException;

	void activatePerspective(String p, String pspName) throws RemoteException;

	void deactivatePerspective(String p, String pspName)
			throws RemoteException;

	List<String> getListOfPerspectives(String p) throws RemoteException;

	void removePerspective(String p, String pspName) throws RemoteException;

	List<RepositoryEntryVO> getRepositoryData(String p) throws RemoteException;

	InputStream getRepositoryStream(String p) throws RemoteException;

	int removeRepositoryData(String p, List<RepositoryEntryVO> entries, boolean flag)
			throws RemoteException;

	List<StatVO> queryDistribution(String p, Map<String, Object> search)
			throws RemoteException;

	/**
	 * Takes the search map plus an offset and a step, while queryCount, queryOne, queryFirst,
	 * queryLast, queryNext, queryPrev and queryEnd take p and the String query but no search map.
	 */
	List<LogEvent> queryBegin(String p, String query,
			Map<String, Object> search, int offset, int step)
			throws RemoteException;

	InputStream queryTurbo(String p, String query, Map<String, Object> search)
			throws RemoteException;

	InputStream saveQueryToFile(String p, Map<String, Object> search,
			String fileName) throws RemoteException;

	int queryCount(String p, String query) throws RemoteException;

	Object queryOne(String p, Object key, String query) throws RemoteException;

	List<LogEvent> queryFirst(String p, String query, int count)
			throws RemoteException;

	List<LogEvent> queryLast(String p, String query) throws RemoteException;

	List<LogEvent> queryNext(String p, String query) throws RemoteException;

	List<LogEvent> queryPrev(String p, String query) throws RemoteException;

	void queryEnd(String p, String query) throws RemoteException;

	List<LogEvent> pollPerspective(String p, String pspName, long timeStamp)
			throws RemoteException;

	void importData(String p, List<LogEvent> events) throws RemoteException;

	void setupPerspective(String p, String name, CriteriaFilter filter)
			throws RemoteException;

	/**
	 * Counter filters are keyed by Integer here; pollCounters returns its results keyed by
	 * Integer, and getCounterEvents selects by an int index.
	 */
	void setupCounters(String p, String nm, Map<Integer, CriteriaFilter> ll)
			throws RemoteException;

	Map<Integer, Integer> pollCounters(String p, String name, long stamp)
			throws RemoteException;

	void resetCounters(String p, String pspName) throws RemoteException;

	List<LogEvent> getCounterEvents(String p, String pspName, int idx)
			throws RemoteException;

	List<String> listWorkspaces(String p) throws RemoteException;

	/**
	 * The workspace content arrives as an InputStream named zip, with isPrivate passed alongside
	 * the name.
	 */
	void uploadWorkspace(String p, String name, boolean isPrivate,
			InputStream zip) throws RemoteException;

	InputStream downloadWorkspace(String p, String name)
			throws RemoteException;

	InputStream getPatternLibrary(String p) throws RemoteException;

	void savePatternLibrary(String p, InputStream stream)
			throws RemoteException;

}
