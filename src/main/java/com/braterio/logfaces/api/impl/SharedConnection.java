/*
 * Keeps one Hessian proxy to a server's /remote endpoint with its session id, plus a name-keyed
 * registry of the views and queries made on it. openConnection starts a notifier thread and a
 * watchdog thread. The watchdog calls connect until it succeeds, then pings isAlive every
 * keepAliveRate; on any failure it drops the proxy and retries after reconnectionRate. Each change
 * between connected and disconnected goes through setConnection, which queues a connected or
 * disconnected call per listener on the notifier thread. closeConnection stops both threads and,
 * when connected, ends the session and clears the registries.
 */
package com.braterio.logfaces.api.impl;

import com.caucho.hessian.client.HessianProxyFactory;
import com.braterio.logfaces.api.LogFacesConnection;
import com.braterio.logfaces.api.LogFacesConnectionListener;
import com.braterio.logfaces.api.LogFacesException;
import com.braterio.logfaces.api.LogFacesQuery;
import com.braterio.logfaces.api.LogFacesView;
import com.braterio.logfaces.api.LogFacesViewListener;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.Password;

import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class SharedConnection implements LogFacesConnection {
    private Logger log = Logger.getLogger(getClass());
    private String serverHost = "localhost";
    private int serverPort = 8050;
    private boolean ssl;    
    private String sid;
    private String userName;
    private String password;
    private LfsRemote connection;
    
    // local stuff        
    private Map<String,LogFacesView> views;
    private Map<String,LogFacesQuery> queries;
    private List<LogFacesConnectionListener> listeners;
    private Watchdog  watchdog;
    private long keepAliveRate = 10000L;
    private long reconnectionRate = 5000L;
    /**
     * Replaced by the server's value on each successful connect, which also recomputes
     * keepAliveRate.
     */
    private long sessionTimeout = keepAliveRate;
    private QueuedExecutor notifier;

    
     public SharedConnection() {
         views = new HashMap<String, LogFacesView>();
         queries = new HashMap<String, LogFacesQuery>();
         listeners = new CopyOnWriteArrayList<LogFacesConnectionListener>();         
     }
     
     /**
     * Open connection to LogFaces server.
     */
    public void openConnection(String host, int port, boolean secured) throws LogFacesException {
        // Any earlier connection and its threads are shut down first, so calling this again
        // switches to the new server.
        closeConnection();
        this.serverHost = host;
        this.serverPort = port;
        this.ssl = secured;

        // the notifier must exist before connecting so listeners learn about the first connection
        notifier = new QueuedExecutor(10);
        notifier.start();

        // A failed first attempt is ignored here, because the watchdog retries it every
        // reconnectionRate.
        try {
            connect();
        } catch(Throwable t) {}
                
        watchdog = new Watchdog();
        watchdog.start();
    }
    
    
    public void openConnection(String host, int port, boolean secured, String userName, String password) throws LogFacesException {
    	this.userName = userName;
    	this.password = Password.obfuscate(password);
    	openConnection(host,port,secured);
    }
    

    /**
     * Close connection
     */
    public void closeConnection() {
        // The watchdog stops even when no connection is up, or it would go on reconnecting.
        if (watchdog != null)
            watchdog.stop();
        if (notifier != null)
            notifier.stop();
        // With no live proxy the method returns here, so views and queries stay registered.
        if (getConnection()==null) return;
        try {
            connection.disconnect(sid);
        } catch (RemoteException e) {
            log.error(e.getMessage(), e);
        }
        // The field is cleared directly instead of through setConnection, and the notifier is
        // already stopped, so listeners get no disconnected call when closing.
        synchronized (this) {
            connection = null;
        }

        for (LogFacesView view : views.values()) {
            view.deactivate();
        }
        views.clear();
        queries.clear();
    }


    /**
     * Connect to the LogFaces server.
     */
    protected void connect() throws Exception {
        // Returns at once while connected, so each watchdog pass costs only this check.
        if (getConnection()!=null)
            return;

        String url = String.format("%s://%s:%d/remote", ssl ? "https" : "http", serverHost, serverPort);
        try {
        	HessianProxyFactory factory = new HessianProxyFactory();
    		LfsRemote remote = (LfsRemote) factory.create(LfsRemote.class, url);
    		
    		// Checked before any session is opened.
    		if (!remote.isApiEnabled())
    			throw new Exception("API calls not enabled on " + serverHost);
    		
            factory.setDebug(false);
            sid = remote.connect();
            // When connect gives no session id, login with the stored user name and password is
            // tried; a null from login ends in access denied.
            if (sid==null) {
            	sid = remote.login(userName, password);
            	if (sid == null)
            		throw new LogFacesException("access is denied");
            }
            
            sessionTimeout = remote.getSessionTimeout();
            // Half the session timeout, rounded up: 10000 gives 5000, and 9 gives 9 - 4 = 5.
            keepAliveRate = sessionTimeout - sessionTimeout / 2;

            MdcMap.setMap(remote.getMdcMapping());

            // Set last, so listeners hear of the connection only after the sid, timeouts and MDC
            // mapping are in place.
            setConnection(remote);
        }
        catch (Exception e) {
            log.error(url + " " + e.getMessage());
            throw e;
        }
    }
    
    class Watchdog implements Runnable {
        private boolean shutdown;
        private Thread thread;

        void start() {
			shutdown = false;
            thread = new Thread(this);
            thread.start();
        }

        /**
         * A second call returns at once; the interrupt wakes the thread from either sleep so the
         * loop ends.
         */
        void stop() {
            if (shutdown)
                return;

            shutdown = true;
            thread.interrupt();
            thread = null;
        }

        @Override
        public void run() {
            // Each pass connects (a no-op while connected), pings and waits keepAliveRate. Any
            // other failure, including a failed ping, marks the connection lost and waits
            // reconnectionRate before the next attempt.
            while (!shutdown) {
                try {
                    // check connection state
                    connect();

                    // keep alive
                    getConnection().isAlive(sid);

                    Thread.sleep(keepAliveRate);
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (Exception e) {
                    setConnection(null);

                    // sleep for a while before trying to reconnect
                    try {
                        Thread.sleep(reconnectionRate);
                    }
                    catch (InterruptedException e1) {
                        return;
                    }
                }
            }
        }
    }

    
    @Override
    public synchronized LfsRemote getConnection() {
        return connection;
    }

    private synchronized void setConnection(LfsRemote newConnection) {
    	// Only a change between null and non-null notifies; replacing one proxy with another is
    	// silent.
    	boolean notify = (connection != null && newConnection == null) ||
    			(connection == null && newConnection != null);
    	
        connection = newConnection;
        
		if (!notify)
			return;
		
        if (connection == null) {
        	log.warn("connection lost");
        }
        else {
        	log.info("connected to " + serverHost + ":" + serverPort);
        }
        // Listeners run later on the notifier thread, not under this lock; once its queue of 10
        // from openConnection is full, further notices are dropped.
        for (LogFacesConnectionListener listener : listeners) {
            notifier.execute(new ConnectionNotificationTask(listener, connection != null));
        }
    }
    
    
    /**
     * Carries one listener and the state to report; a listener that throws is logged, and the
     * other queued tasks still run.
     */
    public class ConnectionNotificationTask implements Runnable {
        private LogFacesConnectionListener listener;
        private boolean connected;

        public ConnectionNotificationTask(LogFacesConnectionListener listener, boolean connected) {
            this.listener = listener;
            this.connected = connected;
        }

        @Override
        public void run() {
            try {
                if (connected)
                    listener.connected();
                else
                    listener.disconnected();
            }
            catch (Throwable t) {
                log.error(t.getMessage(), t);
            }
        }
    }

    /**
     * Add a connection listener.
     */
    @Override
    public void addListener(LogFacesConnectionListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a connection listener.
     */
    @Override
    public void removeListener(LogFacesConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Create a view.
     */
    @Override
    public LogFacesView createView(String name) {
        LogFacesView view = new Perspective(name, this);
        // A view or query created under an existing name replaces the earlier one in its map.
        views.put(name, view);
        return view;
    }

    /**
     * Create a view of the given class.
     */
    @Override
    public LogFacesView createView(String name, Class<?> clazz) throws LogFacesException {
    	// The class needs a public constructor taking a String and a LogFacesConnection; any
    	// reflection failure, or an instance that is not a LogFacesView, comes back wrapped in
    	// LogFacesException.
    	try {
    		Class<?> cls = Class.forName(clazz.getName());
    		Class<?> [] argsClass = new Class<?>[] { String.class, LogFacesConnection.class  };
    		Object [] args = new Object[] { name, this };
    		Constructor<?> constructor = cls.getConstructor(argsClass);
    		LogFacesView view = (LogFacesView) constructor.newInstance(args);
    		views.put(name, view);
    		return view;
    	} catch (Exception e) {
    		throw new LogFacesException(e);
    	}
    }

    /**
     * Create a view.
     */
    @Override
    public LogFacesView createView(String name, LogFacesViewListener listener) {
    	Perspective view = new Perspective(name, this);
    	view.addListener(listener);
    	views.put(name, view);
        return view;
    }

    
    /**
     * Create a query.
     */
    @Override
    public LogFacesQuery createQuery(String name) {
        // The query keeps this connection and reads the proxy and sid from it each time it runs.
        LogFacesQuery query = new Query(name, this);
        queries.put(name, query);
        return query;
    }

     /**
     * Get a view.
     */
    @Override
    public LogFacesView getView(String name) {
        return views.get(name);
    }


    /**
     * Get a query.
     */
    @Override
    public LogFacesQuery getQuery(String name) {
        return queries.get(name);
    }
    
    @Override
    public String getSid() {
    	return sid;
    }
    
    @Override
    public long getSessionTimeout() {
    	return sessionTimeout;
    }
    
    @Override
    public synchronized long getReconnectionRate() {
    	return reconnectionRate;
    }
    
    @Override
    public synchronized void setReconnectionRate(long reconnectionRate) {
    	this.reconnectionRate = reconnectionRate;
    }
    
    @Override
    public String getConnectionUrl() {
    	// The same base address that connect uses, without the /remote path.
    	return String.format("%s://%s:%d", ssl ? "https" : "http", serverHost, serverPort);
    }

}
