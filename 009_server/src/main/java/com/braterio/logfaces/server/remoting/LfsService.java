/*
 * Serves the remote client protocol by keeping one PerspectiveServer per connected client in a map
 * keyed by its instance id. connect creates and registers a PerspectiveServer and hands its id
 * back. Every session-bound method looks that id up through getSession and throws a
 * RemoteException reading "session is unknown" if it is absent; otherwise it delegates to the
 * PerspectiveServer and rewraps any failure as a RemoteException that keeps only the message.
 * isAlive refreshes a session's access time, and checkOrphans shuts down and drops sessions idle
 * longer than the configured timeout. Server-wide queries read ServerConfig, LicenseService,
 * LogDatabase and Revision directly.
 */
package com.braterio.logfaces.server.remoting;

import com.caucho.services.server.GenericService;
import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.LfsServer;
import com.braterio.logfaces.server.PerspectiveServer;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.cursor.LogDatabase;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseService;
import com.braterio.logfaces.server.alerts.RepositoryPerspective;
import com.braterio.logfaces.server.util.Revision;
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

import lombok.SneakyThrows;

/**
 * Remoting service allows clients to connect to the server.
 * All errors are wrapped into RemoteException, which keeps the original exception's message.
 */
public class LfsService extends GenericService implements LfsRemote {
    /**
     * Maps session id to PerspectiveServer. Apart from the assignment in init, every access
     * happens in a method synchronized on this service, and the field is null until init runs.
     */
    private Map sessions;
    /**
     * Set by init so code without a reference to the servlet can reach the running service through
     * getInstance; it is null until then.
     */
    private static LfsService instance;

    /**
     * Must run before any session call because it creates the empty session map; calling it again
     * would replace the map and drop existing sessions without shutting them down.
     */
    public void init(ServletConfig config) {
        sessions = new HashMap();
        instance = this;
    }

    public static LfsService getInstance() {
        return instance;
    }

    /**
     * Counts live sessions, the same figure connect compares against the licensed client limit.
     */
    public synchronized int getClientsCounter() {
        return sessions.size();
    }

    /**
     * Returns null for an unknown or already removed id, which callers turn into "session is
     * unknown". Only this lookup holds the lock; the delegated call on the returned
     * PerspectiveServer runs outside it.
     */
    private synchronized PerspectiveServer getSession(String instanceId) {
        return (PerspectiveServer) sessions.get(instanceId);
    }

    /**
     * With a configured timeout of 60000 ms, a session last touched 70000 ms ago is shut down and
     * removed. One idle exactly 60000 ms stays, because the comparison is strict.
     */
    public synchronized void checkOrphans() {
        Set vanished = new HashSet();
        for(Iterator it = sessions.values().iterator(); it.hasNext();) {
            PerspectiveServer ps = (PerspectiveServer) it.next();
            if(System.currentTimeMillis() - ps.getLastAccessTime() > ServerConfig.getInstance().getSessionTimeout()) {
                ps.shutdown();
                vanished.add(ps);
            }
        }
        // Removal is done in a second pass so the map is not changed while its values view is
        // being iterated, which the HashMap iterator would reject with
        // ConcurrentModificationException. Each entry is removed by its instance id, the key
        // connect stored it under.
        for(Iterator it = vanished.iterator(); it.hasNext();) {
            PerspectiveServer ps = (PerspectiveServer) it.next();
            sessions.remove(ps.getInstanceId());
        }
    }

    @SneakyThrows
    public synchronized String connect() {
        // The checks run in order: engine running, remoting feature licensed, then client
        // capacity. Each rejection throws before any PerspectiveServer is created.
        if(!EngineService.getInstance().isRunning()) {
            throw new RemoteException("logFaces engine is not running.");
        }
        if(!LicenseService.getInstance().hasFeature(Feature.REMOTING)) {
            throw new RemoteException("access is denied");
        }
        int maxClients = LicenseService.getInstance().getMaxClients();
        // With a limit of 5, four open sessions let a fifth connect, while five refuse the next,
        // and a limit of 0 refuses everyone. Holding the lock keeps this check and the put below
        // from interleaving with another connect.
        if(sessions.size() >= maxClients) {
            throw new RemoteException("current license doesn't allow more than "+maxClients+" clients connected at the same time.");
        }
        try {
            // The session is registered before its id is returned, so the client can use the id at
            // once; construction failures surface as a RemoteException carrying only the original
            // message.
            PerspectiveServer ps = new PerspectiveServer();
            sessions.put(ps.getInstanceId(), ps);
            return ps.getInstanceId();
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public synchronized void disconnect(String sessionId) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        // Shutdown comes first, so if it throws, the entry stays in the map.
        ps.shutdown();
        sessions.remove(sessionId);
    }

    /**
     * Stops the whole server, not one session, and returns at once. The session stays registered,
     * and the stop runs about 3000 ms later on a background thread.
     */
    @SneakyThrows
    public void terminate(String sessionId) {
        if(getSession(sessionId) == null) {
            throw new RemoteException("session is unknown");
        }
        // have to fire separate thread to allow original request completed properly.
        new Thread(new Runnable() {
            public void run() {
                try {
                Thread.sleep(3000);
                LfsServer.getInstance().stop();
                }
                // ignoring all possible exceptions... in case thread is interrupted.
                catch(Exception e) {}
            }
        }).start();
    }

    /**
     * With 60000 ms configured, clients get 30000, so calling isAlive at that period refreshes the
     * session twice within each window checkOrphans allows.
     */
    public long getSessionTimeout() {
        return ServerConfig.getInstance().getSessionTimeout()/2;
    }

    /**
     * Keeps a session away from checkOrphans by refreshing the access time that idleness is
     * measured from.
     */
    @SneakyThrows
    public void isAlive(String sessionId) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        ps.touch();
    }

