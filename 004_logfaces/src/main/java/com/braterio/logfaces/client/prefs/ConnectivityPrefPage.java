/*
 * Preference page that edits the connection settings, which ConnectionDetails and LfsConnector
 * read from the plugin's configuration-scope store. The constructor registers defaults.
 * createFieldEditors() then builds one of two layouts, chosen by the stored server-mode flag:
 * either remote host and port, or TCP and UDP receiver flags and ports. The support and admin
 * fields appear only on Windows. initialize() puts a listener on the layout's connection editors
 * that marks the page dirty, and performOk() saves the store and, if the page is dirty, offers to
 * restart the workbench.
 */
package com.braterio.logfaces.client.prefs;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class ConnectivityPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * These keys are shared with ConnectionDetails and LfsConnector, so renaming one changes which
	 * stored entry all of them read.
	 */
	public static final String LFS_HOST_NAME = "lfs_host_name";
	public static final String LFS_PORT_NUM = "lfs_port_num";
	public static final String TCP_PORT_NUM = "tcp_port_num";
	public static final String TCP_ENABLED = "tcp_enabled";
	public static final String UDP_PORT_NUM = "udp_port_num";
	public static final String UDP_ENABLED = "udp_enabled";
	public static final String SERVER_MODE = "server_mode";
	public static final String LFS_AUTO_CONN = "lfs_auto_connect";
	public static final String LFS_SUPPORT_URL = "lfs_support_url";
	public static final String LFS_ADMIN_HOME = "lfs_admin_home";
	public static final String LFS_FIRST_TIME = "lfs_first_time";

	/**
	 * isWindows comes from the os.name system property. isDirty is set only by the change listener
	 * and is checked in performOk().
	 */
	private boolean isWindows, isDirty;
	private ConnectivityChangeListener listener = new ConnectivityChangeListener();

	private ScopedPreferenceStore preferences;

	private BooleanFieldEditor autoConnect;
	private StringFieldEditor serverHostEditor;
	private IntegerFieldEditor serverPortEditor;
	private StringFieldEditor supportUrl;
	private StringFieldEditor adminHome;
	private BooleanFieldEditor tcpPortEnabled;
	private BooleanFieldEditor udpPortEnabled;
	private IntegerFieldEditor tcpPortEditor;
	private IntegerFieldEditor udpPortEditor;

	public ConnectivityPrefPage() {
		super(FieldEditorPreferencePage.GRID);
		String os = System.getProperty("os.name");
		if (os != null) {
			isWindows = os.indexOf("Windows") != -1;
		}

		// Opens the plugin's node in configuration scope. The other preference pages and
		// PersistentCounter open the same qualifier, so their keys share one node.
		preferences = new ScopedPreferenceStore(new ConfigurationScope(), "com.braterio.logfaces.client.plugin");

		preferences.setDefault(LFS_AUTO_CONN, false);
		preferences.setDefault(LFS_HOST_NAME, "localhost");
		// Port defaults are given as strings, and getInt on the store parses them, so an untouched
		// LFS port reads as 51200.
		preferences.setDefault(LFS_PORT_NUM, "51200");
		preferences.setDefault(LFS_SUPPORT_URL, "http://support.example/helpdesk");
		preferences.setDefault(LFS_ADMIN_HOME, "/admin");

		// Server mode
		preferences.setDefault(SERVER_MODE, false);
		preferences.setDefault(TCP_ENABLED, false);
		preferences.setDefault(UDP_ENABLED, false);
		preferences.setDefault(TCP_PORT_NUM, "55200");
		preferences.setDefault(UDP_PORT_NUM, "55201");

		setPreferenceStore(preferences);
	}

	protected void createFieldEditors() {

		// autoconnect
		autoConnect = new BooleanFieldEditor(LFS_AUTO_CONN, "Use these settings automatically on startup",
				getFieldEditorParent());
		addField(autoConnect);
		// Spacer label spanning three columns and four rows, separating groups of editors in the
		// grid.
		new Label(getFieldEditorParent(), SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, false, 3, 4));

		// The layout follows the stored server-mode value at creation time. The page has no editor
		// for that flag, so the set of editors is fixed for the page's lifetime.
		if (!preferences.getBoolean(ConnectivityPrefPage.SERVER_MODE)) {
			// Host & port
			serverHostEditor = new StringFieldEditor(LFS_HOST_NAME, "LFS server host  :", getFieldEditorParent());
			serverPortEditor = new IntegerFieldEditor(LFS_PORT_NUM, "LFS server port : ", getFieldEditorParent());
			addField(serverHostEditor);
			addField(serverPortEditor);

			new Label(getFieldEditorParent(), SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL,
					GridData.FILL, true, false, 3, 4));
			// These fields are added only when os.name contains "Windows". Elsewhere supportUrl
			// and adminHome stay null.
			if (isWindows) {
				// Management console
				supportUrl = new StringFieldEditor(LFS_SUPPORT_URL, "LFS support url:", getFieldEditorParent());
				adminHome = new StringFieldEditor(LFS_ADMIN_HOME, "LFS admin console :", getFieldEditorParent());
				addField(supportUrl);
				addField(adminHome);
			}
		} else {
			tcpPortEnabled = new BooleanFieldEditor(TCP_ENABLED, "TCP receiver is enabled", getFieldEditorParent());
			tcpPortEditor = new IntegerFieldEditor(TCP_PORT_NUM, "TCP port number: ", getFieldEditorParent());
			addField(tcpPortEnabled);
			addField(tcpPortEditor);

			new Label(getFieldEditorParent(), SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL,
					GridData.FILL, true, false, 3, 4));

			udpPortEnabled = new BooleanFieldEditor(UDP_ENABLED, "UDP receiver is enabled", getFieldEditorParent());
			udpPortEditor = new IntegerFieldEditor(UDP_PORT_NUM, "UDP port number: ", getFieldEditorParent());
			addField(udpPortEnabled);
			addField(udpPortEditor);

			new Label(getFieldEditorParent(), SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL,
					GridData.FILL, true, false, 3, 4));

			if (isWindows) {
				// Help desk
				supportUrl = new StringFieldEditor(LFS_SUPPORT_URL, "LFS support url:", getFieldEditorParent());
				addField(supportUrl);
			}
		}
	}

	@Override
	protected void initialize() {
		super.initialize();
		// Must use the same test as createFieldEditors(), since only the editors built for the
		// current layout are non-null. super.initialize() registers the page itself as each
		// editor's listener, and replacing that here is why ConnectivityChangeListener forwards
		// events back to the page. autoConnect is not watched, so toggling it alone never prompts
		// a restart.
		if (!preferences.getBoolean(ConnectivityPrefPage.SERVER_MODE)) {
			serverHostEditor.setPropertyChangeListener(listener);
			serverPortEditor.setPropertyChangeListener(listener);
		} else {
			tcpPortEnabled.setPropertyChangeListener(listener);
			tcpPortEditor.setPropertyChangeListener(listener);
			udpPortEnabled.setPropertyChangeListener(listener);
			udpPortEditor.setPropertyChangeListener(listener);
		}
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performOk() {
		try {
			// super.performOk() copies the editor values into the store, and save() then writes
			// the store out.
			super.performOk();
			preferences.save();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The first open shell is used as the dialog parent. The method returns false if
		// saving failed, so the page stays open.
		Shell[] shells = PlatformUI.getWorkbench().getDisplay().getShells();
		// A restart is offered only when a watched editor changed and an open shell exists to
		// parent the dialog. Declining still returns true with the values saved.
		if (isDirty && shells != null
				&& shells.length > 0
				&& MessageDialog
						.openQuestion(shells[0], "Restart required",
								"For the changes to take affect the application should be restarted.\nCan I do it now ? ")) {
			PlatformUI.getWorkbench().restart();
		}
		return true;
	}

	public void dispose() {
		super.dispose();
	}

	/**
	 * Forwards each event to the page's own propertyChange, keeping the handling the page would
	 * have done as the editors' original listener.
	 */
	class ConnectivityChangeListener implements IPropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			// Any event from a watched editor counts, including a value typed and then reverted,
			// and nothing in the page resets the flag.
			isDirty = true;
			ConnectivityPrefPage.this.propertyChange(event);
		}
	}
}
