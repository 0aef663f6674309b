/*
 * Builds an SWT panel where the user either connects to a remote server as a client or starts
 * local TCP/UDP listeners as a server, then validates the input, writes it into the shared
 * ConnectionDetails, saves it and calls the ConnectionAdapter. create() lays out a mode radio bar,
 * one mode-specific panel and an OK/Cancel bar. buildMainComposite() swaps the mode panel whenever
 * the mode changes. The serverMode field picks which panel exists, the OK label and which branch
 * handleOK validates. Enter on any control runs handleOK, and Escape ends the process.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.jobs.CertificateInstallerJob;
import com.braterio.logfaces.client.net.ConnectionDetails;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Settings panel which allows users to manage login details.
 *
 */
public class ConnectionComposite extends Composite {
	/**
	 * Only read here, through getBoolean lookups, for the starting mode, auto-start, SSL and which
	 * listener checkboxes start checked.
	 */
	private IEclipsePreferences prefs;
	/**
	 * Edited in place. Some checkbox and mode changes write to it at once, while handleOK writes
	 * the rest and calls save().
	 */
	private ConnectionDetails connectionDetails;
	/**
	 * Set from preferences in create() and by the radio listeners. It decides which panel
	 * buildMainComposite builds, the OK text, the validation branch and the OK-enable rule.
	 */
	private boolean serverMode;

	/**
	 * Client widgets (workspace, serverHost, serverPort, serverSsl, caLink, labels) are usable
	 * only while clientPanel exists, and the port fields and checkboxes only while serverPanel
	 * exists. After a mode switch, the other mode's fields point at disposed widgets.
	 */
	private Text serverPort;
	private Text udpPort, udpSysPort, tcpPort, tcpSysPort;
	private Combo serverHost, workspace;
	private Button tcpEnabled, tcpSysEnabled, udpEnabled, udpSysEnabled;
	private Button serverSsl;
	private Button okButton, cancelButton;
	private Link caLink;
	private Label hostLabel, workspaceLabel;

	/**
	 * content is this composite. modeComposite holds at most one of clientPanel or serverPanel,
	 * and the other is null.
	 */
	private Composite content;
	private Composite modeComposite;
	private Composite clientPanel;
	private Composite serverPanel;

	/**
	 * One instance is shared by every focusable control, so Enter and Escape behave the same
	 * wherever focus is.
	 */
	private ThisKeyListener keyListener = new ThisKeyListener();
	/**
	 * Parent for error dialogs and for the certificate job. For a Shell parent, getShell() returns
	 * that shell itself.
	 */
	private Shell parentShell;

	private WorkspaceHolder workspaces = WorkspaceHolder.getInstance();
	/**
	 * Receives activate() after a successful save, or cancel() from the Cancel button.
	 */
	private ConnectionAdapter caller;

	/**
	 * Constructor, creates a new settings panel which will ask user for
	 * connection details
	 * 
	 * @param parent  parent shell
	 * @param details connection details
	 * @param caller  notified when the user confirms or cancels
	 */
	public ConnectionComposite(final Shell parent, ConnectionDetails details, ConnectionAdapter caller) {
		// Shell-hosted variant: leaves a 120-pixel gap above the controls instead of 60.
		super(parent, SWT.NONE);
		this.caller = caller;
		parentShell = getParent().getShell();
		prefs = Application.getPrefs();
		this.connectionDetails = details;
		create(120);
	}

	/**
	 * Embedded variant: identical to the Shell constructor except for a 60-pixel top gap.
	 */
	public ConnectionComposite(final Composite parent, ConnectionDetails details, ConnectionAdapter caller) {
		super(parent, SWT.NONE);
		this.caller = caller;
		parentShell = getParent().getShell();
		prefs = Application.getPrefs();
		this.connectionDetails = details;
		create(60);
	}

