/*
 * Serves the remote client interface, keeping one session object per client in a map keyed by the
 * id string connect returns. Each call that takes an id looks it up under the service lock, throws
 * "session is unknown" if it is absent, and otherwise delegates to the session. init must run
 * first: it creates the map and publishes the instance getInstance returns. checkOrphans drops
 * sessions that fail an age check against a configured limit.
 */
package com.braterio.logfaces.server.remoting;

import com.caucho.services.server.GenericService;
import com.braterio.logfaces.server.a.e;
import com.braterio.logfaces.server.a_2;
import com.braterio.logfaces.server.c.c;
import com.braterio.logfaces.server.g;
import com.braterio.logfaces.server.l.b;
import com.braterio.logfaces.server.l.i;
import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletConfig;

public class LfsService extends GenericService implements LfsRemote {

  /**
   * Read and changed only inside synchronized methods once init has created it.
   */
  private Map sessions;

  private static LfsService instance;

  public void init(ServletConfig config) {
    sessions = new HashMap();
    instance = this;
  }

  public static LfsService getInstance() {
    return instance;
  }

  public synchronized int getClientsCounter() {
    return sessions.size();
  }
  
  /**
   * Holds the lock only for the lookup; most callers are not synchronized and use the session
   * after the lock is released.
   */
  private synchronized g getSession(String UID) {
    return (g) sessions.get(UID);
  }

  /**
   * A session is dropped when the current time minus its d() exceeds c.d().o(); its b() runs
   * first. Example: with a limit of 60000, a lag of 60001 ms drops it and exactly 60000 keeps it.
   */
  public synchronized void checkOrphans() {
    Set orphanList = new HashSet();
    for (Iterator iterator = sessions.values().iterator(); iterator.hasNext();) {
      g session = (g) iterator.next();
      if (System.currentTimeMillis() - session.d() > c.d().o()) {
        session.b();
        orphanList.add(session);
      }
    }
    // Removal is a second pass because removing from the map while iterating its values view would
    // throw ConcurrentModificationException.
    for (Iterator iterator = orphanList.iterator(); iterator.hasNext();) {
      g orphan = (g) iterator.next();
      sessions.remove(orphan.a());
    }
  }

  /**
   * Three checks run in order: a_2.a().d() must be true, b.a().a(i.REMOTING) must be true, and the
   * session count must be below b.a().g(). Example: with a limit of 5 and five sessions open, a
   * sixth connect gets "access is denied".
   */
  public synchronized String connect() {
    if (!a_2.a().d()) {
      throw sneakyThrow(new RemoteException("LFS engine is not running"));
    }
    if (!b.a().a(i.REMOTING)) {
      throw sneakyThrow(new RemoteException("access is denied"));
    }
    if (sessions.size() >= b.a().g()) {
      throw sneakyThrow(new RemoteException("access is denied"));
    }
    try {
      g session = new g();
      sessions.put(session.a(), session);
      return session.a();  
    } catch (Exception e) {
      throw sneakyThrow(new RemoteException(e.getMessage()));
    }
  }

  /**
   * The session's b() runs before removal, the same order checkOrphans uses; an unknown id throws
   * and leaves the map unchanged.
   */
  public synchronized void disconnect(String sessionUID) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    session.b();
    sessions.remove(sessionUID);
  }

  /**
   * Half of the limit checkOrphans applies; a limit of 60000 gives 30000.
   */
  public long getSessionTimeout() {
    return c.d().o() / 2L;
  }
  
  public void isAlive(String sessionUID) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    session.e();
  }
  
  public String getLicenseString() {
    try {
      return b.a().d();
    } catch (Exception e) {
      throw sneakyThrow(new RemoteException(e.getMessage()));
    }
  }
  
  public Map getLicenseInfo() {
    try {
      return b.a().e();
    } catch (Exception e) {
      throw sneakyThrow(new RemoteException(e.getMessage()));
    }
  }
  
  public String getRevision() {
    return Utils.getRevision();
  }
  
  public boolean isDatabaseEnabled() {
    return e.a().p();
  }
  
  public boolean isDatabaseEmbedded() {
    return e.a().g();
  }
  
  public long getDatabaseSize() {
    return e.a().n();
  }
  
  public void activatePerspective(String sessionUID, String name) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    session.a(name);
  }
  
  public void deactivatePerspective(String sessionUID, String name) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    session.b(name);
  }
  
  public String[] getListOfPerspectives(String sessionUID) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    return session.c();
  }
  
  public PerspectiveSettingsVO getPerspectiveSettings(String sessionUID, String name) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    return session.c(name);
  }
  
  /**
   * The id is only checked for existence; the result comes from
   * com.braterio.logfaces.server.b.e.f().i() and does not depend on the session.
   */
  public RepositoryEntryVO[] getRuntimeConext(String sessionUID) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    return com.braterio.logfaces.server.b.e.f().i();
  }

  public LoggingEventVO[] pollPerspective(String sessionUID, String name, long lastEventID) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    return session.a(name, lastEventID);
  }
  
  /**
   * The interface names these parameters total and initialLimit; both are passed on in the same
   * positions.
   */
  public List queryBegin(String sessionUID, String name, TreeMap cache, int startRow, int totalLimit) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    return session.a(name, cache, startRow, totalLimit);
  }
  
  public int queryCount(String sessionUID, String name) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    return session.e(name);
  }
  
  public void queryEnd(String sessionUID, String name) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    session.i(name);
  }
  
  public List queryFirst(String sessionUID, String name, int limit) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    return session.a(name, limit);
  }
  
  public List queryLast(String sessionUID, String name) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    return session.h(name);
  }
  
  public List queryNext(String sessionUID, String name) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    return session.f(name);
  }

  public List queryPrev(String sessionUID, String name) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    return session.g(name);
  }
  
  public void removePerspective(String sessionUID, String name) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    session.d(name);
  }
  
  public void setupPerspective(String sessionUID, String name, PerspectiveSettingsVO data) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    session.a(name, data);
  }
  
  /**
   * Unlike the other calls that take an id, this one keeps the service lock for the whole import,
   * so connect, disconnect and checkOrphans wait until session.a(vos) returns.
   */
  public synchronized void importData(String sessionUID, LoggingEventVO[] vos) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    session.a(vos);
  }
  
  public int removeRepositoryEntries(String sessionUID, RepositoryEntryVO[] vos) {
    g session = getSession(sessionUID);
    if ( session == null ) {
      throw sneakyThrow(new RemoteException("session is unknown"));
    }
    return session.a(vos);
  }

  // Throws a checked exception through methods that do not declare it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the exception is thrown as is, while T is inferred as an
    // unchecked type at each call site and no throws clause is demanded; the RuntimeException
    // return type lets callers write throw sneakyThrow(...) so the compiler sees the branch end.
    throw (T) thrown;
  }

}
