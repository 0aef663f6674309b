/*
 * Loads connection settings from an Eclipse preference node when constructed, keeps them in fields
 * that callers read and change through the accessors, and writes every field back to the same node
 * in save(). Setter changes stay in memory until save() runs. The known host names are stored as
 * one comma-delimited string but held as a set, and setting the current host also adds it to that
 * set. The TCP receiver format is the one setting read straight from the node on each call.
 */
package com.braterio.logfaces.client.net;

import com.braterio.logfaces.client.Application;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.core.ReceiverFormat;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class ConnectionDetails {
	/**
	 * The same node is read by the constructor and getReceiverFormat and written by save, so all
	 * three must refer to one preference scope.
	 */
	IEclipsePreferences prefs;
	private String lfsHost;
	private String currentWorkspace;
	private Set<String> hostNames;
	/**
	 * The -1 starting values never survive construction, because the constructor replaces each
	 * port with a stored value or a default.
	 */
	private int lfsPort = -1;
	private int udpPort = -1;
	private int tcpPort = -1;
	private int udpSysPort = -1;
	private int tcpSysPort = -1;
	private boolean autoLogin;
	private boolean serverMode;
	private boolean tcpEnabled;
	private boolean udpEnabled;
	private boolean tcpSysEnabled;
	private boolean udpSysEnabled;
	private boolean ssl;
	private static Logger log = LogManager.getLogger(ConnectionDetails.class);

	/**
	 * Uses the application-wide preference node.
	 */
	public ConnectionDetails() {
		this(Application.getPrefs());
	}

	public ConnectionDetails(IEclipsePreferences prefs) {
		this.prefs = prefs;
		this.currentWorkspace = prefs.get("lfs_workspace_name", "My workspace");
		this.lfsHost = prefs.get("lfs_host_name", "localhost");
		// When no list is stored, the default is the current host, so the set starts with that one
		// name, for example "localhost".
		String temp = prefs.get("lfs_host_names", lfsHost);
		// Spring builds an insertion-ordered set, so repeated names in the stored string collapse
		// into one entry.
		this.hostNames = StringUtils.commaDelimitedListToSet(temp);
		this.lfsPort = prefs.getInt("lfs_port_num", 8050);
		this.tcpPort = prefs.getInt("tcp_port_num", 55200);
		this.tcpEnabled = prefs.getBoolean("tcp_enabled", true);
		this.tcpSysPort = prefs.getInt("tcp_sys_port_num", 1468);
		this.tcpSysEnabled = prefs.getBoolean("tcp_sys_enabled", true);
		this.udpPort = prefs.getInt("udp_port_num", 55201);
		this.udpEnabled = prefs.getBoolean("udp_enabled", false);
		this.udpSysPort = prefs.getInt("udp_sys_port_num", 514);
		this.udpSysEnabled = prefs.getBoolean("udp_sys_enabled", false);
		this.serverMode = prefs.getBoolean("server_mode", false);
		this.autoLogin = prefs.getBoolean("lfs_auto_connect", false);
		this.ssl = prefs.getBoolean("lfs_ssl", false);
	}

	/**
	 * Flush failures are logged and swallowed, so a caller cannot tell whether the values reached
	 * storage.
	 */
	public void save() {
		prefs.put("lfs_workspace_name", currentWorkspace);
		prefs.put("lfs_host_name", lfsHost);
		// The set is joined back with commas, for example {"a","b"} is stored as "a,b".
		prefs.put("lfs_host_names", StringUtils.collectionToCommaDelimitedString(hostNames));
		prefs.putInt("lfs_port_num", lfsPort);
		prefs.putBoolean("lfs_auto_connect", autoLogin);
		prefs.putInt("tcp_port_num", tcpPort);
		prefs.putInt("udp_port_num", udpPort);
		prefs.putInt("tcp_sys_port_num", tcpSysPort);
		prefs.putInt("udp_sys_port_num", udpSysPort);
		prefs.putBoolean("tcp_enabled", tcpEnabled);
		prefs.putBoolean("udp_enabled", udpEnabled);
		prefs.putBoolean("tcp_sys_enabled", tcpSysEnabled);
		prefs.putBoolean("udp_sys_enabled", udpSysEnabled);
		prefs.putBoolean("server_mode", serverMode);
		prefs.putBoolean("lfs_ssl", ssl);
		try {
			prefs.flush();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	/**
	 * The host is added to the known list before it becomes current, so a newly used host is kept
	 * by the next save(). Adding a host that is already present changes nothing.
	 */
	public void setLfsHost(String host) {
		this.hostNames.add(host);
		this.lfsHost = host;
	}

	public void setLfsPort(int port) {
		this.lfsPort = port;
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
	 * Builds the value from the current time in milliseconds, so two calls usually return
	 * different strings.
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

	/**
	 * Returns the live set, so changes a caller makes to it are written by the next save().
	 */
	public Set<String> getHostNames() {
		return hostNames;
	}

	public String getCurrentWorkspace() {
		return currentWorkspace;
	}

	public void setCurrentWorkspace(String currentWorkspace) {
		this.currentWorkspace = currentWorkspace;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public int getUdpSysPort() {
		return udpSysPort;
	}

	public void setUdpSysPort(int udpSysPort) {
		this.udpSysPort = udpSysPort;
	}

	public int getTcpSysPort() {
		return tcpSysPort;
	}

	public void setTcpSysPort(int tcpSysPort) {
		this.tcpSysPort = tcpSysPort;
	}

	public boolean isTcpSysEnabled() {
		return tcpSysEnabled;
	}

	public void setTcpSysEnabled(boolean tcpSysEnabled) {
		this.tcpSysEnabled = tcpSysEnabled;
	}

	public boolean isUdpSysEnabled() {
		return udpSysEnabled;
	}

	public void setUdpSysEnabled(boolean udpSysEnabled) {
		this.udpSysEnabled = udpSysEnabled;
	}

	/**
	 * Only TCP reads a stored format, "tcp_rx_format", which defaults to "xml". UDP always gets
	 * xml. save() never writes this key.
	 */
	public ReceiverFormat getReceiverFormat(boolean tcp) {
		return tcp ? ReceiverFormat.fromString(prefs.get("tcp_rx_format", "xml")) : ReceiverFormat.xml;
	}

}
