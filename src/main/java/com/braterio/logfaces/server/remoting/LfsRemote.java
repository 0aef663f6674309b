/*
 * Declares every call a client can make to the server, grouped by area: server facts, session
 * setup, perspectives, repository, searching, polling, workspaces, patterns, plugins, alerts, pins
 * and AI prompting. Bulk content travels as InputStream in both directions, as with configuration
 * zips, workspaces, pattern libraries, plugins and query results.
 */
package com.braterio.logfaces.server.remoting;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.vo.AlertVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;
import com.braterio.logfaces.server.vo.StatVO;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remote server API. Most calls take the caller's sessionId first. Every call declares
 * RemoteException, so a failure on the server reaches the caller as a checked exception.
 */
public interface LfsRemote 
{
	//****************** server *******************
	
	void isAlive(String sessionId) throws RemoteException;	
	/**
	 * Takes no sessionId, like every getter from here to getCustomLevels.
	 */
	long getSessionTimeout() throws RemoteException;
	boolean isDatabaseEnabled() throws RemoteException;
	String getDatabaseDialect() throws RemoteException;
	boolean isApiEnabled() throws RemoteException;
	long getDatabaseSize() throws RemoteException;
	String getRevision() throws RemoteException;
	/**
	 * Raw Map, so callers cast its keys and values.
	 */
	Map getLicenseInfo() throws RemoteException;
	String getLicenseString() throws RemoteException;
	Map<Integer, String> getMdcMapping() throws RemoteException;
	Map<Integer, String> getCustomLevels() throws RemoteException;
	
	//****************** pairing *******************
	
	String connect() throws RemoteException;	
	String login(String name, String pass) throws RemoteException;	
	String pair(String key) throws RemoteException;
	Set<String> getPairs() throws RemoteException;	
	/**
	 * Takes no sessionId; the boolean and the zip stream are its only inputs.
	 */
	void uploadConfiguration(boolean update, InputStream zip) throws RemoteException;
	void disconnect(String sessionId) throws RemoteException;	
	void terminate(String sessionId) throws RemoteException;
	
	//****************** perspectives *******************
	
	void activatePerspective(String sessionId, String filterName) throws RemoteException;
	void deactivatePerspective(String sessionId, String filterName) throws RemoteException;	
	List<String> getListOfPerspectives(String sessionId) throws RemoteException;
	void removePerspective(String sessionId, String filterName) throws RemoteException;
	/**
	 * The repository calls take a String key instead of a sessionId.
	 */
	List<RepositoryEntryVO> getRepositoryData(String key) throws RemoteException;
	InputStream getRepositoryStream(String key) throws RemoteException;
	List<String> getRepositoryHosts(String key) throws RemoteException;
	/**
	 * Returns an int and takes a list of RepositoryEntryVO and a clearCache flag.
	 */
	int removeRepositoryData(String key, List<RepositoryEntryVO> hosts, boolean clearCache) throws RemoteException;
	
	//********************** searching *************************
	
	List<StatVO> queryDistribution(String sessionId, Map<String, Object> params) throws RemoteException;
	/**
	 * Starts a paged search under queryId. callBatchSize and returnBatchSize are separate sizes.
	 * The calls below take a string id alongside the session.
	 */
	List<LogEvent> queryBegin(String sessionId, String queryId, Map<String, Object> params, int callBatchSize, int returnBatchSize) throws RemoteException;
	/**
	 * Returns a stream, where queryBegin returns a list.
	 */
	InputStream queryTurbo(String sessionId, String queryId, Map<String, Object> params) throws RemoteException;
	/**
	 * Takes no query id, only params and fmt.
	 */
	InputStream saveQueryToFile(String sessionId, Map<String, Object> params, String fmt) throws RemoteException;
	int queryCount(String sessionId, String strId) throws RemoteException;
	/**
	 * Takes an Object index and returns Object, so the caller casts the result; it is the only
	 * query call whose string id is not second.
	 */
	Object queryOne(String sessionId, Object index, String strId) throws RemoteException;
	/**
	 * The only paging call that takes a size.
	 */
	List<LogEvent> queryFirst(String sessionId, String strId, int size) throws RemoteException;
	List<LogEvent> queryLast(String sessionId, String strId) throws RemoteException;
	List<LogEvent> queryNext(String sessionId, String strId) throws RemoteException;
	List<LogEvent> queryPrev(String sessionId, String strId) throws RemoteException;
	void queryEnd(String sessionId, String strId) throws RemoteException;
	
	//********************** polling *************************
	
	List<LogEvent> pollPerspective(String sessionId, String filterName, long timestamp) throws RemoteException;
	void importData(String sessionId, List<LogEvent> chunks) throws RemoteException;
	/**
	 * Takes a CriteriaFilter object, not a filter name alone.
	 */
	void setupPerspective(String sessionId, String filterName, CriteriaFilter filter) throws RemoteException;
	void setupCounters(String sessionId, String filterName, Map<Integer, CriteriaFilter> counterConfigs) throws RemoteException;
	/**
	 * Returns an Integer-keyed map, the same key type that setupCounters takes for its configs.
	 */
	Map<Integer, Integer> pollCounters(String sessionId, String filterName, long timestamp) throws RemoteException;
	void resetCounters(String sessionId, String filterName) throws RemoteException;
	List<LogEvent> getCounterEvents(String sessionId, String filterName, int batchSize) throws RemoteException;
	
	//********************** workspaces *************************
	
	List<String> listWorkspaces(String sessionId) throws RemoteException;
	/**
	 * doOverwrite is passed alongside the content stream.
	 */
	void uploadWorkspace(String sessionId, String wsName, boolean doOverwrite, InputStream wsContent) throws RemoteException;
	InputStream downloadWorkspace(String sessionId, String wsName) throws RemoteException;
	
	//********************** patterns *************************
	
	InputStream getPatternLibrary(String sessionId) throws RemoteException;
	void savePatternLibrary(String sessionId, InputStream plContent) throws RemoteException;
	/**
	 * Unlike the others, declares no RemoteException and returns a nested String map.
	 */
	Map<String, Map<String, String>> getParsers(String sessionId);
	
	//********************** plugins *************************
	
	List<String> listPlugins(String sessionId) throws RemoteException;
	/**
	 * Takes names like those listPlugins returns and answers with one stream.
	 */
	InputStream downloadPlugins(String sessionId, List<String> plugins) throws RemoteException;
	
	//********************** alerts *************************
	
	List<AlertVO> listAlerts(String sessionId, long from, long to) throws RemoteException;
	/**
	 * Alerts are acknowledged by Long values, while listAlerts returns AlertVO objects.
	 */
	void ackAlerts(String sessionId, List<Long> alerts) throws RemoteException;
	
	//********************** pins *************************
	
	List<String> listPins(String sessionId) throws RemoteException;
	/**
	 * removePin takes only the key, without the title.
	 */
	void addPin(String sessionId, String key, String title) throws RemoteException;
	void removePin(String sessionId, String key) throws RemoteException;
	
	//********************** AI prompting *************************
	
	List<String> listAiPrompts(String sessionId) throws RemoteException;
	/**
	 * The only AI call that takes a list of events.
	 */
	String getAiContent(String sessionId, String key, List<LogEvent> events) throws RemoteException;
	String makeAiContent(String sessionId, String promptName, String prompt) throws RemoteException;
}
