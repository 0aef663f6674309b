package com.braterio.logfaces.server.remoting;

import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remote server API. Most calls take the caller's sessionId first. Collections and maps are raw
 * types, so the implementations define their element and key types.
 */
public interface LfsRemote 
{
	//****************** server *******************
	
	void isAlive(String sessionId);	
	long getSessionTimeout();
	boolean isDatabaseEnabled();
	String getDatabaseDialect();
	boolean isApiEnabled();
	long getDatabaseSize();
	String getRevision();
	Map getLicenseInfo();
	String getLicenseString();
	Map getMdcMapping();
	Map getCustomLevels();
	
	//****************** pairing *******************
	
	String connect();	
	String login(String name, String pass);	
	String pair(String key);
	Set getPairs();	
	void uploadConfiguration(boolean update, InputStream zip);
	void disconnect(String sessionId);	
	void terminate();
	
	//****************** perspectives *******************
	
	void activatePerspective(String sessionId, String filterName);
	void deactivatePerspective(String sessionId, String filterName);	
	List getListOfPerspectives(String sessionId);
	void removePerspective(String sessionId, String filterName);
	List getRepositoryData(String key);
	InputStream getRepositoryStream(String key);
	List getRepositoryHosts(String key);
	int removeRepositoryData(String key, List hosts, boolean clearCache);
	
	//********************** searching *************************
	
	List queryDistribution(String sessionId, Map params);
	/**
	 * Starts a paged search under queryId. callBatchSize and returnBatchSize are separate sizes.
	 * The calls below take a string id alongside the session.
	 */
	List queryBegin(String sessionId, String queryId, Map params, int callBatchSize, int returnBatchSize);
	InputStream queryTurbo(String sessionId, String queryId, Map params);
	InputStream saveQueryToFile(String sessionId, Map params, String fmt);
	int queryCount(String sessionId, String strId);
	Object queryOne(String sessionId, Object index, String strId);
	List queryFirst(String sessionId, String strId, int size);
	List queryLast(String sessionId, String strId);
	List queryNext(String sessionId, String strId);
	List queryPrev(String sessionId, String strId);
	void queryEnd(String sessionId, String strId);
	
	//********************** polling *************************
	
	List pollPerspective(String sessionId, String filterName, long timestamp);
	void importData(String sessionId, List chunks);
	void setupPerspective(String sessionId, String filterName, CriteriaFilter filter);
	void setupCounters(String sessionId, String filterName, Map counterConfigs);
	Map pollCounters(String sessionId, String filterName, long timestamp);
	void resetCounters(String sessionId, String filterName);
	List getCounterEvents(String sessionId, String filterName, int batchSize);
	
	//********************** workspaces *************************
	
	List listWorkspaces(String sessionId);
	void uploadWorkspace(String sessionId, String wsName, boolean doOverwrite, InputStream wsContent);
	InputStream downloadWorkspace(String sessionId, String wsName);
	
	//********************** patterns *************************
	
	InputStream getPatternLibrary(String sessionId);
	void savePatternLibrary(String sessionId, InputStream plContent);
	Map getParsers(String sessionId);
	
	//********************** plugins *************************
	
	List listPlugins(String sessionId);
	InputStream downloadPlugins(String sessionId, List plugins);
	
	//********************** alerts *************************
	
	List listAlerts(String sessionId, long from, long to);
	void ackAlerts(String sessionId, List alerts);
	
	//********************** pins *************************
	
	List listPins(String sessionId);
	void addPin(String sessionId, String key, String title);
	void removePin(String sessionId, String key);
	
	//********************** AI prompting *************************
	
	List listAiPrompts(String sessionId);
	String getAiContent(String sessionId, String key, List events);
	String makeAiContent(String sessionId, String promptName, String prompt);
}
