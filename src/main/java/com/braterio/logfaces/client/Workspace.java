/*
 * Holds one workspace's server address, credentials and file path, and moves its settings between
 * an XML memento file, the shared Eclipse preferences and the singleton models. The constructor
 * reads only the name, server and credentials sections. load() copies those into preferences,
 * reconnects, then rereads the whole file and hands the same memento to each listed model in turn.
 * Saving goes the other way: createMemento gathers the fields, preferences and each model's state
 * into one memento, which the save, saveAs and export methods write out. Preferences act as shared
 * state, since reconnect() pulls the server settings back from them.
 */
package com.braterio.logfaces.client;

import com.braterio.logfaces.client.dashboard.DashboardsModel;
import com.braterio.logfaces.client.gis.GIS;
import com.braterio.logfaces.client.jobs.ReconnectJob;
import com.braterio.logfaces.client.model.ColumnSetModel;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.CountersModel;
import com.braterio.logfaces.client.model.FastFetch;
import com.braterio.logfaces.client.model.LogPerspectivesModel;
import com.braterio.logfaces.client.model.ParsersModel;
import com.braterio.logfaces.client.model.PluginsDelegate;
import com.braterio.logfaces.client.model.QueryModel;
import com.braterio.logfaces.client.model.RegexModel;
import com.braterio.logfaces.client.model.SourceMappingModel;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.ColorPicker;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

public class Workspace {
	
	/**
	 * Display name. The file's name attribute replaces it when that attribute is not blank, both
	 * in the constructor and in load().
	 */
	private String name;
	private String fileName;	
	
	/**
	 * Defaults used when neither the file nor the preferences supply a server; the preference
	 * fallbacks in the constructor and in reconnect() repeat the same values.
	 */
	private String serverHost = "localhost";
	private int serverPort = 8050;
	private String userName = "";
	private String password = "";
	private boolean loginRequired;
	private boolean autoLogin;
	private boolean ssl;
	
	
	private static final Logger log = LogManager.getLogger(Workspace.class);
	

	/**
	 * Reads the name, server and credentials sections of fileName. Any failure to open or parse
	 * the file is logged, and the arguments and field defaults stand.
	 */
	public Workspace(String name, String fileName) {
		this.name = name;
		this.fileName = fileName;
		
		try (FileReader reader = new FileReader(fileName)) {
			XMLMemento memento = XMLMemento.createReadRoot(reader);
			
			String temp = memento.getString("name");
			if (!StringUtils.isBlank(temp))
				this.name = temp;
			
			// Without a server section, the server values last written to preferences are used
			// instead.
			IMemento root = memento.getChild("server");
			if (root != null) {
				this.serverHost = root.getString("host");
				this.serverPort = root.getInteger("port");
				// getBoolean returns null when the attribute is absent; unboxing that null throws,
				// and the empty catch leaves ssl at false.
				try {
					this.ssl = root.getBoolean("ssl");
				} catch (Exception e) {
				}
			} else {
				IEclipsePreferences prefs = Application.getPrefs();
				this.serverHost = prefs.get("lfs_host_name", "localhost");
				this.serverPort = prefs.getInt("lfs_port_num", 8050);
				this.ssl = prefs.getBoolean("lfs_ssl", false);				
			}
			
			root = memento.getChild("credentials");
			if (root != null) {
				this.userName = root.getString("userName");
				this.password = root.getString("password");
				// Absent flags count as false rather than throwing on unboxing.
				this.loginRequired = root.getBoolean("loginRequired") == null ? false : root.getBoolean("loginRequired"); 				
				this.autoLogin = root.getBoolean("autoLogin") == null ? false : root.getBoolean("autoLogin");
			}			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}		
	}
	
