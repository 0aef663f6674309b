/*
 * Builds a preferences page for connection settings in one of two layouts, chosen by the stored
 * SERVER_MODE flag: client settings for reaching a remote server, or the listening ports of the
 * embedded hub. The constructor registers defaults and binds a configuration-scope store.
 * createFieldEditors builds the editors for the current mode, and initialize then attaches
 * ConnectivityChangeListener to the editors whose changes call for a reconnect. That listener sets
 * isDirty, and after saving, performOk uses the flag to decide whether to reconnect the workspace
 * and, in server mode, restart the embedded hub.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.embedded.EmbeddedHub;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.util.Password;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

@SuppressWarnings("restriction")
public class ConnectivityPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static Logger log = LogManager.getLogger(ConnectivityPrefPage.class);
	
	/**
	 * Each key names an entry in the configuration-scope node that FilesPrefPage and JiraPrefsPage
	 * also open, so key strings must stay distinct across all three pages.
	 */
	public static final String LFS_USER = "lfs_user";
	public static final String LFS_PWD = "lfs_pwd";
	
	public static final String LFS_WORKSPACE_NAME = "lfs_workspace_name";
	public static final String LFS_HOST_NAME = "lfs_host_name";
	public static final String LFS_HOST_NAMES = "lfs_host_names";
	public static final String LFS_PORT_NUM = "lfs_port_num";
	
	public static final String TCP_PORT_NUM = "tcp_port_num";
	public static final String TCP_ENABLED = "tcp_enabled";
	
	public static final String UDP_PORT_NUM = "udp_port_num";
	public static final String UDP_ENABLED = "udp_enabled";

	public static final String TCP_SYS_PORT_NUM = "tcp_sys_port_num";
	public static final String TCP_SYS_ENABLED = "tcp_sys_enabled";
	public static final String TCP_RX_FORMAT = "tcp_rx_format";

	public static final String UDP_SYS_PORT_NUM = "udp_sys_port_num";
	public static final String UDP_SYS_ENABLED = "udp_sys_enabled";

	/**
	 * SERVER_MODE is read but never edited on this page; its stored value picks which editors
	 * createFieldEditors builds and which ones initialize wires.
	 */
	public static final String SERVER_MODE = "server_mode";
	
	public static final String LFS_AUTO_CONN = "lfs_auto_connect";
	public static final String LFS_AUTO_LOGIN = "lfs_auto_login";
	public static final String LFS_SUPPORT_URL = "lfs_support_url";
	public static final String LFS_UPDATES_URL = "lfs_updates_url";
	public static final String LFS_TILES_URL = "lfs_tiles_url";

	public static final String LFS_FIRST_TIME = "lfs_first_time";
	public static final String LFS_SSL = "lfs_ssl";
	public static final String LFS_READ_TIMEOUT = "lfs_read_timeout";
	
	public static final String DEFAULT_LFS_HOST_NAME = "localhost";
	public static final String DEFAULT_LFS_WORKSPACE_NAME = "My workspace";
	public static final String DEFAULT_SUPPORT_URL = "https://support.example/servicedesk/customer/portals";
	public static final String DEFAULT_UPDATES_URL = "https://updates.example/updates";
	public static final String DEFAULT_TILES_URL = "https://tile.openstreetmap.org";
	/**
	 * The port defaults fall inside the 1 to 65534 range that the port editors enforce, so a fresh
	 * page starts valid.
	 */
	public static final int DEFAULT_LFS_PORT_NUM = 8050;
	public static final int DEFAULT_TCP_PORT_NUM = 55200;
	public static final int DEFAULT_UDP_PORT_NUM = 55201;
	public static final int DEFAULT_TCP_SYS_PORT_NUM = 1468;
	public static final int DEFAULT_UDP_SYS_PORT_NUM = 514;
	/**
	 * The read timeout is in seconds, as the editor label states.
	 */
	public static final int DEFAULT_READ_TIMEOUT = 60;
	
	/**
	 * Set once in the constructor and left false when the os.name property is missing or lacks the
	 * text Windows; while false, the support URL editor is not built.
	 */
	private boolean isWindows;
	private boolean isDirty; // overall flag indicating if it's necessary to reconnect
	/**
	 * A single instance is shared by every editor whose change should force a reconnect.
	 */
	private ConnectivityChangeListener listener = new ConnectivityChangeListener();
	/**
	 * Fetched from the holder once, when the page object is created; createFieldEditors,
	 * initialize and performOk all consult this same workspace.
	 */
	private Workspace workspace = WorkspaceHolder.getInstance().getCurrentWorkspace();
	private ScopedPreferenceStore preferences;

	private BooleanFieldEditor autoConnect;
	private BooleanFieldEditor sslEditor;
	private StringFieldEditor serverHostEditor;
	private StringFieldEditor userEditor;
	private StringFieldEditor passwordEditor;
	private StringFieldEditor supportUrl;
	private StringFieldEditor updateUrl;
	private StringFieldEditor tilesUrl;
	private IntegerFieldEditor serverPortEditor;
	private IntegerFieldEditor timeoutEditor;
	
	private BooleanFieldEditor tcpPortEnabled;
	private BooleanFieldEditor udpPortEnabled;
	private BooleanFieldEditor tcpSysPortEnabled;
	private BooleanFieldEditor udpSysPortEnabled;
	
	private IntegerFieldEditor tcpPortEditor;
	private IntegerFieldEditor udpPortEditor;
	private IntegerFieldEditor tcpSysPortEditor;
	private IntegerFieldEditor udpSysPortEditor;
	
	private RadioGroupFieldEditor tcpFormat;
	
	public ConnectivityPrefPage() {
		super(GRID);

		String osname = System.getProperty("os.name");
        if (osname != null) {
        	isWindows = osname.indexOf("Windows") != -1;
        }
        
        // The same qualifier is used by the other pages in this package, so they all read and
        // write one configuration node.
        preferences = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin");

        // Defaults are registered in the constructor so they exist before the field editors load.
        // Keys not given a default here, such as TCP_RX_FORMAT and LFS_SSL, fall
        // back to the store's built-in defaults.
        preferences.setDefault(LFS_AUTO_CONN, false);
        preferences.setDefault(LFS_WORKSPACE_NAME, DEFAULT_LFS_WORKSPACE_NAME);
        preferences.setDefault(LFS_HOST_NAME, DEFAULT_LFS_HOST_NAME);
        preferences.setDefault(LFS_PORT_NUM, DEFAULT_LFS_PORT_NUM);
        preferences.setDefault(LFS_PORT_NUM, DEFAULT_LFS_PORT_NUM);
        preferences.setDefault(LFS_READ_TIMEOUT, DEFAULT_READ_TIMEOUT);
        preferences.setDefault(LFS_SUPPORT_URL, DEFAULT_SUPPORT_URL);
        preferences.setDefault(LFS_UPDATES_URL, DEFAULT_UPDATES_URL);
        preferences.setDefault(LFS_TILES_URL, DEFAULT_TILES_URL);
        
        preferences.setDefault(SERVER_MODE, false);
        preferences.setDefault(TCP_ENABLED, false);
        preferences.setDefault(UDP_ENABLED, false);
        preferences.setDefault(TCP_PORT_NUM, DEFAULT_TCP_PORT_NUM);
        preferences.setDefault(UDP_PORT_NUM, DEFAULT_UDP_PORT_NUM);
        preferences.setDefault(TCP_SYS_PORT_NUM, DEFAULT_TCP_SYS_PORT_NUM);
        preferences.setDefault(UDP_SYS_PORT_NUM, DEFAULT_UDP_SYS_PORT_NUM);
        
        setPreferenceStore(preferences);
        // The icon is set here rather than in init, which is left empty.
        setImageDescriptor(MainPlugin.getImageDescriptor("/icons/connection.gif"));
	}

	protected void createFieldEditors() {

		autoConnect = new BooleanFieldEditor(LFS_AUTO_CONN, "Use these settings automatically on startup", getFieldEditorParent());
        addField(autoConnect);
		
		// An empty label used as a spacer: it spans 3 columns and 4 rows of the grid to separate
		// groups of editors.
		Label label = new Label(getFieldEditorParent(), SWT.HORIZONTAL);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 4));
		
        // Reads the stored flag directly, so a mode change only shows once the page is built
        // again. initialize repeats the same test because the editors of the other branch stay
        // null.
        if (!preferences.getBoolean(SERVER_MODE)) {
	        serverHostEditor =  new StringFieldEditor(LFS_HOST_NAME, "LFS server host  :", getFieldEditorParent());
			addField(serverHostEditor);
	
			serverPortEditor = new IntegerFieldEditor(LFS_PORT_NUM, "LFS server port : ", getFieldEditorParent());
			// Out-of-range input marks the editor invalid, and the page then disables OK; for
			// example, 0 or 65535 is rejected.
			serverPortEditor.setValidRange(1, 65534);
			addField(serverPortEditor);
			
			timeoutEditor = new IntegerFieldEditor(LFS_READ_TIMEOUT, "Read timeout (sec) : ", getFieldEditorParent());
			// Unlike the port editors, the timeout range also admits -1 and 0; for example, -2 is
			// rejected and -1 is accepted.
			timeoutEditor.setValidRange(-1, 65534);
			addField(timeoutEditor);
	
			label = new Label(getFieldEditorParent(), SWT.HORIZONTAL);
	        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 4));
	
	        sslEditor = new BooleanFieldEditor(LFS_SSL, "Use secure connection (SSL)", getFieldEditorParent());
	        addField(sslEditor);
	
	        // The credential editors exist only when the workspace reports that login is required;
	        // initialize tests the same condition, and performOk null-checks passwordEditor before
	        // using it.
	        if (workspace.isLoginRequired()) {
	        	userEditor = new StringFieldEditor(LFS_USER, "Login user name (if required)  :", getFieldEditorParent());
	        	passwordEditor = new StringFieldEditor(LFS_PWD, "Login password (if required)  :", getFieldEditorParent());
				// Masks the typed password with asterisks; the stored value is unaffected.
				passwordEditor.getTextControl(getFieldEditorParent()).setEchoChar('*');
	        	addField(userEditor);
	        	addField(passwordEditor);
	        }
	        
	        label = new Label(getFieldEditorParent(), SWT.HORIZONTAL);
	        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 4));
	
	        // The support URL editor is offered only on Windows, in both modes.
	        if (isWindows) {
	        	supportUrl = new StringFieldEditor(LFS_SUPPORT_URL, "logFaces support:", getFieldEditorParent());
				addField(supportUrl);
	        }
	        
	        updateUrl = new StringFieldEditor(LFS_UPDATES_URL, "Update site:", getFieldEditorParent());
			addField(updateUrl);
			
	        tilesUrl = new StringFieldEditor(LFS_TILES_URL, "GIS tiles provider URL:", getFieldEditorParent());
			addField(tilesUrl);
        }
        else {
    		// Server mode: each listener gets a checkbox and a port editor, each port limited to
    		// 1..65534.
    		tcpPortEnabled = new BooleanFieldEditor(TCP_ENABLED, "log4x TCP server", getFieldEditorParent());
        	tcpPortEditor = new IntegerFieldEditor(TCP_PORT_NUM, "port number: ", getFieldEditorParent());
			tcpPortEditor.setValidRange(1, 65534);
			// Stores "xml" or "json" under TCP_RX_FORMAT, shown as two radio buttons side by side
			// inside a group box.
			tcpFormat = new RadioGroupFieldEditor(TCP_RX_FORMAT, "", 2, new String[][] {{ "log4j xml format", "xml" }, { "logFaces json format", "json" }}, getFieldEditorParent(), true);
            addField(tcpPortEnabled);
            addField(tcpPortEditor);
            addField(tcpFormat);
            
            label = new Label(getFieldEditorParent(), SWT.HORIZONTAL);
	        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 4));
	        
    		udpPortEnabled = new BooleanFieldEditor(UDP_ENABLED, "log4x UDP server", getFieldEditorParent());
        	udpPortEditor = new IntegerFieldEditor(UDP_PORT_NUM, "port number: ", getFieldEditorParent());
			udpPortEditor.setValidRange(1, 65534);
            addField(udpPortEnabled);
            addField(udpPortEditor);

            label = new Label(getFieldEditorParent(), SWT.HORIZONTAL);
	        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 4));
	        
    		tcpSysPortEnabled = new BooleanFieldEditor(TCP_SYS_ENABLED, "syslog TCP server", getFieldEditorParent());
        	tcpSysPortEditor = new IntegerFieldEditor(TCP_SYS_PORT_NUM, "port number: ", getFieldEditorParent());
			tcpSysPortEditor.setValidRange(1, 65534);
            addField(tcpSysPortEnabled);
            addField(tcpSysPortEditor);
            
            label = new Label(getFieldEditorParent(), SWT.HORIZONTAL);
	        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 4));
	        
    		udpSysPortEnabled = new BooleanFieldEditor(UDP_SYS_ENABLED, "syslog UDP server", getFieldEditorParent());
        	udpSysPortEditor = new IntegerFieldEditor(UDP_SYS_PORT_NUM, "port number: ", getFieldEditorParent());
			udpSysPortEditor.setValidRange(1, 65534);
            addField(udpSysPortEnabled);
            addField(udpSysPortEditor);
	        
            label = new Label(getFieldEditorParent(), SWT.HORIZONTAL);
	        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 4));

	        if (isWindows) {
	        	supportUrl = new StringFieldEditor(LFS_SUPPORT_URL, "LFS support url:", getFieldEditorParent());
				addField(supportUrl);
	        }
	        
	        // Unlike the client branch, server mode offers no tiles URL editor.
	        updateUrl = new StringFieldEditor(LFS_UPDATES_URL, "Update site:", getFieldEditorParent());
			addField(updateUrl);
        }
	}

	@Override
	protected void initialize() {
		// super.initialize loads the stored values and makes the page itself each editor's
		// listener. The assignments below must come after it, or the page would overwrite them.
		super.initialize();
		
		// timeoutEditor is only built in client mode, so it is null in server mode.
		if (timeoutEditor != null)
			timeoutEditor.setPropertyChangeListener(listener);

		if (!preferences.getBoolean(SERVER_MODE)) {
			serverHostEditor.setPropertyChangeListener(listener);
			serverPortEditor.setPropertyChangeListener(listener);
	
	        sslEditor.setPropertyChangeListener(listener);
	        
	        if (workspace.isLoginRequired()) {
	        	userEditor.setPropertyChangeListener(listener);
				passwordEditor.setPropertyChangeListener(listener);
	        }
		}
		else {
    		// Every server-mode editor, including the radio group, counts toward isDirty, so any
    		// port, enable or format change triggers a hub restart on OK.
    		tcpPortEnabled.setPropertyChangeListener(listener);
        	tcpPortEditor.setPropertyChangeListener(listener);
        	tcpFormat.setPropertyChangeListener(listener);
    		udpPortEnabled.setPropertyChangeListener(listener);
        	udpPortEditor.setPropertyChangeListener(listener);
    		tcpSysPortEnabled.setPropertyChangeListener(listener);
        	tcpSysPortEditor.setPropertyChangeListener(listener);
    		udpSysPortEnabled.setPropertyChangeListener(listener);
        	udpSysPortEditor.setPropertyChangeListener(listener);
        }
	}
	
	/**
	 * Nothing to set up here; the store, defaults and icon are already prepared in the
	 * constructor.
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * Replaces the page as listener on the connection editors so that any edit also records that a
	 * reconnect is needed.
	 */
	class ConnectivityChangeListener implements IPropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			isDirty = true;
			// Forwarding keeps the page's own handling, which re-checks validity when an editor
			// reports a valid-state change; without it, an out-of-range port would not disable OK.
			ConnectivityPrefPage.this.propertyChange(event);
		}
	}
	
	@Override
	public boolean performOk() {

		// The password text is converted before super.performOk stores field values, so the store
		// receives the converted form and the field shows it as well. The Password check skips
		// text already in converted form, so pressing OK again does not convert it twice.
		if (passwordEditor != null) {
			String pwd = passwordEditor.getTextControl(getFieldEditorParent()).getText();
			if (!Password.isObfuscated(pwd))
				pwd = Password.obfuscate(pwd);
			passwordEditor.getTextControl(getFieldEditorParent()).setText(pwd);
		}

		// Its result is ignored; saving and reconnecting go ahead regardless.
		super.performOk();
		
        try {
        	// A failed save is only logged, and the reconnect logic below still runs.
        	preferences.save();
		}
		catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		// Only editors wired to the listener set isDirty, so changes to auto-connect or the URL
		// editors are saved without a reconnect.
		if (isDirty) {
			workspace.reconnect(false);
			if (preferences.getBoolean(SERVER_MODE))
			{
				try {
					// The hub is restarted only in server mode, after the workspace reconnect has
					// been requested.
					EmbeddedHub.getInstance().restart();
				}
				catch (Exception e) {
					log.error(e.getMessage(), e);
					Utils.displayPopup("Failed to setup servers hub", e.getMessage(), true);
					// Returning false keeps the preference dialog open after the popup, even
					// though the values are already saved and the reconnect was already requested.
					return false;
				}
			}
		}
		
		return true;
	}

	@Override
	public void dispose() {
		super.dispose();
	}
}
