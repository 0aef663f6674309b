/*
 * Holds a snapshot of the client's connection preferences. The constructor copies the LFS host and
 * port, the TCP and UDP receiver ports and flags, server mode and auto-login from a preference
 * node into fields. The setters change only those fields, and save() writes every field back to
 * the same node and flushes it. Edits therefore stay in memory until save() runs. The keys come
 * from ConnectivityPrefPage, so both classes address the same stored entries.
 */
package com.braterio.logfaces.client.net;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.prefs.ConnectivityPrefPage;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Class holds configured connection details to the server
 * 
 */
public class ConnectionDetails {

	/**
	 * This is the node the values were read from, and save() writes back to this same node.
	 */
	IEclipsePreferences prefs;
	private String lfsHost;
	/**
	 * The -1 starting values never survive construction, because the constructor overwrites each
	 * port with the stored value or its literal default.
	 */
	private int lfsPort = -1;
	private int udpPort = -1;
	private int tcpPort = -1;
	private boolean autoLogin = false;
	private boolean serverMode = false;
	private boolean tcpEnabled = false;
	private boolean udpEnabled = false;

	public ConnectionDetails() {
		// Reads from the application-wide preference node.
		this(Application.getPrefs());
	}

	public ConnectionDetails(IEclipsePreferences prefs) {
		this.prefs = prefs;
		// Each get falls back to a literal default when the key is absent. For example, an empty
		// node gives host "localhost", LFS port 8050, TCP port 55200 enabled and UDP port 55201
		// disabled.
		lfsHost = prefs.get(ConnectivityPrefPage.LFS_HOST_NAME, "localhost");
		lfsPort = prefs.getInt(ConnectivityPrefPage.LFS_PORT_NUM, 8050);
		tcpPort = prefs.getInt(ConnectivityPrefPage.TCP_PORT_NUM, 55200);
		tcpEnabled = prefs.getBoolean(ConnectivityPrefPage.TCP_ENABLED, true);
		udpPort = prefs.getInt(ConnectivityPrefPage.UDP_PORT_NUM, 55201);
		udpEnabled = prefs.getBoolean(ConnectivityPrefPage.UDP_ENABLED, false);
		serverMode = prefs.getBoolean(ConnectivityPrefPage.SERVER_MODE, false);
		autoLogin = prefs.getBoolean(ConnectivityPrefPage.LFS_AUTO_CONN, false);
	}

	public void save() {
		prefs.put(ConnectivityPrefPage.LFS_HOST_NAME, lfsHost);
		prefs.putInt(ConnectivityPrefPage.LFS_PORT_NUM, lfsPort);
		prefs.putBoolean(ConnectivityPrefPage.LFS_AUTO_CONN, autoLogin);
		prefs.putInt(ConnectivityPrefPage.TCP_PORT_NUM, tcpPort);
		prefs.putInt(ConnectivityPrefPage.UDP_PORT_NUM, udpPort);
		prefs.putBoolean(ConnectivityPrefPage.TCP_ENABLED, tcpEnabled);
		prefs.putBoolean(ConnectivityPrefPage.UDP_ENABLED, udpEnabled);
		prefs.putBoolean(ConnectivityPrefPage.SERVER_MODE, serverMode);
		// flush pushes the node to its backing store. A failure is only printed, and save() still
		// returns normally with the puts left in the in-memory node.
		try {
			prefs.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public void setLfsHost(String lfsHost) {
		this.lfsHost = lfsHost;
	}

	public void setLfsPort(int lfsPort) {
		this.lfsPort = lfsPort;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public String getLfsHost() {
		return lfsHost;
	}

	public int getLfsPort() {
		return lfsPort;
	}

	/**
	 * This is not a stored setting. Each call builds a new string from the current time in
	 * milliseconds, so calls in different milliseconds return different values.
	 */
	public String getResource() {
		return String.valueOf(System.currentTimeMillis());
	}

	public boolean isServerMode() {
		return serverMode;
	}

	public void setServerMode(boolean serverMode) {
		this.serverMode = serverMode;
	}

	public int getUdpPort() {
		return udpPort;
	}

	public void setUdpPort(int udpPort) {
		this.udpPort = udpPort;
	}

	public int getTcpPort() {
		return tcpPort;
	}

	public void setTcpPort(int tcpPort) {
		this.tcpPort = tcpPort;
	}

	public boolean isTcpEnabled() {
		return tcpEnabled;
	}

	public void setTcpEnabled(boolean tcpEnabled) {
		this.tcpEnabled = tcpEnabled;
	}

	public boolean isUdpEnabled() {
		return udpEnabled;
	}

	public void setUdpEnabled(boolean udpEnabled) {
		this.udpEnabled = udpEnabled;
	}
}