	public void load() throws Exception {
		
		log.info("loading workspace '{}'", name);
		
		// The preferences are written and flushed before reconnect(true), which reads host, port,
		// ssl and user back from them. Reversing the order would connect to the server of
		// whichever workspace wrote them before.
		IEclipsePreferences prefs = Application.getPrefs();
		prefs.put("lfs_workspace_name", name);
		prefs.put("lfs_host_name", serverHost);
		prefs.putInt("lfs_port_num", serverPort);
		prefs.putBoolean("lfs_ssl", ssl);
		prefs.put("lfs_user", userName);
		prefs.put("lfs_pwd", password);
		prefs.flush();		
		
		// Blocks until the reconnect job finishes, so the models below load after the connection
		// attempt.
		reconnect(true);
		
		XMLMemento memento;
		// The file is reread in full here because the constructor kept only three of its sections.
		try (FileReader reader = new FileReader(fileName)) {
			memento = XMLMemento.createReadRoot(reader);
		}
		
		String temp = memento.getString("name");
		if (!StringUtils.isBlank(temp))
				this.name = temp;
		
		// A missing visual section makes getChild return null and the next call throw. The
		// exception is logged and the default headers stay unchanged.
		try {
			IMemento root = memento.getChild("visual");
			String headers = root.getString("headers");
			Columns.setDefaultHeaders(headers);			
		} catch (Exception e) {
			log.warn("unable to read {}", "lfs_headers");
		}
		
		// Without a jira section, the preferences are reset to disabled and empty strings, so one
		// workspace's jira settings don't carry into the next.
		IMemento jm = memento.getChild("jira");
		prefs.putBoolean("jira_enabled", jm != null ? jm.getBoolean("enabled") : false);
		prefs.put("jira_url", jm != null ? jm.getString("url") : "");
		prefs.put("jira_user", jm != null ? jm.getString("userName") : "");
		prefs.put("jira_token", jm != null ? jm.getString("token") : "");
		
		// Each model reads its own part of the same memento; the color picker is initialised only
		// after the last of them.
		LogPerspectivesModel.getInstance().load(memento);
		CountersModel.getInstance().load(memento);
		ComponentsModel.getInstance().load(memento);
		QueryModel.getInstance().load(memento);
		TagsModel.getInstance().load(memento);
		DashboardsModel.getInstance().load(memento);
		ParsersModel.getInstance().load(memento);
		RegexModel.getInstance().load(memento);		
		FastFetch.getInstance().load(memento);	
		SourceMappingModel.getInstance().load(memento);
		ColumnSetModel.getInstance().load(memento);
		PluginsDelegate.getInstance().load(memento);
		GIS.getInstance().load(memento);
		
		ColorPicker.getInstance().init();
		
	}	
	

	/**
	 * Does nothing in server mode. Otherwise it refreshes the fields from preferences, then
	 * schedules a user-visible job whose flag is true only when the connector is not already
	 * connected to this host, port and ssl combination. With join true the caller waits for the
	 * job; an interrupt ends the wait silently.
	 */
	public void reconnect(boolean join) {
		
		if (Application.isServerMode())
			return;
		
		log.info("reconnect workspace '{}'", name);
		
		IEclipsePreferences prefs = Application.getPrefs();
		serverHost = prefs.get("lfs_host_name", "localhost");
		serverPort = prefs.getInt("lfs_port_num", 8050);
		ssl = prefs.getBoolean("lfs_ssl", false);
		userName = prefs.get("lfs_user", "");
		password = prefs.get("lfs_pwd", "");
		
		boolean reconnect = !LfsConnector.getInstance().isConnectedTo(serverHost, serverPort, ssl);
		ReconnectJob job = new ReconnectJob(reconnect);
		job.setUser(true);
		job.schedule();
		
		try {
			if (join)
				job.join();
		} catch (InterruptedException e) {}
	}
	
	/**
	 * Writes the full memento over this workspace's own file. createNewFile makes sure the file
	 * exists, and FileWriter then truncates it.
	 */
	public void save(boolean includeCridentials) throws Exception {
		
		log.info("save workspace '{}'", name);
		
		new File(fileName).createNewFile();		
		Writer writer = new FileWriter(fileName);	
		XMLMemento memento = createMemento(includeCridentials);
		memento.save(writer);
		
	}	
	