    /**
     * License and server-information calls need no session, so they can be called before connect.
     */
    @SneakyThrows
    public String getLicenseString() {
        try {
            return LicenseService.getInstance().describe();
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public Map getLicenseInfo() {
        try {
            return LicenseService.getInstance().getLicenseProperties();
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    public String getRevision() {
        return Revision.getRevision().toString();
    }

    public boolean isDatabaseEnabled() {
        return LogDatabase.getInstance().isInitialized();
    }

    public boolean isDatabaseEmbedded() {
        return LogDatabase.getInstance().isEmbedded();
    }

    public long getDatabaseSize() {
        return LogDatabase.getInstance().getDatabaseSize();
    }

    public Map getMdcMapping() {
        return ServerConfig.getInstance().getMdcMappings();
    }

    /**
     * The remaining session-bound methods share one pattern: resolve the session, delegate to its
     * PerspectiveServer, and turn any exception into a RemoteException with the same message, so
     * the client sees the text but not the exception type.
     */
    @SneakyThrows
    public void activatePerspective(String sessionId, String name) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            ps.startPerspective(name);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    @SneakyThrows
    public void deactivatePerspective(String sessionId, String name) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            ps.stopPerspective(name);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public String[] getListOfPerspectives(String sessionId) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.getPerspectiveNames();
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public PerspectiveSettingsVO getPerspectiveSettings(String sessionId, String perspectiveName) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.getPerspectiveSettings(perspectiveName);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * The session id only admits the caller; the entries come from the shared
     * RepositoryPerspective, so every session sees the same list.
     */
    @SneakyThrows
    public RepositoryEntryVO[] getRuntimeConext(String sessionId) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return RepositoryPerspective.getInstance().getEntries();
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * since is passed through unchanged, and the session's fetchEvents decides what it is compared
     * with.
     */
    @SneakyThrows
    public LoggingEventVO[] pollPerspective(String sessionId, String name, long since) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.fetchEvents(name, since);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }


    /**
     * Arguments are forwarded positionally to beginQuery: the interface's queryId arrives here as
     * perspectiveName, and its two int arguments arrive as firstLine and selection.
     */
    @SneakyThrows
    public List queryBegin(String sessionId, String perspectiveName, TreeMap selectors, int firstLine, int selection) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.beginQuery(perspectiveName, selectors, firstLine, selection);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public int queryCount(String sessionId, String perspectiveName) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.countQuery(perspectiveName);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public void queryEnd(String sessionId, String perspectiveName) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            ps.endQuery(perspectiveName);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Only queryFirst takes a page size; the next, previous and last calls pass just the query
     * name.
     */
    @SneakyThrows
    public List queryFirst(String sessionId, String perspectiveName, int eventsPerPage) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.firstQueryPage(perspectiveName, eventsPerPage);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public List queryLast(String sessionId, String perspectiveName) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.lastQueryPage(perspectiveName);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public List queryNext(String sessionId, String perspectiveName) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.nextQueryPage(perspectiveName);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public List queryPrev(String sessionId, String perspectiveName) {

        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.previousQueryPage(perspectiveName);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }



    @SneakyThrows
    public void removePerspective(String sessionId, String perspectiveName) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            ps.removePerspective(perspectiveName);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public void setupPerspective(String sessionId, String perspectiveName, PerspectiveSettingsVO perspectiveSettings) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            ps.savePerspective(perspectiveName, perspectiveSettings);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Counter perspectives take a plain settings map rather than a PerspectiveSettingsVO and are
     * saved through saveCounterPerspective.
     */
    @SneakyThrows
    public void setupCounters(String sessionId, String perspectiveName, Map settings) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            ps.saveCounterPerspective(perspectiveName, settings);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public Map pollCounters(String sessionId, String perspectiveName, long since) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.fetchCounters(perspectiveName, since);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public void resetCounters(String sessionId, String perspectiveName) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            ps.resetCounter(perspectiveName);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * numEvents is passed through unchanged to fetchCounterValues.
     */
    @SneakyThrows
    public List getCounterEvents(String sessionId, String perspectiveName, int numEvents) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.fetchCounterValues(perspectiveName, numEvents);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Unlike the other delegating methods, this one holds the service lock for the whole import.
     * Imports therefore run one at a time and block connect, disconnect and checkOrphans while
     * they run.
     */
    @SneakyThrows
    public synchronized void importData(String sessionId, LoggingEventVO[] events) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            ps.importEvents(events);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @SneakyThrows
    public int removeRepositoryEntries(String sessionId, RepositoryEntryVO[] context) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.cleanRepository(context);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Works from a selectors map, not an open query id, so it needs no preceding queryBegin.
     */
    @SneakyThrows
    public String saveQueryToFile(String sessionId, TreeMap selectors, String target) {
        PerspectiveServer ps = getSession(sessionId);
        if(ps == null) {
            throw new RemoteException("session is unknown");
        }
        try {
            return ps.exportQueryToFile(selectors, target);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

}
