/*
 * Declares the calls a remote client makes on the log server: server-wide getters, connection and
 * session handling, perspectives, repository entries, queries, live counters, workspaces and the
 * pattern library. The server-wide getters take no session id. Neither do the calls from connect
 * to uploadConfiguration, nor terminate. Every other method takes a String session id as its first
 * argument. Bulk content such as configuration, workspaces, the pattern library, repository data
 * and some query results moves as an InputStream rather than as a list. Events cross as LogEvent,
 * filters as CriteriaFilter and repository items as RepositoryEntryVO.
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

public interface LfsRemote
{
    public void isAlive(String sessionId)  throws RemoteException;
    public long getSessionTimeout()  throws RemoteException;
    public boolean isDatabaseEnabled()  throws RemoteException;
    public String getDatabaseDialect()  throws RemoteException;
    public boolean isApiEnabled()  throws RemoteException;
    public long getDatabaseSize()  throws RemoteException;
    public String getRevision()  throws RemoteException;
    public Map<String, String> getLicenseInfo()  throws RemoteException;
    public String getLicenseString()  throws RemoteException;
    public Map<Integer, String> getMdcMapping()  throws RemoteException;
    public Map<Integer, String> getCustomLevels()  throws RemoteException;
    
    public String connect() throws RemoteException;
    public String login (String username, String password) throws RemoteException;
    public String pair(String code)  throws RemoteException;
    public Set<String> getPairs()  throws RemoteException;
    /**
     * Takes no session id; the configuration arrives as a stream together with a merge flag, and
     * nothing is returned to the caller.
     */
    public void uploadConfiguration(boolean merge, InputStream data)  throws RemoteException;
    public void disconnect(String sessionId)  throws RemoteException;
    public void terminate()  throws RemoteException;
    /**
     * Perspectives are addressed by a String name within a session; activate, deactivate, remove
     * and the later poll, setup and counter calls all take that name.
     */
    public void activatePerspective(String sessionId, String name)  throws RemoteException;
    public void deactivatePerspective(String sessionId, String name)  throws RemoteException;
    public List<String> getListOfPerspectives(String sessionId)  throws RemoteException;
    public void removePerspective(String sessionId, String perspective)  throws RemoteException;

    public List<RepositoryEntryVO> getRepositoryData(String sessionId)  throws RemoteException;
    public InputStream getRepositoryStream(String sessionId)  throws RemoteException;
    /**
     * Takes the entries to remove as RepositoryEntryVO values, which compare by domain, logger and
     * case-insensitive host, and reports an int.
     */
    public int removeRepositoryData(String sessionId, List<RepositoryEntryVO> data, boolean both)  throws RemoteException;
    
    public List<StatVO> queryDistribution(String sessionId, Map<String, Object> parameters)  throws RemoteException;
    /**
     * Takes a start offset and a count for the returned list; queryTurbo and saveQueryToFile take
     * the same kind of parameter map but return a stream instead of a list, and only
     * saveQueryToFile names an output format.
     */
    public List<LogEvent> queryBegin(String sessionId, String scriptId, Map<String, Object> parameters, int start, int count)  throws RemoteException;
    public InputStream queryTurbo(String sessionId, String scriptId, Map<String, Object> parameters)  throws RemoteException;
    public InputStream saveQueryToFile(String sessionId, Map<String, Object> parameters, String format) throws RemoteException;
    
    /**
     * From here to queryEnd, every call except queryOne names its query by a String queryId next
     * to the session id.
     */
    public int queryCount(String sessionId, String queryId)  throws RemoteException;
    public Object queryOne(String sessionId, Object value, String script)  throws RemoteException;
    public List<LogEvent> queryFirst(String sessionId, String queryId, int count)  throws RemoteException;
    public List<LogEvent> queryLast(String sessionId, String queryId)  throws RemoteException;
    public List<LogEvent> queryNext(String sessionId, String queryId)  throws RemoteException;
    public List<LogEvent> queryPrev(String sessionId, String queryId)  throws RemoteException;
    public void queryEnd(String sessionId, String queryId)  throws RemoteException;

    /**
     * Returns events as a List of LogEvent, the same type importData accepts.
     */
    public List<LogEvent> pollPerspective(String sessionId, String perspective, long last) throws RemoteException;
    public void importData(String sessionId, List<LogEvent> data) throws RemoteException;
    public void setupPerspective(String sessionId, String perspective, CriteriaFilter filter) throws RemoteException;
    
    /**
     * Counter filters are keyed by Integer; the keys of that map share their type with the keys
     * pollCounters returns and with the index getCounterEvents takes.
     */
    public void setupCounters(String sessionId, String perspective, Map<Integer, CriteriaFilter> filters) throws RemoteException;
    public Map<Integer, Integer> pollCounters(String sessionId, String perspective, long timeout) throws RemoteException;
    public void resetCounters(String sessionId, String perspective) throws RemoteException;
    public List<LogEvent> getCounterEvents(String sessionId, String perspective, int index) throws RemoteException;

    /**
     * Workspaces are addressed by name; uploadWorkspace carries an override flag and the content
     * as a stream, and downloadWorkspace returns it as a stream.
     */
    public List<String> listWorkspaces(String sessionId) throws RemoteException;
    public void uploadWorkspace(String sessionId, String name, boolean override, InputStream data)  throws RemoteException;
    public InputStream downloadWorkspace(String sessionId, String name)  throws RemoteException;
    
    /**
     * The pattern library travels whole as a stream in both directions, unlike getParsers, which
     * returns nested String maps.
     */
    public InputStream getPatternLibrary(String sessionId) throws RemoteException;
    public void savePatternLibrary(String sessionId, InputStream data) throws RemoteException;
    public Map<String, Map<String, String>> getParsers(String sessionId);    
}