	/**
	 * Writes to a caller's stream under the given name. Only the name attribute in the output
	 * changes; this workspace's own name and file stay as they are.
	 */
	public void save(String name, OutputStream os, boolean includeCridentials) throws Exception {
		
		log.info("save workspace '{}'", name);
		
		XMLMemento memento = createMemento(includeCridentials);
		memento.putString("name", name);		
		Writer writer = new OutputStreamWriter(os);
		memento.save(writer);
		
	}
	
	/**
	 * Renames this workspace and points it at the new file before writing, so later save(boolean)
	 * calls go to the new file.
	 */
	public void saveAs(String name, String file, boolean includeCridentials) throws Exception {
		
		log.info("save as workspace '{}'", name);
		
		this.name = name;
		this.fileName = file;
		Writer writer = new FileWriter(fileName);
		XMLMemento memento = createMemento(includeCridentials);
		memento.save(writer);
	}

	/**
	 * Writes a copy to another file without changing name or fileName.
	 */
	public void export(File file, boolean includeCridentials) throws Exception {
		
		log.info("export workspace '{}'", name);
		
		Writer writer = new FileWriter(file);
		XMLMemento memento = createMemento(includeCridentials);
		memento.save(writer);
	}

	
	/**
	 * Builds the lfs-workspace root from the fields, the shared column headers, the credentials
	 * when asked for, the jira preferences and each model's state. Headers are joined with commas,
	 * the form that load() passes back to Columns.setDefaultHeaders.
	 */
	private XMLMemento createMemento(boolean includeCridentials) {
		
		XMLMemento memento = XMLMemento.createWriteRoot("lfs-workspace");
		memento.putString("name", this.name);
		
		IMemento parent = memento.createChild("server");
		parent.putString("host", this.serverHost);
		parent.putInteger("port", this.serverPort);
		parent.putBoolean("ssl", this.ssl);
		
		parent = memento.createChild("visual");
		String headers = StringUtils.join(Columns.getDefaultHeaders(), ",");
		parent.putString("headers", headers);
		
		if (includeCridentials) {
			parent = memento.createChild("credentials");
			parent.putString("userName", this.userName != null ? this.userName : "");
			parent.putString("password", this.password != null ? this.password : "");
			parent.putBoolean("loginRequired", this.loginRequired);
			parent.putBoolean("autoLogin", this.autoLogin);
		}
		
		IEclipsePreferences prefs = Application.getPrefs();
		parent = memento.createChild("jira");
		// Values go in as strings read straight from preferences, so enabled is stored as the text
		// "true" or "false".
		parent.putString("enabled", prefs.get("jira_enabled", "false"));
		parent.putString("url", prefs.get("jira_url", ""));
		parent.putString("userName", prefs.get("jira_user", ""));
		parent.putString("token", prefs.get("jira_token", ""));
		
		LogPerspectivesModel.getInstance().save(memento);
		CountersModel.getInstance().save(memento);
		QueryModel.getInstance().save(memento);
		TagsModel.getInstance().save(memento);
		DashboardsModel.getInstance().save(memento);
		FastFetch.getInstance().save(memento);
		ComponentsModel.getInstance().save(memento);		
		SourceMappingModel.getInstance().save(memento);
		ColumnSetModel.getInstance().save(memento);
		ParsersModel.getInstance().save(memento);
		RegexModel.getInstance().save(memento);
		PluginsDelegate.getInstance().save(memento);
		GIS.getInstance().save(memento);
		return memento;
	}	

	
	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isLoginRequired() {
		return loginRequired;
	}

	public void setLoginRequired(boolean loginRequired) {
		this.loginRequired = loginRequired;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}
	
	public String getConnectionUrl() {
		return String.format("%s://%s:%d/remote", ssl ? "https" : "http", serverHost , serverPort);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	
}
