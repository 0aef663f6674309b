/*
 * Keeps a lazily created single connector that opens, holds and closes the client's link to the
 * LFS server. connect() reads server mode from the preferences. In server mode it starts an
 * embedded session in-process. Otherwise it builds a Hessian proxy for the remote path on the
 * configured host and port, gets a session id, notifies listeners, reloads the repository model
 * and starts a watchdog thread. The watchdog pings every ten seconds and clears the connection on
 * failure, then retries reconnect() every three seconds until it succeeds or is stopped, while
 * terminate() stops it and clears the shared connection, sid and watchdog fields.
 */
package com.braterio.logfaces.client.net;

import com.caucho.hessian.client.HessianProxyFactory;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.embedded.LfsEmbeddedSession;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.client.prefs.ConnectivityPrefPage;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Establishes and holds connection to LFS server.
 * 
 */
public class LfsConnector {

	/**
	 * Created on the first getInstance() call and reset to null when connect() fails, so the next
	 * getInstance() returns a fresh connector.
	 */
	private static LfsConnector instance;
	/**
	 * Session id returned by the server's connect(). It is passed to every later remote call on
	 * this connection.
	 */
	private String sid;
	private LfsRemote connection;
	private Set<ConnectionListener> listeners = new HashSet<ConnectionListener>();
	private Watchdog watchdog;

	private LfsConnector() {
	}

	public static LfsConnector getInstance() {
		if (instance == null) {
			instance = new LfsConnector();
		}
		return instance;
	}

	/**
	 * Tries to connect to LFS using connection parameters from settings
	 * 
	 * @param monitor
	 *            - progress indicator
	 * @throws Exception
	 *             (in case of connection problems )
	 */
	public void connect(IProgressMonitor monitor) throws Exception {
		// Preferences are read at call time, so edits on the connectivity page apply from the next
		// connect.
		boolean serverMode = Application.getPrefs().getBoolean(ConnectivityPrefPage.SERVER_MODE, false);
		try {
			if (serverMode) {
				monitor.subTask("Starting embedded mode...");
				// In embedded mode the method returns here. No session id is fetched, no listeners
				// are notified, the repository is not reloaded, no watchdog starts and the
				// setCanceled(false) at the end is skipped.
				connection = new LfsEmbeddedSession(monitor);
				connection.connect();
				monitor.subTask("Initialized ok...");
				return;
			} else {
				String host = Application.getPrefs().get(ConnectivityPrefPage.LFS_HOST_NAME, "localhost");
				int port = Application.getPrefs().getInt(ConnectivityPrefPage.LFS_PORT_NUM, 8050);
				monitor.subTask("Connecting to " + host + ":" + port);
				String url = "http://" + host + ":" + port + "/remote";
				HessianProxyFactory factory = new HessianProxyFactory();
				LfsRemote remote = (LfsRemote) factory.create(LfsRemote.class, url);
				sid = remote.connect();
				// Listeners hear about the new connection before the repository is loaded.
				setConnection(remote);

				monitor.subTask("Setting up repository");
				reloadRepository();
				monitor.subTask("Starting keep alive");

				watchdog = new Watchdog();
				watchdog.start();

				monitor.subTask("Initialized ok...");
			}
		} catch (Exception e) {
			// Dropping the singleton discards this failed instance, and the monitor is marked
			// cancelled before the exception goes back to the caller.
			instance = null;
			monitor.setCanceled(true);
			throw e;
		}
		monitor.setCanceled(false);
	}

	/**
	 * Disconnects from LFS
	 * 
	 */
	public synchronized void terminate() {
		try {
			// Errors from stopping or disconnecting are ignored. The finally block clears the
			// fields either way, so getConnection() returns null afterwards.
			if (watchdog != null)
				watchdog.stop();
			if (connection != null)
				connection.disconnect(sid);
		} catch (Exception e) {
		} finally {
			watchdog = null;
			connection = null;
			sid = null;
		}
	}

	/**
	 * Reloads active repository from LFS
	 * 
	 */
	public synchronized void reloadRepository() throws Exception {
		// With no connection the model is left untouched. With one, the model is cleared first, so
		// a null reply from the server leaves it empty.
		if (connection == null)
			return;

		RepositoryModel.getInstance().clear();
		RepositoryEntryVO[] entries = connection.getRuntimeConext(sid);

		if (entries == null)
			return;

		for (int i = 0; i < entries.length; i++)
			RepositoryModel.getInstance().addEntry(entries[i]);
	}

	public synchronized LfsRemote getConnection() {
		return connection;
	}

	/**
	 * 
	 * Allows changing the connection reference on active connection
	 * 
	 */
	private synchronized void setConnection(LfsRemote connection) {
		// Each registered listener gets connected() for a non-null reference and disconnected()
		// for null.
		this.connection = connection;
		for (ConnectionListener listener : listeners) {
			if (this.connection == null)
				listener.disconnected();
			else
				listener.connected();
		}
	}

	public synchronized void addListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(ConnectionListener listener) {
		listeners.remove(listener);
	}

	public synchronized String getSid() {
		return sid;
	}

	/**
	 * Repeats the remote branch of connect() without a monitor or watchdog. It returns false on
	 * any failure instead of throwing, so the watchdog can simply try again later.
	 */
	private synchronized boolean reconnect() {
		String host = Application.getPrefs().get(ConnectivityPrefPage.LFS_HOST_NAME, "localhost");
		int port = Application.getPrefs().getInt(ConnectivityPrefPage.LFS_PORT_NUM, 8050);
		String url = "http://" + host + ":" + port + "/remote";

		try {
			HessianProxyFactory factory = new HessianProxyFactory();
			LfsRemote remote = (LfsRemote) factory.create(LfsRemote.class, url);
			sid = remote.connect();
			setConnection(remote);
			reloadRepository();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Does periodic server polling with idea to tempt the session to stay
	 * alive.
	 * 
	 * 
	 */
	class Watchdog implements Runnable {

		/**
		 * Checked by the polling loop on each pass. stop() sets it so that run() exits.
		 */
		boolean shutdown;
		Thread thread;

		void start() {
			shutdown = false;
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * A repeat call does nothing. The interrupt wakes the thread from its sleep, so the loop
		 * breaks at once.
		 */
		void stop() {
			if (shutdown)
				return;
			shutdown = true;
			thread.interrupt();
			thread = null;
		}

		/**
		 * Holds the connector lock, which terminate() also holds while stopping the watchdog, so a
		 * shutdown cannot slip in between the check and the reconnect.
		 */
		private boolean reconnectIfRunning() {
			synchronized (LfsConnector.this) {
				return !shutdown && reconnect();
			}
		}

		public void run() {
			while (!shutdown) {
				// While connected, the loop sleeps 10 s and then pings. A failed ping sets the
				// connection to null and notifies listeners. Each later pass tries to reconnect
				// and waits 3 s after every failed attempt.
				if (getConnection() != null || reconnectIfRunning()) {
					try {
						Thread.sleep(10 * 1000);
						connection.isAlive(sid);
					} catch (InterruptedException e) {
						break;
					} catch (Exception e) {
						setConnection(null);
					}
				} else {
					try {
						Thread.sleep(3 * 1000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
	}
}
