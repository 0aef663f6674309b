/*
 * Holds a remote LFS reference with its session id, and notifies ConnectionListeners whenever that
 * pair is replaced. isConnected() reports whether a reference is set. The other methods carry the
 * remote operations' names but take no session id. As written, they return null, zero or false, or
 * do nothing, and none of them uses the held connection.
 */
package com.braterio.logfaces.client.net;

import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LfsProxy {

	/**
	 * Read and written only inside synchronized methods, like sid.
	 */
	private LfsRemote connection;
	private String sid;
	/**
	 * Listeners are notified in HashSet iteration order, which is unspecified, and a listener
	 * added twice is kept once.
	 */
	private Set<ConnectionListener> listeners = new HashSet<ConnectionListener>();

	/**
	 * The constructor is private, so instances can only be created inside this class.
	 */
	private LfsProxy() {
	}

	/**
	 * Uses the same lock as setConnection(), so it sees the reference from the last completed
	 * setConnection() call.
	 */
	public synchronized boolean isConnected() {
		if (connection != null)
			return true;

		return false;
	}

	/**
	 * 
	 * Allows changing the connection reference on active connection
	 * 
	 */
	public synchronized void setConnection(LfsRemote connection, String sid) {
		// A null connection signals a disconnect, and each listener then gets disconnected()
		// instead of connected(). The sid is stored as given, even alongside a null connection.
		this.connection = connection;
		this.sid = sid;
		// Listeners run while this lock is held. A listener calling back into isConnected() on the
		// same thread reenters without blocking, but other threads wait until every listener
		// returns.
		for (ConnectionListener listener : listeners) {
			if (this.connection == null)
				listener.disconnected();
			else
				listener.connected();
		}
	}

	public void activatePerspective(String perspectiveName) throws RemoteException, NotConnectedException {
	}

	public void deactivatePerspective(String perspectiveName) throws RemoteException {
	}

	public Map getLicenseInfo() throws RemoteException, NotConnectedException {
		return null;
	}

	public String getLicenseString() throws RemoteException, NotConnectedException {
		return null;
	}

	public String[] getListOfPerspectives() throws RemoteException, NotConnectedException {
		return null;
	}

	public PerspectiveSettingsVO getPerspectiveSettings(String perspectiveName) throws RemoteException,
			NotConnectedException {
		return null;
	}

	public String getRevision() throws RemoteException, NotConnectedException {
		return null;
	}

	public RepositoryEntryVO[] getRuntimeConext() throws RemoteException, NotConnectedException {
		return null;
	}

	public long getSessionTimeout() throws RemoteException, NotConnectedException {
		return 0;
	}

	public void importData(LoggingEventVO[] records) throws RemoteException, NotConnectedException {
	}

	public void isAlive() throws RemoteException, NotConnectedException {
	}

	public boolean isDatabaseEmbedded() throws RemoteException, NotConnectedException {
		return false;
	}

	public boolean isDatabaseEnabled() throws RemoteException, NotConnectedException {
		return false;
	}

	public LoggingEventVO[] pollPerspective(String perspectiveName, long timeStamp) throws RemoteException,
			NotConnectedException {
		return null;
	}

	public List queryBegin(String perspectiveName, TreeMap query, int pageSize, int timeWindowSize)
			throws RemoteException, NotConnectedException {
		return null;
	}

	public int queryCount(String query) throws RemoteException, NotConnectedException {
		return 0;
	}

	public void queryEnd(String id) throws RemoteException, NotConnectedException {
	}

	public List queryFirst(String pending, int pageSize) throws RemoteException, NotConnectedException {
		return null;
	}

	public List queryLast(String pending) throws RemoteException, NotConnectedException {
		return null;
	}

	public List queryNext(String pending) throws RemoteException, NotConnectedException {
		return null;
	}

	public List queryPrev(String pending) throws RemoteException, NotConnectedException {
		return null;
	}

	public void removePerspective(String perspectiveName) throws RemoteException, NotConnectedException {
	}

	public int removeRepositoryEntries(RepositoryEntryVO[] enties) throws RemoteException, NotConnectedException {
		return 0;
	}

	public void setupPerspective(String perspectiveName, PerspectiveSettingsVO settings) throws RemoteException,
			NotConnectedException {
	}

}
