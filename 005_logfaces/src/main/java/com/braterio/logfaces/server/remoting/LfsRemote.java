/*
 * Declares the remote operations a client can call on the server: session handling, server and
 * license facts, perspective control and polling, stored-event queries, counters, data import and
 * workspace transfer. Each method declares RemoteException, as java.rmi remote calls require.
 * connect and login each return a String, and most other operations take a sessionId string as
 * their first argument.
 */
package com.braterio.logfaces.server.remoting;

import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;
import com.braterio.logfaces.server.vo.StatVO;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface LfsRemote {

	public void isAlive(String sessionId) throws RemoteException;

	public long getSessionTimeout() throws RemoteException;

	public boolean isDatabaseEnabled() throws RemoteException;

	public boolean isDatabaseEmbedded() throws RemoteException;

	public boolean isApiEnabled() throws RemoteException;

	public long getDatabaseSize() throws RemoteException;

	public String getRevision() throws RemoteException;

	public Map<String, String> getLicenseInfo() throws RemoteException;

	public String getLicenseString() throws RemoteException;

	public Map<Integer, String> getMdcMapping() throws RemoteException;

	public Map<Integer, String> getCustomLevels() throws RemoteException;

	/**
	 * The two session-opening calls: connect takes no credentials, while login takes an API key
	 * and a role name as plain strings.
	 */
	public String connect() throws RemoteException;

	public String login(String apiKey, String role) throws RemoteException;

	public void disconnect(String sessionId) throws RemoteException;

	public void terminate() throws RemoteException;

	public void activatePerspective(String sessionId, String perspectiveName) throws RemoteException;

	public void deactivatePerspective(String sessionId, String perspectiveName) throws RemoteException;

	public List<String> getListOfPerspectives(String sessionId) throws RemoteException;

	public void removePerspective(String sessionId, String perspectiveName) throws RemoteException;

	public List<RepositoryEntryVO> getRepositoryData(String sessionId) throws RemoteException;

	public int removeRepositoryData(String sessionId, List<RepositoryEntryVO> entries) throws RemoteException;

	public List<StatVO> queryDistribution(String sessionId, Map<String, Object> sourceName) throws RemoteException;

	/**
	 * queryBegin is the only query call that takes query parameters, an offset and a sequence;
	 * queryCount, queryFirst, queryLast, queryNext, queryPrev and queryEnd refer to a query only
	 * by the sessionId and queryName pair.
	 */
	List<LoggingEventVO> queryBegin(String sessionId, String queryName, Map<String, Object> queryParams, int offset, int sequence) throws RemoteException;

	String saveQueryToFile(String sessionId, Map<String, Object> queryParams, String fileName) throws RemoteException;

	int queryCount(String sessionId, String queryName) throws RemoteException;

	List<LoggingEventVO> queryFirst(String sessionId, String queryName, int limit) throws RemoteException;

	List<LoggingEventVO> queryLast(String sessionId, String queryName) throws RemoteException;

	List<LoggingEventVO> queryNext(String sessionId, String queryName) throws RemoteException;

	List<LoggingEventVO> queryPrev(String sessionId, String queryName) throws RemoteException;

	void queryEnd(String sessionId, String queryName) throws RemoteException;

	/**
	 * pollPerspective and pollCounters take a bare long timeout, and the interface itself fixes no
	 * unit for it.
	 */
	List<LoggingEventVO> pollPerspective(String sessionId, String name, long timeout) throws RemoteException;

	void importData(String sessionId, List<LoggingEventVO> data) throws RemoteException;

	CriteriaFilter getCriteria(String sessionId, String perspectiveName) throws RemoteException;

	void setupPerspective(String sessionId, String name, CriteriaFilter criteria) throws RemoteException;

	/**
	 * Counters are keyed by integers: setupCounters maps each Integer to a CriteriaFilter,
	 * pollCounters returns an Integer-to-Integer map, and getCounterEvents selects one counter by
	 * an int counterId.
	 */
	void setupCounters(String sessionId, String name, Map<Integer, CriteriaFilter> criteriaMap) throws RemoteException;

	Map<Integer, Integer> pollCounters(String sessionId, String name, long timeout) throws RemoteException;

	void resetCounters(String sessionId, String name) throws RemoteException;

	List<LoggingEventVO> getCounterEvents(String sessionId, String name, int counterId) throws RemoteException;

	List<String> listWorkspaces(String sessionId) throws RemoteException;

	/**
	 * uploadWorkspace is the only call that takes an InputStream, while downloadWorkspace returns
	 * a String rather than a stream.
	 */
	void uploadWorkspace(String sessionId, String location, boolean all, InputStream data) throws RemoteException;

	String downloadWorkspace(String sessionId, String location) throws RemoteException;
}