	/**
	 * Order matters: modeComposite must exist before buildMainComposite, and okButton is created
	 * only afterwards. So the first panel build finds okButton null, and updateOkButton returns
	 * early.
	 */
	private void create(int topMargin) {
		GridLayout layout = new GridLayout();
		layout.marginRight = 5;
		layout.marginLeft = 5;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.numColumns = 1;

		content = this;
		content.setLayout(layout);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Empty composite whose heightHint pushes the rest of the panel down by topMargin pixels.
		Composite spanner = new Composite(content, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.horizontalSpan = 1;
		data.heightHint = topMargin;
		spanner.setLayoutData(data);

		Composite modeBar = new Composite(content, SWT.NONE);
		modeBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		modeBar.setLayout(new GridLayout(3, false));

		modeComposite = new Composite(content, SWT.NONE);
		modeComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		modeComposite.setLayout(new GridLayout());

		// Read before the radio buttons are created so their initial selection matches the stored
		// mode.
		serverMode = prefs.getBoolean("server_mode", false);

		final Button clientModeButton;
		clientModeButton = new Button(modeBar, SWT.RADIO);
		clientModeButton.setSelection(!serverMode);
		clientModeButton.setText("Connect as client");
		clientModeButton.setToolTipText("Connect to logFaces server at specified end point");
		clientModeButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		clientModeButton.addKeyListener(keyListener);
		// Rebuilds only when this radio is the selected one and the other mode's panel is
		// currently shown. Re-clicking the active mode therefore does nothing.
		clientModeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				serverMode = false;
				if (clientModeButton.getSelection() && serverPanel != null) {
					buildMainComposite();
					okButton.setText("Connect");
				}
			}
		});

		final Button serverModeButton;
		serverModeButton = new Button(modeBar, SWT.RADIO);
		serverModeButton.setSelection(serverMode);
		serverModeButton.setText("Start as server");
		serverModeButton.setToolTipText("Receive log data directly at specified ports");
		serverModeButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		serverModeButton.addKeyListener(keyListener);
		serverModeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				serverMode = true;
				if (serverModeButton.getSelection() && clientPanel != null) {
					buildMainComposite();
					okButton.setText("Start");
				}
			}
		});

		final Button autostart = new Button(modeBar, SWT.CHECK);
		autostart.setText("Auto-start");
		autostart.setToolTipText("When checked, the application will automatically\nstart with these settings next time");
		autostart.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		autostart.addKeyListener(keyListener);
		autostart.setSelection(prefs.getBoolean("lfs_auto_connect", false));
		// Written to connectionDetails immediately. It is persisted only when handleOK later calls
		// save().
		autostart.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				connectionDetails.setAutoLogin(autostart.getSelection());
			}
		});

		// Builds the panel for the mode read from preferences. It runs before okButton exists.
		buildMainComposite();

		layout = new GridLayout(2, false);
		layout.marginBottom = 8;
		Composite buttonBar = new Composite(content, SWT.NONE);
		buttonBar.setLayout(layout);
		buttonBar.setLayoutData(new GridData(GridData.END, SWT.FILL, true, true));

		okButton = new Button(buttonBar, SWT.PUSH);
		if (serverMode) {
			okButton.setText("Start");
		} else {
			okButton.setText("Connect");
		}
		// The same GridData is given to both buttons, so OK and Cancel are each 80 pixels wide.
		data = new GridData(GridData.END, GridData.END, false, true);
		data.widthHint = 80;
		okButton.setLayoutData(data);
		okButton.addKeyListener(keyListener);
		okButton.setFocus();
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleOK();
			}
		});

		cancelButton = new Button(buttonBar, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.setLayoutData(data);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Nothing is saved here. Values that checkbox listeners already wrote into
				// connectionDetails stay in memory.
				caller.cancel();
			}
		});

		// Gives OK the keyboard focus so the first Enter goes straight to handleOK.
		okButton.forceFocus();
	}

	/**
	 * Disposes whichever panel exists and builds the one matching serverMode. layout(true) makes
	 * modeComposite recompute sizes for the new children.
	 */
	private void buildMainComposite() {
		if (clientPanel != null) {
			clientPanel.dispose();
			clientPanel = null;
		}
		if (serverPanel != null) {
			serverPanel.dispose();
			serverPanel = null;
		}
		if (serverMode) {
			createServerPanel();
		} else {
			createClientPanel();
		}
		modeComposite.layout(true);
		modeComposite.redraw();
	}

	/**
	 * Five columns: the workspace label plus a combo spanning four, then the server label, host,
	 * port, Secure checkbox and CA link.
	 */
	private void createClientPanel() {
		GridLayout layout = new GridLayout(5, false);
		layout.verticalSpacing = 10;
		clientPanel = new Composite(modeComposite, SWT.NONE);
		clientPanel.setLayout(layout);
		clientPanel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		workspaceLabel = new Label(clientPanel, SWT.NONE);
		workspaceLabel.setText("&Use workspace :");
		workspaceLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		workspace = new Combo(clientPanel, SWT.READ_ONLY);
		workspace.select(0);
		workspace.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
		workspace.addKeyListener(keyListener);
		workspace.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copies the chosen workspace's host, port and SSL flag into the fields. The host
				// and port reach connectionDetails only when OK succeeds.
				Workspace ws = workspaces.getWorkspace(workspace.getText());
				serverHost.setText(ws.getServerHost());
				serverPort.setText(Integer.toString(ws.getServerPort()));
				serverSsl.setSelection(ws.isSsl());
				caLink.setVisible(ws.isSsl());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				return;
			}
		});
		// Names are added before setText because a READ_ONLY Combo ignores setText for a string
		// that is not in its list. Otherwise the current workspace would not be selected.
		for (String name : workspaces.getNames()) {
			workspace.add(name);
		}
		workspace.setText(connectionDetails.getCurrentWorkspace());

		hostLabel = new Label(clientPanel, SWT.NONE);
		hostLabel.setText("&Server :");
		hostLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		serverHost = new Combo(clientPanel, SWT.DROP_DOWN);
		serverHost.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		serverHost.addKeyListener(keyListener);

		serverPort = new Text(clientPanel, SWT.BORDER);
		serverPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		serverPort.addKeyListener(keyListener);
		// Only emptiness is checked while typing, e.g. port "abc" still enables OK. The range
		// check happens in handleOK.
		ModifyListener okUpdater = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateOkButton();
			}
		};
		serverHost.addModifyListener(okUpdater);
		serverPort.addModifyListener(okUpdater);

		serverSsl = new Button(clientPanel, SWT.CHECK);
		serverSsl.setText("Secure");
		serverSsl.setToolTipText("If server is setup with SSL, this option must be checked.");
		serverSsl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		serverSsl.addKeyListener(keyListener);
		// Updates connectionDetails at once and shows the CA link only while SSL is checked.
		serverSsl.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				connectionDetails.setSsl(serverSsl.getSelection());
				caLink.setVisible(serverSsl.getSelection());
			}
		});

		caLink = new Link(clientPanel, SWT.NONE);
		caLink.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		caLink.setText("<a>CA cert</a>");
		// Initial visibility comes from the same preference as the Secure checkbox's initial
		// state, so the two start in step.
		caLink.setVisible(prefs.getBoolean("lfs_ssl", false));
		caLink.setToolTipText("If server is using CA not available on this computer,\n"
				+ "or server is using self signed certificates,\n" + "import them into local trust store directly from this server...");
		caLink.addMouseListener(new MouseAdapter() {
			// The port is validated before parsing, so parseInt here cannot throw. The host text
			// is passed as typed. setUser(true) marks the Jobs API job as user-initiated, so its
			// progress is shown to the user.
			public void mouseDown(MouseEvent e) {
				String host = serverHost.getText();
				if (!validatePortNumber(serverPort.getText())) {
					MessageDialog.openError(parentShell, "Invalid port number", "Port number field must be positive numeric value in range of 1-65535");
					return;
				}
				int port = Integer.parseInt(serverPort.getText());
				CertificateInstallerJob job = new CertificateInstallerJob(parentShell, host, port);
				job.setUser(true);
				job.schedule();
			}
		});

		// A DROP_DOWN combo accepts any text, so the saved host shows even if it is not among the
		// history entries added below.
		serverHost.setText(connectionDetails.getLfsHost());
		serverHost.setToolTipText("Host name or IP address of\nlogFaces server to connect to");
		for (String host : connectionDetails.getHostNames()) {
			serverHost.add(host);
		}

		serverPort.setText(Integer.toString(connectionDetails.getLfsPort()));
		serverPort.setToolTipText("Port where server expects client connections.\n" + "Default is 8050");

		serverSsl.setSelection(prefs.getBoolean("lfs_ssl", false));

		// The details switch to client mode as soon as this panel is built, before any OK.
		connectionDetails.setServerMode(false);
		// Does nothing on the first build because okButton is still null. On later rebuilds it
		// sets OK from the host and port fields.
		updateOkButton();
	}

	private void createServerPanel() {
		// Four columns hold two checkbox/port pairs per row: log4x TCP with syslog TCP, then log4x
		// UDP with syslog UDP.
		GridLayout layout = new GridLayout(4, false);
		layout.verticalSpacing = 10;
		serverPanel = new Composite(modeComposite, SWT.NONE);
		serverPanel.setLayout(layout);
		serverPanel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 4, 1));

		// pgd (50-pixel port fields) and typegd (checkboxes) are each shared by all four controls
		// of their kind.
		GridData pgd = new GridData(SWT.FILL, SWT.FILL, false, false);
		pgd.widthHint = 50;

		GridData typegd = new GridData(SWT.FILL, SWT.FILL, false, false);

		tcpEnabled = new Button(serverPanel, SWT.CHECK);
		tcpEnabled.setText("Log4x TCP port:");
		tcpEnabled.setToolTipText("Use TCP socket receiver for log4j like log sources");
		tcpEnabled.setLayoutData(typegd);
		tcpEnabled.addKeyListener(keyListener);
		tcpEnabled.addSelectionListener(new SelectionAdapter() {
			// Each listener stores its flag in connectionDetails at once, enables the matching
			// port field, focuses it when turned on and recomputes OK. The other three listeners
			// follow the same pattern.
			public void widgetSelected(SelectionEvent e) {
				boolean enabled = tcpEnabled.getSelection();
				connectionDetails.setTcpEnabled(enabled);
				tcpPort.setEnabled(enabled);
				if(enabled) {
					tcpPort.setFocus();
				}
				updateOkButton();
			}
		});

		tcpPort = new Text(serverPanel, SWT.BORDER);
		tcpPort.setLayoutData(pgd);
		tcpPort.addKeyListener(keyListener);

		tcpSysEnabled = new Button(serverPanel, SWT.CHECK);
		tcpSysEnabled.setText("Syslog TCP port:");
		tcpSysEnabled.setToolTipText("Use TCP socket receiver for syslog sources");
		tcpSysEnabled.setLayoutData(typegd);
		tcpSysEnabled.addKeyListener(keyListener);
		tcpSysEnabled.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean enabled = tcpSysEnabled.getSelection();
				connectionDetails.setTcpSysEnabled(enabled);
				tcpSysPort.setEnabled(enabled);
				if(enabled) {
					tcpSysPort.setFocus();
				}
				updateOkButton();
			}
		});

		tcpSysPort = new Text(serverPanel, SWT.BORDER);
		tcpSysPort.setLayoutData(pgd);
		tcpSysPort.addKeyListener(keyListener);

		udpEnabled = new Button(serverPanel, SWT.CHECK);
		udpEnabled.setText("Log4x UDP port:");
		udpEnabled.setToolTipText("Use UDP socket receiver for log4j like log sources");
		udpEnabled.setLayoutData(typegd);
		udpEnabled.addKeyListener(keyListener);
		udpEnabled.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean enabled = udpEnabled.getSelection();
				connectionDetails.setUdpEnabled(enabled);
				udpPort.setEnabled(enabled);
				if(enabled) {
					udpPort.setFocus();
				}
				updateOkButton();
			}
		});

		udpPort = new Text(serverPanel, SWT.BORDER);
		udpPort.addKeyListener(keyListener);
		udpPort.setLayoutData(pgd);

		udpSysEnabled = new Button(serverPanel, SWT.CHECK);
		udpSysEnabled.setText("Syslog UDP port:");
		udpSysEnabled.setToolTipText("Use TCP socket receiver for syslog sources");
		udpSysEnabled.setLayoutData(typegd);
		udpSysEnabled.addKeyListener(keyListener);
		udpSysEnabled.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean enabled = udpSysEnabled.getSelection();
				connectionDetails.setUdpSysEnabled(enabled);
				udpSysPort.setEnabled(enabled);
				if(enabled) {
					udpSysPort.setFocus();
				}
				updateOkButton();
			}
		});

		udpSysPort = new Text(serverPanel, SWT.BORDER);
		udpSysPort.addKeyListener(keyListener);
		udpSysPort.setLayoutData(pgd);

		// setSelection fires no selection event, so the port fields' enabled state is set
		// explicitly below instead of by the listeners.
		tcpEnabled.setSelection(prefs.getBoolean("tcp_enabled", false));
		udpEnabled.setSelection(prefs.getBoolean("udp_enabled", false));
		tcpSysEnabled.setSelection(prefs.getBoolean("tcp_sys_enabled", false));
		udpSysEnabled.setSelection(prefs.getBoolean("udp_sys_enabled", false));

		// Port numbers come from connectionDetails, while the enabled flags come from preferences.
		tcpPort.setText(Integer.toString(connectionDetails.getTcpPort()));
		tcpPort.setEnabled(tcpEnabled.getSelection());
		tcpSysPort.setText(Integer.toString(connectionDetails.getTcpSysPort()));
		tcpSysPort.setEnabled(tcpSysEnabled.getSelection());

		udpPort.setText(Integer.toString(connectionDetails.getUdpPort()));
		udpPort.setEnabled(udpEnabled.getSelection());
		udpSysPort.setText(Integer.toString(connectionDetails.getUdpSysPort()));
		udpSysPort.setEnabled(udpSysEnabled.getSelection());

		// The details switch to server mode as soon as this panel is built.
		connectionDetails.setServerMode(true);
	}

	/**
	 * Handles ok/connect button click. Validates user input and stores login
	 * details in preferences.
	 */
	protected void handleOK() {
		// Client branch: host must be non-empty and the port valid, and only then are workspace,
		// host, port and SSL written. Any failed check returns before save(), so nothing is
		// persisted.
		if (serverMode == false) {
			if (serverHost.getText().length() == 0) {
				MessageDialog.openError(parentShell, "Invalid host name", "Host name field must not be blank.");
				return;
			}

			if (!validatePortNumber(serverPort.getText())) {
				MessageDialog.openError(parentShell, "Invalid port number", "Port number field must be positive numeric value in range of 1-65535");
				return;
			}

			connectionDetails.setCurrentWorkspace(workspace.getText());
			connectionDetails.setLfsHost(serverHost.getText());
			connectionDetails.setLfsPort(Integer.parseInt(serverPort.getText()));
			connectionDetails.setSsl(serverSsl.getSelection());
		} else {
			// At least one of the four listeners must be checked.
			if (!tcpEnabled.getSelection() && !udpEnabled.getSelection() && !tcpSysEnabled.getSelection() && !udpSysEnabled.getSelection()) {
				MessageDialog.openError(parentShell, "Missing input", "Please specify at least one listening port.");
				return;
			}

			// && binds tighter than ||, so the error shows when (TCP on and its port invalid) or
			// (syslog TCP on and its port invalid). TCP errors are reported before UDP ones.
			if (tcpEnabled.getSelection() && !validatePortNumber(tcpPort.getText()) || tcpSysEnabled.getSelection() && !validatePortNumber(tcpSysPort.getText())) {
				MessageDialog.openError(parentShell, "Invalid TCP port number", "Port number field must be positive numeric value in range of 1-65535");
				return;
			}

			if (udpEnabled.getSelection() && !validatePortNumber(udpPort.getText()) || udpSysEnabled.getSelection() && !validatePortNumber(udpSysPort.getText())) {
				MessageDialog.openError(parentShell, "Invalid UDP port number", "Port number field must be positive numeric value in range of 1-65535");
				return;
			}

			connectionDetails.setTcpEnabled(tcpEnabled.getSelection());
			connectionDetails.setTcpSysEnabled(tcpSysEnabled.getSelection());
			// Ports are stored whenever their text is valid, even for disabled listeners. An
			// unchecked field holding "abc" raises no error and keeps the previously stored port.
			if (validatePortNumber(tcpPort.getText())) {
				connectionDetails.setTcpPort(Integer.parseInt(tcpPort.getText()));
			}
			if (validatePortNumber(tcpSysPort.getText())) {
				connectionDetails.setTcpSysPort(Integer.parseInt(tcpSysPort.getText()));
			}

			connectionDetails.setUdpEnabled(udpEnabled.getSelection());
			connectionDetails.setUdpSysEnabled(udpSysEnabled.getSelection());
			if (validatePortNumber(udpPort.getText())) {
				connectionDetails.setUdpPort(Integer.parseInt(udpPort.getText()));
			}
			if (validatePortNumber(udpSysPort.getText())) {
				connectionDetails.setUdpSysPort(Integer.parseInt(udpSysPort.getText()));
			}
		}
		// Reached only after every check in the active branch has passed.
		connectionDetails.save();
		caller.activate();
	}

	/**
	 * Checks if OK button should be enabled.
	 */
	private void updateOkButton() {
		// Guards the first panel build, which runs before okButton is created, and any later call
		// after disposal.
		if (okButton == null || okButton.isDisposed()) {
			return;
		}
		if (serverMode) {
			// Server mode: OK is enabled if at least one listener checkbox is checked.
			okButton.setEnabled(udpEnabled.getSelection() || tcpEnabled.getSelection() || udpSysEnabled.getSelection() || tcpSysEnabled.getSelection());
		} else {
			// Client mode: OK is enabled if host and port are both non-empty.
			okButton.setEnabled(!serverHost.getText().isEmpty() && !serverPort.getText().isEmpty());
		}
	}

	/**
	 * Key listener shared by the panel's controls: enter starts, escape closes
	 * the application.
	 */
	class ThisKeyListener implements KeyListener {
		/**
		 * Calls handleOK directly without looking at the OK button's enabled state. handleOK
		 * repeats its own checks.
		 */
		public void keyPressed(KeyEvent e) {
			if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
				handleOK();
			} else if (e.keyCode == SWT.ESC) {
				// Ends the whole process with status 0 rather than calling caller.cancel().
				System.exit(0);
			}
		}

		public void keyReleased(KeyEvent e) {
		}
	};

	/**
	 * Returns true only for integers 1 to 65535. For example, "8050" is true, while "0" and
	 * "65536" fail the range test. "", " 80", "80a" and null make parseInt throw, which is caught,
	 * so they return false.
	 */
	private boolean validatePortNumber(String text) {
		try {
			int num = Integer.parseInt(text);
			if (num <= 0 || num > 65535) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
