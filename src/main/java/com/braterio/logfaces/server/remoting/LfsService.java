package com.braterio.logfaces.server.remoting;

import com.caucho.services.server.GenericService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.ClientSession;
import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.PinStore;
import com.braterio.logfaces.server.WorkspaceStore;
import com.braterio.logfaces.server.ai.AiSummarizer;
import com.braterio.logfaces.server.access.AccessControl;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.access.AccessGroups;
import com.braterio.logfaces.server.access.AnonymousAccess;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.ConfigWatcher;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.Receiver;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.database.Database;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.ingest2.ReceiverHub;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.pivot.PluginInstance;
import com.braterio.logfaces.server.pivot.PluginManager;
import com.braterio.logfaces.server.trigger.AlertManager;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.PatternLibrary;
import com.braterio.logfaces.server.util.Revision;

import jakarta.servlet.ServletConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.security.core.Authentication;

/**
 * gateway implementation to accept remote calls by clients and dispatch them to corresponding sessions.
 * clients are identified by unique generated session ids (sid) associated with {@link ClientSession},
 * each ClientSession instance represents unique authenticated client with access
 * rights and collection of chart perspectives.
 */
public class LfsService extends GenericService implements LfsRemote {

    Logger log = LogManager.getLogger(getClass());

    private Map sessions; // session_id - ClientSession

    private ConfigManager configurator = ConfigManager.getInstance();
    private EngineManager engine = EngineManager.getInstance();

    private static LfsService instance;


    public void init(ServletConfig config) {

        sessions = new HashMap();
        instance = this;

        log.info("ready to handle remote calls");;
    }


    public void destroy() {

        removeAllSessions();
        instance = null;

        log.info("service is down");
    }


    public static LfsService getInstance() {

        return instance;
    }


    /**
     * removes all client sessions.
     */
    public synchronized void removeAllSessions() {

        sessions.clear();
    }


    /**
     * is called by all methods requiring client session before perform any operations
     * throws exception if the server is not licensed or the engine is not running.
     */
    @SneakyThrows
    private void isEngineRunning() {

        if (!engine.isLicensed())
            throw new RemoteException("This instance of logFaces server requires " +
                    "valid license. If you have the license, please install it through " +
                    "server administration. Otherwise contact us for obtaining valid license.");

        if (!engine.isRunning())
            throw new RemoteException("logFaces engine is not running.");
    }


    /**
     * validate given session and return its associated session
     *
     * @param key session id given to client
     * @return ClientSession
     */
    @SneakyThrows
    private synchronized ClientSession getSession(String key) {

        isEngineRunning();

        ClientSession user = (ClientSession) sessions.get(key);
        if (user == null)
            throw new RemoteException("access is denied, no session");

        return user;
    }


