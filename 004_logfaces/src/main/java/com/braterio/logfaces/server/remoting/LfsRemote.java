/*
 * Declares the calls a remote client makes against the server. A client first calls connect to get
 * a session id string and passes it to every call that takes a sessionId. Calls without an id
 * report revision, license, timeout and database state. In LfsService, each call that takes an id
 * throws a RemoteException reading "session is unknown" when the id is not in its session map.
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
  
  public long getSessionTimeout();
  
  public boolean isDatabaseEnabled();
  
  public boolean isDatabaseEmbedded();
  
  public long getDatabaseSize();
  
  public String getRevision();
  
  public Map getLicenseInfo();
  
  public String getLicenseString();

  public String connect();
  
  public void disconnect(String sessionId);
  
  public void activatePerspective(String sessionId, String name);
  
  public void deactivatePerspective(String sessionId, String name);
  
  public String[] getListOfPerspectives(String sessionId);
  
  public PerspectiveSettingsVO getPerspectiveSettings(String sessionId, String name);

  public void removePerspective(String sessionId, String name);
  
  public void setupPerspective(String sessionId, String name, PerspectiveSettingsVO perspectiveSettings); 

  public RepositoryEntryVO[] getRuntimeConext(String sessionId);
  
  /**
   * Each query call takes the session id and a perspective name; LfsService checks only that the
   * session exists and passes the remaining arguments on to it unchanged.
   */
  public List queryBegin(String sessionId, String perspective, TreeMap cache, int total, int initialLimit);

  public int queryCount(String sessionId, String perspective);
  
  public List queryFirst(String sessionId, String perspective, int limit);

  public List queryLast(String sessionId, String perspective);
  
  public List queryNext(String sessionId, String perspective);
  
  public List queryPrev(String sessionId, String perspective);
  
  public void queryEnd(String sessionId, String perspective);
  
  /**
   * LfsService hands lastBusID and the perspective name to the session and returns the array it
   * gets back.
   */
  public LoggingEventVO[] pollPerspective(String sessionId, String perspective, long lastBusID);
  
  public void importData(String sessionId, LoggingEventVO[] vos);
  
  public int removeRepositoryEntries(String sessionId, RepositoryEntryVO[] repositoryEntries);
  
}
