/*
 * Keeps a single client session to a log server, either an embedded in-process session or a remote
 * Hessian proxy built from the current workspace's connection URL, and tells the rest of the
 * client about connection changes through event-bus posts. After connect, a watchdog thread checks
 * the session every few seconds, polls alerts, and rebuilds the proxy when the connection has been
 * set to null. The connection, session id, login flag and alert list are shared between UI callers
 * and the watchdog and are guarded by this object's monitor. Preferences for the read timeout and
 * for showing alerts are applied as they change.
 */
package com.braterio.logfaces.client.net;

import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.HessianServiceException;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.LoginHandler;
import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.embedded.LfsEmbeddedSession;
import com.braterio.logfaces.client.jobs.FetchAiJob;
import com.braterio.logfaces.client.jobs.FetchRepoJob;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.client.utils.Compatibility;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.LfsEventBus;
import com.braterio.logfaces.server.vo.AlertVO;

import java.io.File;
import java.net.SocketException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class LfsConnector implements IEclipsePreferences.IPreferenceChangeListener {

    /**
     * Shared by every instance; the class is used as a lazily created singleton through
     * getInstance.
     */
    private static Logger log = LogManager.getLogger(LfsConnector.class);
    private static LfsConnector instance;

    private HessianProxyFactory factory;

    /**
     * Session id returned by the server's connect or login; null means no session, either because
     * login is still needed or because the connection was dropped or is embedded.
     */
    private String sid;
    private LfsRemote connection;
    private Watchdog watchdog;
    /**
     * Set when the server answered connect without a session id, which stops the watchdog from
     * reconnecting until login succeeds.
     */
    private boolean loginRequired;

    /**
     * Last alert list received from the server, minus pins; it is replaced on each poll that
     * reports a change and cleared on terminate or when alerts are turned off.
     */
    private List<AlertVO> alerts = Lists.newArrayList();
    /**
     * Timestamp sent to listAlerts as the lower bound of the next poll; zero means no poll has
     * completed since the last terminate.
     */
    private long lastAlertTime;

    static {
        // point to our known keystore
        String storepath = String.format("%s%scacerts", Platform.getConfigurationLocation().getURL().getPath(),
                File.separator);

        // The system truststore is pointed at the cacerts file in the Eclipse configuration
        // directory only when that file exists, so the static initializer must run before any
        // HTTPS proxy is used.
        if (new File(storepath).isFile()) {
            System.setProperty("javax.net.ssl.trustStore", storepath);
        }

        // reject certificates that do not match the host
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return false;
            }
        });
    }

    /**
     * Private so that getInstance is the only way in; the preference and event-bus registrations
     * therefore happen once. The read timeout preference is in seconds, so 60 becomes 60000 ms on
     * the factory.
     */
    private LfsConnector() {
        factory = new HessianProxyFactory();
        factory.setReadTimeout(getReadTimeout() * 1000);
        Application.getPrefs().addPreferenceChangeListener(this);
        LfsEventBus.getInstance().register(this);
    }

    /**
     * Synchronized on the class so that two threads calling this first cannot build two connectors
     * with two sets of listeners.
     */
    public static synchronized LfsConnector getInstance() {
        if (instance == null) {
            instance = new LfsConnector();
        }
        return instance;
    }

    /**
     * A null connection gives false without consulting the profile; otherwise the host, port and
     * SSL flag are matched by the connection profile set up during connect.
     */
    public boolean isConnectedTo(String host, int port, boolean ssl) {
        if (getConnection() == null) {
            return false;
        } else {
            return ConnectionProfile.getInstance().isConnectedTo(host, port, ssl);
        }
    }

    /**
     * In server mode sid is never assigned, so the embedded session always has a null sid; in
     * remote mode a null sid from connect means login is needed, and the repository is loaded and
     * the connection posted only when a sid came back.
     */
    public void connect(IProgressMonitor monitor) throws Exception {
        boolean serverMode = Application.isServerMode();
        try {
            if (serverMode) {
                monitor.subTask("Starting embedded mode...");
                log.info("Starting embedded mode...");
                connection = new LfsEmbeddedSession(monitor);
                connection.connect();
                ConnectionProfile.getInstance().init(connection, null);
                dumpConnectionInfo();
                monitor.subTask("Initialized ok");
            } else {
                Workspace ws = WorkspaceHolder.getInstance().getCurrentWorkspace();
                monitor.subTask("Connecting to " + ws.getServerHost() + ":" + ws.getServerPort());
                log.info("Connecting to {}:{}", ws.getServerHost(), ws.getServerPort());
                connection = (LfsRemote) factory.create(LfsRemote.class, ws.getConnectionUrl());
                // The compatibility check is made against the new proxy before connect is called.
                Compatibility.isServerCompatible(connection);
                sid = connection.connect();
                ConnectionProfile.getInstance().init(connection, ws);
                // The watchdog starts even when login is still required; while loginRequired is
                // set its reconnect attempts return false at once.
                watchdog = new Watchdog();
                watchdog.start();
                if (sid == null) {
                    // login required
                    monitor.subTask("login required");
                    loginRequired = true;
                } else {
                    loginRequired = false;
                    monitor.subTask("Setting up repository");
                    reloadRepository();
                    monitor.subTask("Connected");
                    LfsEventBus.getInstance().post(LfcEvent.connection(connection));
                }
                ws.setLoginRequired(loginRequired);
            }
        } catch (Throwable ex) {
            log.error(ex.getMessage(), ex);
            // Any failure tears down whatever part of the connection was built and cancels the
            // monitor before the error is rethrown.
            terminate();
            monitor.setCanceled(true);
            if (ex instanceof Error) {
                // Errors such as linkage or out-of-memory errors are wrapped so callers only ever
                // see an Exception.
                throw new Exception(ex);
            }
            String error = ex.getMessage();
            Throwable cause = ex.getCause();
            // Only the direct cause is examined; a Hessian protocol or service fault becomes an
            // upgrade message, a socket failure becomes a host and port message, and anything else
            // keeps the original message.
            if (cause != null && cause instanceof HessianProtocolException) {
                error = String.format("Server is not compatible with this client.\nPlease consider upgrading your server.\n\nReason: %s", cause.getMessage());
            } else if (cause != null && cause instanceof HessianServiceException) {
                error = String.format("Server is not compatible with this client.\nPlease consider upgrading your server.\n\nReason: %s", cause.getMessage());
            } else if (cause != null && cause instanceof SocketException) {
                error = String.format("Unable to connect to specified host.\n\nPlease make sure that you specified correct host, port and security parameters matching the logFaces server on the other end.\n\nReason: %s",
                        cause.getMessage());
            }

            throw new Exception(error);
        }

        monitor.setCanceled(false);
        monitor.done();
    }

    /**
     * Returns true at once when no login is pending, false when there is no connection or the
     * server returns no session id or the call fails.
     */
    public boolean login(String user, String pwd) {
        if (!loginRequired) {
            return true;
        }

        LfsRemote conn = getConnection();
        if (conn == null) {
            return false;
        }

        try {
            log.info("attemp to login as {}", user);
            sid = connection.login(user, pwd);
            if (sid == null) {
                return false;
            } else {
                // A failure while loading the MDC mapping or custom levels is only logged, so the
                // login still counts as successful.
                try {
                    MdcMap.setMap(connection.getMdcMapping());
                    LfsLevel.addCustomLevels(connection.getCustomLevels());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                loginRequired = false;
                LfsEventBus.getInstance().post(LfcEvent.connection(connection));
                reloadRepository();
                return true;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Safe to call more than once: a stopped watchdog ignores a second stop and every field is
     * reset even if disconnect throws.
     */
    public synchronized void terminate() {
        try {
            if (watchdog != null) {
                watchdog.stop();
            }

            if (connection != null) {
                // Remote connections are disconnected only when a session exists; the embedded
                // session is disconnected with its null sid.
                if (sid != null || connection instanceof LfsEmbeddedSession) {
                    connection.disconnect(sid);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // never mind
        }
        watchdog = null;
        connection = null;
        sid = null;
        loginRequired = false;
        alerts.clear();
        lastAlertTime = 0;
        // While the application is exiting, the repository model is left as it is and no
        // disconnect event is posted.
        if (!Application.isExiting()) {
            RepositoryModel.getInstance().clear();
            LfsEventBus.getInstance().post(LfcEvent.connection(null));
        }
    }

    public boolean isEmbedded() {
        if (connection != null && connection instanceof LfsEmbeddedSession) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing without a connection; otherwise loads the repository and then the prompts
     * through their jobs.
     */
    public synchronized void reloadRepository() throws Exception {
        if (connection == null) {
            return;
        }
        FetchRepoJob.fetchRepo();
        FetchAiJob.initPrompts();
    }

    public synchronized LfsRemote getConnection() {
        return connection;
    }

    /**
     * A connection still waiting for login counts as not connected.
     */
    public synchronized boolean isConnected() {
        if (connection != null && !loginRequired) {
            return true;
        }
        return false;
    }

    public synchronized String getSid() {
        return sid;
    }

    /**
     * On failure this only drops the connection and session; the running watchdog then sees a null
     * connection and rebuilds it on its next pass.
     */
    public synchronized void checkConnection() {
        if (sid == null) {
            // no session, no connection
            return;
        }
        if (connection == null) {
            return;
        }

        try {
            // test if connection is still ok
            connection.isAlive(sid);
        } catch (Throwable e) {
            // connection is stale
            log.warn("connection is stale, discarded ({})", e.getMessage());
            connection = null;
            sid = null;
            LfsEventBus.getInstance().post(LfcEvent.connection(connection));
        }
    }

    /**
     * Called by the watchdog while it holds this monitor, so no other synchronized method can
     * change the connection during the attempt.
     */
    private synchronized boolean reconnect() {
        if (loginRequired) {
            // login required
            return false;
        }

        try {
            Workspace ws = WorkspaceHolder.getInstance().getCurrentWorkspace();
            connection = (LfsRemote) factory.create(LfsRemote.class, ws.getConnectionUrl());
            sid = connection.connect();
            ConnectionProfile.getInstance().init(connection, ws);
            // If the rebuilt connection needs a login, the login handler is invoked and the
            // watchdog stops retrying until login clears the flag.
            if (sid == null) {
                // login required
                loginRequired = true;
                // show login
                LoginHandler.getInstance().login();
                return false;
            }
            LfsEventBus.getInstance().post(LfcEvent.connection(connection));
            reloadRepository();
            return true;
        } catch (Exception e) {
            // Leaving the connection null makes the watchdog sleep three seconds and try again.
            connection = null;
            return false;
        }
    }

    /**
     * Runs on its own thread: with no connection it retries reconnect every 3 seconds, and with
     * one it sleeps about 5 seconds, pings the server and polls alerts.
     */
    class Watchdog implements Runnable {

        /**
         * Volatile because stop is called from other threads while run reads it in its loop.
         */
        volatile boolean shutdown;
        Thread thread;

        void start() {
            shutdown = false;
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Interrupting the thread wakes it from either sleep so run returns promptly.
         */
        void stop() {
            if (shutdown) {
                return;
            }
            shutdown = true;
            thread.interrupt();
            thread = null;
        }

        @Override
        public void run() {
            while (!shutdown) {
                if (getConnection() == null) {
                    // lost connection, try to reconnect
                    boolean reconnected;
                    synchronized (LfsConnector.this) {
                        // Shutdown is checked again under the monitor so a watchdog stopped while
                        // waiting for the lock does not reconnect.
                        reconnected = !shutdown && reconnect();
                    }
                    if (!reconnected) {
                        try {
                            Thread.sleep(3 * 1000);
                        } catch (InterruptedException e) {
                            // bail out
                            return;
                        }
                        continue;
                    }
                }

                LfsRemote conn = null;
                try {
                    Utils.longSafeSleep(5 * 1000);
                    String s;
                    // The connection and sid are copied under the lock so the remote ping itself
                    // runs without holding the monitor.
                    synchronized (LfsConnector.this) {
                        conn = connection;
                        s = sid;
                    }
                    if (s != null && conn != null) {
                        conn.isAlive(s);
                        handleAlerts();
                    }
                } catch (InterruptedException e) {
                    // bail out
                    return;
                } catch (Exception e) {
                    synchronized (LfsConnector.this) {
                        // If another thread changed the connection while the ping was running, the
                        // failure belongs to the old connection and the new one is kept.
                        if (shutdown || connection != conn) {
                            continue;
                        }
                        // connection is stale
                        log.info("connection is stale, reconnecting..");
                        connection = null;
                        sid = null;
                        LfsEventBus.getInstance().post(LfcEvent.connection(connection));
                    }
                }
            }
        }
    }

    /**
     * Skipped when the server cannot serve alerts or the show_alerts preference is off; errors are
     * logged and leave the current alerts in place.
     */
    private synchronized void handleAlerts() {
        if (!Compatibility.canUseAlerts() || !Application.getPrefs().getBoolean("show_alerts", true)) {
            // server is not compatible or alerts are turned off
            return;
        }

        try {
            boolean notify = false;
            boolean pins = false;
            long pollStart = System.currentTimeMillis();
            // Asks for alerts since the previous poll, limited to 1000 entries.
            List<AlertVO> list = connection.listAlerts(sid, lastAlertTime, 1000);
            if (list == null) {
                // compatibility
                notify = lastAlertTime == 0;
            } else {
                // Listeners are notified when the count or the members differ; for example held
                // [a, b] against received [a, c] has equal sizes but fails containsAll, so it
                // notifies.
                notify = alerts.size() != list.size() || !alerts.containsAll(list);
                alerts = list;
            }

            // an alert raised while the server waited is newer than the poll's start, not its end
            lastAlertTime = pollStart;
            if (!notify) {
                return;
            }

            // A copy is iterated because pins are removed from the live list inside the loop.
            for (AlertVO alert : Lists.newArrayList(alerts)) {
                if (alert.isPin()) {
                    // remove pins automatically
                    alerts.remove(alert);
                    pins = true;
                }
            }

            if (pins) {
                LfsEventBus.getInstance().post(LfcEvent.pins());
            }
            // If only pins arrived, the pins event is posted but the alerts event is not.
            if (!alerts.isEmpty()) {
                LfsEventBus.getInstance().post(LfcEvent.alerts(alerts));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public long getReadTimeout() {
        return Application.getPrefs().getInt("lfs_read_timeout", 60);
    }

    /**
     * Half the read timeout, so with the default 60 seconds this returns 30.
     */
    public long getPollingTimeout() {
        return getReadTimeout() / 2;
    }

    /**
     * Returns a copy so callers cannot change the list the watchdog replaces and trims.
     */
    public synchronized List<AlertVO> getAlerts() {
        return Lists.newArrayList(alerts);
    }

    /**
     * Acknowledges on the server first; a null or empty id list clears every local alert,
     * otherwise each alert whose time appears in the list is removed. Without a session nothing is
     * sent or posted.
     */
    public synchronized void ackAlerts(List<Long> aids) throws Exception {
        if (sid != null) {
            getConnection().ackAlerts(sid, aids);
            if (aids == null || aids.isEmpty()) {
                alerts.clear();
            } else {
                for (AlertVO alert : Lists.newArrayList(alerts)) {
                    if (aids.contains(alert.getTime())) {
                        alerts.remove(alert);
                    }
                }
            }
            LfsEventBus.getInstance().post(LfcEvent.alerts(alerts));
        }
    }

    @Override
    public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
        String key = event.getKey();
        // The new value is converted from seconds to milliseconds on the factory, as in the
        // constructor.
        if ("lfs_read_timeout".equals(key)) {
            // update timeout
            factory.setReadTimeout(getReadTimeout() * 1000);
            return;
        }
        if ("show_alerts".equals(key)) {
            if (!Application.getPrefs().getBoolean("show_alerts", true)) {
                // clear alerts
                synchronized (this) {
                    alerts.clear();
                }
            }
            return;
        }
    }

    /**
     * Logs the connection details whenever a connected event is posted on the event bus.
     */
    @Subscribe
    public void handleLfcEvent(LfcEvent event) {
        if (event.is(LfcEvent.TYPE.CONNECTED)) {
            dumpConnectionInfo();
        }
    }

    /**
     * Each line is the key padded to 15 characters, a colon and the value, listing connection host
     * or embedded, server revision and every license entry; failures are only logged.
     */
    private void dumpConnectionInfo() {
        try {
            LfsRemote connection = LfsConnector.getInstance().getConnection();
            if (connection == null) {
                return;
            }

            StringBuffer buff = new StringBuffer();
            buff.append(String.format("%n%n  %1$-15s : %2$s", "connection", Application.isServerMode() ? "embedded" : ConnectionProfile
                    .getInstance().getServerHost()));
            buff.append(String.format("%n  %1$-15s : %2$s", "server revision", ConnectionProfile.getInstance().getRevision()));

            Map<String, String> lic = connection.getLicenseInfo();
            for (String key : lic.keySet()) {
                buff.append(String.format("%n  %1$-15s : %2$s", key, lic.get(key)));
            }
            buff.append(String.format("%n"));
            log.info("server connection{}", buff.toString());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
