/*
 * Declares the remote contract clients use against the server: connect returns a session id that
 * every session-bound call passes back, isAlive keeps that session current, and disconnect or
 * terminate ends it. Server-wide queries about the database, license, revision, session timeout
 * and MDC mapping take no session id. Perspectives, paged queries, polling, import and counter
 * perspectives are addressed by session id plus a perspective or query name.
 */
package com.braterio.logfaces.server.remoting;

import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public interface LfsRemote {    
    
    public void isAlive(String sessionId);
    /**
     * The implementation returns half the configured session timeout, in milliseconds, as the
     * period for calling isAlive.
     */
    public long getSessionTimeout();

    public boolean isDatabaseEnabled();
    public boolean isDatabaseEmbedded();
    public long getDatabaseSize();
    public String getRevision();
    public Map getLicenseInfo();   
    public String getLicenseString();    
    public Map getMdcMapping();    
    
    /**
     * Takes no session id because it creates one; the returned string is the key every
     * session-bound method expects.
     */
    public String connect();
    public void disconnect(String sessionId);    
    public void terminate(String sessionId);
    public void activatePerspective(String sessionId, String name);
    public void deactivatePerspective(String sessionId, String name);
    public String[] getListOfPerspectives(String sessionId);   
    public PerspectiveSettingsVO getPerspectiveSettings(String sessionId, String perspectiveName);
    public void removePerspective(String sessionId, String perspectiveName);
    public void setupPerspective(String sessionId, String perspectiveName, PerspectiveSettingsVO perspectiveSettings);
    
    public RepositoryEntryVO[] getRuntimeConext(String sessionId);
    
    /**
     * The query methods below share one id per query: queryBegin opens it with selectors, the
     * count and page calls read it, and queryEnd closes it.
     */
    public List queryBegin(String sessionId, String queryId, TreeMap selectors, int sortBy, int sortDir);
    public String saveQueryToFile(String sessionId, TreeMap selectors, String target);    
    public int queryCount(String sessionId, String queryId);
    public List queryFirst(String sessionId, String queryId, int pageSize);
    public List queryLast(String sessionId, String queryId);
    public List queryNext(String sessionId, String queryId);
    public List queryPrev(String sessionId, String queryId);    
    public void queryEnd(String sessionId, String queryId);    
    
    public LoggingEventVO[] pollPerspective(String sessionId, String perspectiveName, long since);
    public void importData(String sessionId, LoggingEventVO[] events);
    public int removeRepositoryEntries(String sessionId, RepositoryEntryVO[] context);
    
    // counter perspectives
    public void setupCounters(String sessionId, String perspectiveName, Map counters);
    public Map pollCounters(String sessionId, String perspectiveName, long since);
    public void resetCounters(String sessionId, String perspectiveName);    
    public List getCounterEvents(String sessionId, String counterPerspectiveName, int numEvents);
}