    /**
     * receive uploading configuration archive, store it in a file
     * and then activate it (if specified).
     *
     * @param activate - if true, the stored archive is processed by the engine.
     */
    @SneakyThrows
    public void uploadConfiguration(boolean activate, InputStream is) {

        File temp;
        try {
            log.info("deploying configuration archive");
            temp = EnvironmentPaths.createTempFile();
            try (FileOutputStream out = new FileOutputStream(temp)) {
                IOUtils.copy(is, out);
            }
        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
        if (activate)
            try {
                engine.processFileAsync(temp);
            } catch (Exception ex) {
                throw new RemoteException(ex.getMessage());
            }
    }


    /**
     * resets user role for all connected clients.
     */
    public synchronized void applyAuthorization() {

        Collection clients = sessions.values();
        for (Iterator i = clients.iterator(); i.hasNext(); ) {
            ClientSession client = (ClientSession) i.next();
            Authentication authentication = client.getRole().getAuthentication();
            AccessFilter filter = AccessControl.getInstance().getFilter(authentication);
            client.setRole(filter);
        }
    }


    /**
     * @return total number of active clients.
     */
    public synchronized int getClientsCounter() {

        return sessions.size();
    }


    /**
     * traversing through client sessions and destroy orphans
     */
    public synchronized void checkOrphans() {

        Set cleanList = new HashSet();
        Collection clients = sessions.values();
        for (Iterator i = clients.iterator(); i.hasNext(); ) {
            ClientSession entry = (ClientSession) i.next();

            if (System.currentTimeMillis() - entry.getLastAccess() > configurator.getSessionTimeout()) {
                entry.close();
                cleanList.add(entry);
            }
        }
        // remove orphans
        for (Iterator i = cleanList.iterator(); i.hasNext(); ) {
            ClientSession entry = (ClientSession) i.next();
            sessions.remove(entry.getSessionId());
            log.info(String.format("%s removed, total: %d", entry, sessions.size()));
        }
    }


    public synchronized Collection getPairedPerspectives() {

        Collection pairs = new ArrayList();
        Collection clients = sessions.values();
        for (Iterator i = clients.iterator(); i.hasNext(); ) {
            ClientSession user = (ClientSession) i.next();
            pairs.addAll(user.getChartPerspectives());
        }

        return pairs;
    }


    // LfsRemote interface

    /**
     * initiate session for this client
     *
     * @return sid
     */
    @SneakyThrows
    public synchronized String connect() {

        isEngineRunning();

        if (!LicenseManager.getInstance().supportsFeature(Feature.REMOTING)) {
            log.warn("attempt to connect while remoting feature is disabled");
            throw new RemoteException("access is denied, remoting feature is disabled");
        }

        int maxClients = LicenseManager.getInstance().getMaxClients();
        if (sessions.size() >= maxClients) {
            log.warn("attempt to connect too many clients");
            throw new RemoteException("current license doesn't allow more than " +
                    maxClients + " clients connected at the same time.");
        }

        if (configurator.getAuthentication().isEnabled()) {
            return null;
        }

        AccessFilter access = new AnonymousAccess();
        ClientSession session = new ClientSession(access);
        sessions.put(session.getSessionId(), session);
        log.info(String.format("%s created, total: %d", session, sessions.size()));

        return session.getSessionId();
    }


    /**
     * initiate session for this client with login name/password that will determine user's access rights.
     *
     * @return sid
     */
    public synchronized String login(String username, String password) {

        isEngineRunning();

        try {
            AccessGroups groups = AccessGroups.getInstance();
            AccessFilter access = groups.authenticate(username, password);
            ClientSession session = new ClientSession(access);
            sessions.put(session.getSessionId(), session);
            log.info(String.format("%s created, total: %d", session, sessions.size()));
            return session.getSessionId();
        } catch (Exception ex) {

            log.warn("unsuccessfull login attempt for user: " + username);
            return null;
        }
    }


    /**
     * called when client exits application and disconnects itself from service.
     *
     * @param sid session id.
     */
    public synchronized void disconnect(String sid) {

        ClientSession session = getSession(sid);
        session.close();
        sessions.remove(sid);
        log.info(String.format("%s removed, total: %d", session, sessions.size()));
    }


    /**
     * pair session given by specified token
     *
     * @param token session id to pair
     * @return new generated session id for pair requester
     */
    @SneakyThrows
    public synchronized String pair(String token) {

        isEngineRunning();

        if (!LicenseManager.getInstance().supportsFeature(Feature.PAIRING)) {
            log.warn("attempt to connect while pairing feature is disabled");
            throw new RemoteException("access is denied, pairing feature is disabled");
        }

        int maxClients = LicenseManager.getInstance().getMaxClients();
        if (sessions.size() >= maxClients) {
            log.warn("attempt to connect too many clients");
            throw new RemoteException("current license doesn't allow more than " +
                    maxClients + " clients connected at the same time.");
        }

        AccessFilter access;
        access = new AnonymousAccess();

        ClientSession session = new ClientSession(access);
        session.setToken(token);
        sessions.put(session.getSessionId(), session);
        log.info(String.format("%s created pair from [%s], total sessions: %d",
                session, token, sessions.size()));
        return session.getSessionId();
    }


    @SneakyThrows
    public synchronized Set getPairs() {

        if (!LicenseManager.getInstance().supportsFeature(Feature.PAIRING)) {
            log.warn("attempt to use disabled feature: pairing");
            throw new RemoteException("access is denied, pairing feature is disabled");
        }

        Set pairs = new HashSet();
        Collection clients = sessions.values();
        for (Iterator i = clients.iterator(); i.hasNext(); ) {
            ClientSession user = (ClientSession) i.next();
            String token = user.getToken();
            if (token != null)
                pairs.add(token);
        }

        return pairs;
    }


    public void terminate(String sid) {

        // refused, as every session call is, without a valid session
        getSession(sid);
        new Thread(new ShutdownTask(this)).start();
    }


    /**
     * @return half of the configured session timeout.
     */
    public long getSessionTimeout() {

        return configurator.getSessionTimeout() / 2;
    }


    public void isAlive(String sid) {

        getSession(sid).touch();
    }


    @SneakyThrows
    public String getLicenseString() {

        isEngineRunning();

        try {
            return LicenseManager.getInstance().getLicenseInfo();
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("Unable to obtain license content or license is invalid");
        }
    }


    @SneakyThrows
    public Map getLicenseInfo() {

        isEngineRunning();

        try {
            return LicenseManager.getInstance().getLicenseAttributes();
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("Unable to obtain license info or license is invalid");
        }
    }


    public String getRevision() {

        isEngineRunning();

        return Revision.getRevision().toString();
    }


    public boolean isDatabaseEnabled() {

        isEngineRunning();

        if (ConfigManager.getInstance().getStorageType().isInternal())
            return false;

        return DatabaseManager.getInstance().isDatabaseEnabled();
    }


    public String getDatabaseDialect() {

		isEngineRunning();
		
		return DatabaseManager.getInstance().getDatabase().getDialect().name();
	}

	/**
	 * retrieves database size (total table rows).
	 * 
	 * when the dialect doesn't support it and counting isn't forced by configuration, -1 is returned.
	 *
	 * @return database size.
	 */
	@SneakyThrows
	public long getDatabaseSize() {

		isEngineRunning();

		try {
			Database database = DatabaseManager.getInstance().getDatabase();
			long size;
			if (database.getDialect().hasNativeCount() || configurator.isDbCount())
				size = database.countDocuments(true);
			else
				size = -1;
			return size;
		} catch (Exception ex) {
			log.warn(ex.getMessage(), ex);
			throw new RemoteException("getDatabaseSize failed: " + ex.getMessage());
		}
	}


    public Map getMdcMapping() {

        return MdcMapping.getMappings();
    }


    /**
     * activate a chart perspective for receiving events in pull mode
     *
     * @param sid  session id.
     * @param name - chart perspective's name.
     */
    @SneakyThrows
    public void activatePerspective(String sid, String name) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            session.activatePerspective2(name);
        } catch (Exception ex) {
            throw new RemoteException("activatePerspective failed: " + ex.getMessage());
        }
    }


    /**
     * stop pulling events from this perspective
     *
     * @param sid  session id.
     * @param name - chart perspective's name.
     */
    @SneakyThrows
    public void deactivatePerspective(String sid, String name) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            session.deactivatePerspective2(name);
        } catch (Exception ex) {
            throw new RemoteException("deactivatePerspective failed: " + ex.getMessage());
        }
    }


    /**
     * obtain a list of all perspectives
     *
     * @param sid session id.
     */
    @SneakyThrows
    public List getListOfPerspectives(String sid) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.listPerspectives();
        } catch (Exception ex) {
            throw new RemoteException("getListOfPerspectives failed: " + ex.getMessage());
        }
    }


    /**
     * create a real time list of repository data
     *
     * @param sid session id.
     * @return list of repository data
     */
    @SneakyThrows
    public List getRepositoryData(String sid) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.getRepositoryData();
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("getRepositoryData failed: " + ex.getMessage());
        }
    }


    /**
     * creates a real time repository stream with data.
     *
     * @param sid session id.
     * @return input stream of repository data
     */
    @SneakyThrows
    public InputStream getRepositoryStream(String sid) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.getRepositoryStream();
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("getRepositoryData failed: " + ex.getMessage());
        }
    }


    /**
     * obtain the hosts of the repository.
     *
     * @param sid session id.
     * @return list of repository hosts
     */
    @SneakyThrows
    public List getRepositoryHosts(String sid) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.getRepositoryHosts();
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("getRepositoryHosts failed: " + ex.getMessage());
        }
    }


    /**
     * poll enlisted perspective for any changes made since last refresh time.
     *
     * @param sid     session id.
     * @param name    chart perspective name.
     * @param refresh last update time.
     * @return list of events since refresh time.
     */
    @SneakyThrows
    public List pollPerspective(String sid, String name, long refresh) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.fetchEvents(name, refresh);
        } catch (Exception ex) {
            throw new RemoteException("pollPerspective failed: " + ex.getMessage());
        }
    }


    /**
     * perform distribution query
     *
     * @param sid    session id.
     * @param params map of parameters including group field and search criteria.
     */
    @SneakyThrows
    public List queryDistribution(String sid, Map params) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.queryDistribution(params);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("queryDistribution failed: " + ex.getMessage());
        }
    }

    /**
     * open streaming query object
     *
     * @param sid    session id.
     * @param filter criteria to filter query with.
     * @return events from start_index to end_index.
     */
    @SneakyThrows
    public List queryBegin(String sid, String filter, Map params, int start_index, int end_index) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.beginQuery(filter, params, start_index, end_index);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("queryBegin failed: " + ex.getMessage());
        }
    }


    /**
     * query events in one stream
     *
     * @param sid    session id.
     * @param filter criteria
     * @return input stream of query results.
     */
    @SneakyThrows
    public InputStream queryTurbo(String sid, String filter, Map params) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.queryStream(filter, params);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("queryTurbo failed: " + ex.getMessage());
        }
    }


    /**
     * retrieve event that matches criteria
     *
     * @param sid  session id.
     * @param key  id of the event
     * @param name chart perspective name
     * @return matching event
     */
    @SneakyThrows
    public Object queryOne(String sid, Object key, String name) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.queryOne(key, name);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("queryOne failed: " + ex.getMessage());
        }
    }

    /**
     * count events that match the query
     *
     * @param sid    session id.
     * @param filter criteria.
     * @return query size
     */
    @SneakyThrows
    public int queryCount(String sid, String filter) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.queryCount2(filter);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("queryCount failed: " + ex.getMessage());
        }
    }


    /**
     * end query actions, release resources
     *
     * @param sid  session id.
     * @param name query name.
     */
    @SneakyThrows
    public void queryEnd(String sid, String name) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            session.endQuery(name);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("queryEnd failed: " + ex.getMessage());
        }
    }

    /**
     * retrieve the first n events that matches criteria
     *
     * @param sid    session id.
     * @param filter criteria
     * @param n      number of events
     * @return collection
     */
    @SneakyThrows
    public List queryFirst(String sid, String filter, int n) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.queryFirst(filter, n);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("queryFirst failed: " + ex.getMessage());
        }
    }


    /**
     * retrieve the last events that match criteria
     *
     * @param sid    session id.
     * @param filter criteria
     * @return collection
     */
    @SneakyThrows
    public List queryLast(String sid, String filter) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.queryLast(filter);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("queryLast failed: " + ex.getMessage());
        }
    }


    /**
     * retrieve next event that matches criteria
     *
     * @param sid    session id.
     * @param filter criteria
     * @return collection
     */
    @SneakyThrows
    public List queryNext(String sid, String filter) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.queryNext(filter);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("queryNext failed: " + ex.getMessage());
        }
    }


    /**
     * retrieve previous event that matches criteria
     *
     * @param sid    session id.
     * @param filter criteria
     * @return collection
     */
    @SneakyThrows
    public List queryPrev(String sid, String filter) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.queryPrev(filter);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("queryPrev failed: " + ex.getMessage());
        }
    }

    /**
     * removes this perspective
     *
     * @param sid    session id.
     * @param name   chart perspective name.
     */
    @SneakyThrows
    public void removePerspective(String sid, String name) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            session.removePerspective2(name);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("removePerspective failed: " + ex.getMessage());
        }
    }


    /**
     * changes criteria for this perspective
     *
     * @param sid    session id.
     * @param name   chart perspective name.
     * @param filter criteria object.
     */
    @SneakyThrows
    public void setupPerspective(String sid, String name, CriteriaFilter filter) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            session.setupPerspective2(name, filter);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("setupPerspective failed: " + ex.getMessage());
        }
    }


    /**
     * defines various counters to count
     *
     * @param sid      session id.
     * @param name     perspective name to store counters results under
     * @param counters map, name - definition (query)
     */
    @SneakyThrows
    public void setupCounters(String sid, String name, Map counters) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            session.setupCounter2(name, counters);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("setupCounters failed: " + ex.getMessage());
        }
    }


    /**
     * obtain the counts since given refresh time stamp
     *
     * @param sid     session id.
     * @param name    perspective name
     * @param refresh timestamp
     * @return map - name, current count.
     */
    @SneakyThrows
    public Map pollCounters(String sid, String name, long refresh) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.fetchCounters(name, refresh);
        } catch (Exception ex) {
            log.warn(ex.getMessage() + " - " + name);
            throw new RemoteException("pollCounters failed: " + ex.getMessage());
        }
    }


    /**
     * reset all specified counters for given perspective
     *
     * @param sid  session id.
     * @param name perspective name
     */
    @SneakyThrows
    public void resetCounters(String sid, String name) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            session.resetCounters2(name);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("resetCounters failed: " + ex.getMessage());
        }
    }


    /**
     * obtain the events of a counting block of this counter
     *
     * @param sid   session id.
     * @param name  perspective name
     * @param block index
     */
    @SneakyThrows
    public List getCounterEvents(String sid, String name, int block) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);
        try {
            return session.getCounterEvents2(name, block);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("getCounterEvents failed: " + ex.getMessage());
        }
    }


    /**
     * import events sent by client
     *
     * @param sid     session id.
     * @param entries events to import.
     */
    @SneakyThrows
    public synchronized void importData(String sid, List entries) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);

        log.info(String.format("%s - importing %d events", sid, entries.size()));

        try {
            session.importData(entries);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("importData failed: " + ex.getMessage());
        }
    }


    /**
     * remove given repository entries.
     *
     * @param sid   session id.
     * @param data  repository entries.
     * @param purge true to also remove their data.
     */
    @SneakyThrows
    public int removeRepositoryData(String sid, List data, boolean purge) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        log.info(String.format("%s - removing %d repository entries %s",
                sid, data.size(), (purge ? "and data" : "")));

        ClientSession session = getSession(sid);
        try {
            return session.removeRepositoryEntries2(data, purge);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("removeRepositoryData failed: " + ex.getMessage());
        }
    }


    /**
     * get connected client to stream its query data into file
     *
     * @param sid         session id.
     * @param params      query parameters
     * @param defaultName file name
     * @return input stream of the file
     */
    @SneakyThrows
    public InputStream saveQueryToFile(String sid, Map params, String defaultName) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        ClientSession session = getSession(sid);

        log.info(String.format("%s - saving query to file", sid));
        try {
            return session.saveQueryToFile(params, defaultName);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            throw new RemoteException("saveQueryToFile failed: " + ex.getMessage());
        }
    }


    public boolean isApiEnabled() {

        return LicenseManager.getInstance().supportsFeature(Feature.APIUSER);
    }


    public Map getCustomLevels() {

        Map map = Maps.newHashMap();
        for (LfsLevel each : (List<LfsLevel>) LfsLevel.getCustomLevels())
            map.put(each.intLevel(), each.name());

        return map;
    }


    public List listWorkspaces(String sid) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        getSession(sid);

        List names = WorkspaceStore.getInstance().listWorkspaces();

        log.info(String.format("%s - listing shared workspaces: %s", sid, names));
        return names;
    }


    @SneakyThrows
    public void uploadWorkspace(String sid, String name, boolean overwrite, InputStream is) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        getSession(sid);

        try {

            WorkspaceStore.getInstance().saveWorkspace(name, is, overwrite);
            log.info(String.format("%s - saved workspace: %s", sid, name));
        } catch (Exception ex) {

            log.error(ex.getMessage(), ex);
            throw new RemoteException("uploadWorkspace failed: " + ex.getMessage());
        }
    }


    @SneakyThrows
    public InputStream downloadWorkspace(String sid, String name) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        getSession(sid);

        try {
            log.info(String.format("%s - downloading workspace '%s'", sid, name));
            return WorkspaceStore.getInstance().openWorkspace(name);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new RemoteException("downloadWorkspace failed: " + ex.getMessage());
        }
    }


    @SneakyThrows
    public InputStream getPatternLibrary(String sid) {

        try {

            return new FileInputStream(EnvironmentPaths.getPatternsFile());
        } catch (FileNotFoundException ex) {
            throw new RemoteException(ex.getMessage());
        }
    }


    @SneakyThrows
    public void savePatternLibrary(String sid, InputStream is) {

        ThreadContext.put("sid", (sid != null ? sid : "?"));

        getSession(sid);

        log.info(String.format("%s - saving pattern library", sid));
        try {

            ConfigWatcher.getInstance().addIgnoredFile("patterns.properties");

            FileUtils.copyInputStreamToFile(is, new File(EnvironmentPaths.getPatternsFile()));
            PatternLibrary.getInstance().reload();

            EventBus.getInstance().post(LfsEventType.PATTERNS_CHANGE);
        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }


    public Map getParsers(String sid) {

        Map group = Maps.newTreeMap();
        List receivers = ReceiverHub.getInstance().getReceivers();

        for (Iterator iterator = receivers.iterator(); iterator.hasNext(); ) {
            Receiver each = (Receiver) iterator.next();
            if (!each.isEnabled())
                continue;

            XmlProperties config = each.getConfig();
            Map item = Maps.newHashMap();
            item.put("pattern", config.getString("pattern"));
            item.put("xpattern", config.getString("xpattern"));
            item.put("dtf", config.getString("dtf"));
            group.put(config.getString("description"), item);
        }

        return group;
    }


    @SneakyThrows
    public InputStream downloadPlugins(String sid, List plugins) {

        try {

            log.info(String.format("%s - downloading plugins", sid));

            File zip = PluginManager.getInstance().exportPlugins(plugins);

            return zip != null ? new FileInputStream(zip) : null;

        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }


    @SneakyThrows
    public List listPlugins(String sid) {

        try {

            log.info(String.format("%s - listing plugins", sid));

            List names = Lists.newArrayList();
            List plugins = PluginManager.getInstance().getPlugins();
            for (Iterator iterator = plugins.iterator(); iterator.hasNext(); ) {
                PluginInstance plugin = (PluginInstance) iterator.next();
                names.add(plugin.getName());
            }

            return names;
        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }


    public List listAlerts(String sid, long from, long till) {

        ClientSession session = getSession(sid);

        return session.listAlerts(from, till);
    }


    public void ackAlerts(String sid, List keys) {

        getSession(sid);

        log.info("{} - ack alerts {}", sid, keys);

        AlertManager.getInstance().ackAlerts(keys);
    }


    @SneakyThrows
    public List listPins(String sid) {

        getSession(sid);

        log.info("{} - list pins", sid);

        try {
            return PinStore.getInstance().listPins();
        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }


    public void addPin(String sid, String key, String message) {

        ClientSession session = getSession(sid);

        session.addPin(key, message);
    }


    public void removePin(String sid, String key) {

        ClientSession session = getSession(sid);

        session.removePin(key);
    }


    /**
     * obtains list of predefined ai prompts
     */
    public List listAiPrompts(String sid) {

        getSession(sid);

        log.info("{} - list ai prompts", sid);

        return AiSummarizer.getInstance().getPromptNames(false);
    }


    @SneakyThrows
    public String getAiContent(String sid, String key, List events) {

        getSession(sid);

        log.info("{} - get ai content for prompt '{}' and log events", sid, key);

        try {
            return AiSummarizer.getInstance().summarizeEvents(key, events, true);
        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }


    @SneakyThrows
    public String makeAiContent(String sid, String key, String param) {

        getSession(sid);

        log.info("{} - make ai content for prompt '{}' and payload", sid, key);

        try {
            return AiSummarizer.getInstance().summarize(key, param);
        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }
}
