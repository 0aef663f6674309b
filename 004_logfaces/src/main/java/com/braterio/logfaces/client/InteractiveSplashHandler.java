/*
 * Shows a connection form on the splash screen, saves the chosen client or server settings, and
 * connects on a background thread, keeping init from returning until the connection succeeds. On
 * Windows the form is built into the splash shell itself; on other platforms a ConnectionDialog is
 * opened instead. The worker thread reports back only through the connected and failure fields,
 * then wakes the display so the polling event loop rechecks them. A failure shows an error and
 * brings the form or dialog back for another try. Cancel closes the display and ends the JVM.
 */
package com.braterio.logfaces.client;

import com.braterio.logfaces.client.dialogs.ConnectionDialog;
import com.braterio.logfaces.client.net.ConnectionDetails;
import com.braterio.logfaces.client.net.LfsConnector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.splash.BasicSplashHandler;

public class InteractiveSplashHandler extends BasicSplashHandler {
	private Text serverHost;
	private Text serverPort;
	private Text udpPort;
	private Text tcpPort;
	private Button tcpEnabled;
	private Button udpEnabled;
	private Button autostart;
	private Button okButton;
	private Button cancelButton;
	private Label hostLabel;
	private Label portLabel;

	/**
	 * Outer form holding every widget; only createUI assigns it, so it stays null when the dialog
	 * path is used.
	 */
	private Composite parent;
	private Composite composite;
	/**
	 * At most one of clientPanel and serverPanel is non-null: the mode buttons dispose one before
	 * building the other.
	 */
	private Composite clientPanel;
	private Composite serverPanel;

	private ConnectionDetails connectionDetails;

	private IEclipsePreferences prefs;
	FontRegistry fontRegistry;

	private static final int F_BUTTON_WIDTH_HINT = 80;
	private static final int F_COLUMN_COUNT = 1;

	/**
	 * Set by createClientPanel or createServerPanel; handleOK uses it to decide which fields to
	 * validate and save.
	 */
	private boolean serverMode;
	/**
	 * Written by the connection thread in initialize and read by the event loops on the UI thread
	 * after each wake.
	 */
	private boolean connected = false;
	private Exception failure = null;

	/**
	 * Gets the preferences from Application and wraps them in ConnectionDetails. Also registers
	 * the "system" font that every widget below uses.
	 */
	public InteractiveSplashHandler() {	
		prefs = Application.getPrefs();
		connectionDetails = new ConnectionDetails(prefs);
		fontRegistry = new FontRegistry(Display.getCurrent());
		fontRegistry.put("system", new FontData[] { new FontData("Tahoma", 8,
				SWT.NONE) });


	}

	public void init(Shell shell) {
		super.init(shell);
		shell.setLayout(new FillLayout());
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		// Area of the splash where the base handler draws progress messages.
		setMessageRect(new Rectangle(150, 140, 300, 50));
		if(Application.isWindows())
			createUI();

		shell.layout(true, true);
		// init blocks here until connected becomes true, so startup cannot continue past the
		// splash without a connection.
		if(Application.isWindows())
			doSmoothEventLoop();
		else
			doDialogEventLoop();
	}

	
	private void doSmoothEventLoop(){
		final IProgressMonitor monitor = getBundleProgressMonitor();
		// With auto-login the saved settings are used at once and the form stays hidden. Otherwise
		// the form is shown with focus on the OK button.
		if (connectionDetails.isAutoLogin()) {
			new Thread(new Runnable() {
				public void run() {
					initialize(monitor);
				}
			}).start();
		}
		else{
			parent.setVisible(true);
			okButton.forceFocus();
		}

		final Shell splash = getSplash();
		// Pumps UI events until initialize reports success. A failure is shown once, the form is
		// re-shown, and failure is cleared so the next attempt starts clean.
		while (!this.connected) {
			if (this.failure != null) {
				monitor.subTask("");
				MessageDialog.openError(getSplash(),
						"Initialization failed",
						this.failure
						.getMessage());
				this.parent.setVisible(true);
				this.failure = null;
			}
			// Sleeps until an event arrives or initialize calls wake.
			if (!splash.getDisplay().readAndDispatch())
				splash.getDisplay().sleep();
		}
	}
	
	private void doDialogEventLoop(){
		final IProgressMonitor monitor = getBundleProgressMonitor();
		//Show the dialog unless auto login is enabled
		boolean showDialog = true;
		// Auto-login skips the first dialog. If that attempt fails, showDialog is set below and
		// the dialog appears on the next pass.
		if (connectionDetails.isAutoLogin()) {
			showDialog = false;
			new Thread(new Runnable() {
				public void run() {
					initialize(monitor);
				}
			}).start();
		}

		final Shell splash = getSplash();
		while (!this.connected) {
			if(showDialog){
				showDialog = false;
				ConnectionDialog logonDialog = new ConnectionDialog(splash);
				// If the dialog is not confirmed, handleCancel exits the JVM, so the connection
				// thread below is only started after OK.
				if (logonDialog.open() != Window.OK) {
					handleCancel();				
				}
				new Thread(new Runnable() {
					public void run() {
						initialize(monitor);
					}
				}).start();
					
			}

			if (this.failure != null) {
				monitor.subTask("");
				MessageDialog.openError(getSplash(),
						"Initialization failed",
						this.failure
						.getMessage());
				this.failure = null;
				// Setting this reopens the dialog on the next loop pass.
				showDialog = true; //try again
			}
			if (!splash.getDisplay().readAndDispatch())
				splash.getDisplay().sleep();
		}
	}
	
	
	/**
	 * Does not return: the display is closed, then the process exits with status 0.
	 */
	private void handleCancel(){
		getSplash().getDisplay().close();
		System.exit(0);		
	}
	
	

	private void createUI() {

		this.parent = new Composite(getSplash(), 3072);
			
		this.parent.setFont(fontRegistry.get("system"));
		
		GridLayout layout = new GridLayout(F_COLUMN_COUNT, false);
		this.parent.setLayoutData(new GridData(4, 4, true, true, 2, 1));
		this.parent.setLayout(layout);
		// Starts hidden. doSmoothEventLoop shows it unless auto-login is on, and the loop re-shows
		// it after a failure.
		this.parent.setVisible(false);

		// Empty spacer with a preferred height of 100 that pushes the controls down the splash.
		Composite emptyArea = new Composite(this.parent, 0);
		GridData data = new GridData(4, 4, true, true);
		data.horizontalSpan = 1;
		data.heightHint = 100;
		emptyArea.setLayoutData(data);

		// The saved mode decides which panel is built first and whether OK reads "Start" or
		// "Connect".
		this.serverMode = prefs.getBoolean("server_mode", false);

		this.composite = new Composite(this.parent, 0);
		this.composite.setLayoutData(new GridData(4, 4, false, true));
		this.composite.setLayout(new GridLayout(2, false));
		this.composite.setFont(fontRegistry.get("system"));

		final Button clientModeButton = new Button(this.composite, 16);
		clientModeButton.setFont(fontRegistry.get("system"));
		clientModeButton.setSelection(!this.serverMode);
		clientModeButton.setText("Client mode");
		clientModeButton.setLayoutData(new GridData(1, 2, false, false, 1, 1));
		clientModeButton.addKeyListener(new EnterKeyListener());

		// Acts only when leaving server mode (serverPanel non-null), so clicking the mode already
		// shown does nothing. Otherwise it swaps the panels, relabels OK and relays out the
		// composite.
		clientModeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (clientModeButton.getSelection()
						&& InteractiveSplashHandler.this.serverPanel != null) {
					okButton.setText("Connect");
					InteractiveSplashHandler.this.serverPanel.dispose();
					InteractiveSplashHandler.this.serverPanel = null;
					createClientPanel();
					composite.layout();
					composite.redraw();
				}
			}
		});
		final Button serverModeButton = new Button(this.composite, 16);
		serverModeButton.setFont(fontRegistry.get("system"));
		serverModeButton.setSelection(this.serverMode);
		serverModeButton.setText("Server mode");
		serverModeButton.setLayoutData(new GridData(1, 2, false, false, 1, 1));
		serverModeButton.addKeyListener(new EnterKeyListener());

		// Mirror of the client handler: acts only when a client panel exists, and it swaps in the
		// server panel.
		serverModeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (serverModeButton.getSelection()
						&& InteractiveSplashHandler.this.clientPanel != null) {
					okButton.setText("Start");
					InteractiveSplashHandler.this.clientPanel.dispose();
					InteractiveSplashHandler.this.clientPanel = null;
					createServerPanel();
					composite.layout();
					composite.redraw();
				}
			}
		});
		if (this.serverMode)
			createServerPanel();
		else {
			createClientPanel();
		}

		Composite panel = new Composite(this.parent, 0);

		panel.setFont(fontRegistry.get("system"));
		panel.setLayout(new GridLayout(2, false));
		panel.setLayoutData(new GridData(16777224, 0, false, false));

		// okButton is created after the first panel, but the mode listeners only touch it on later
		// clicks, so it exists by then.
		this.okButton = new Button(panel, 8);
		this.okButton.setFont(fontRegistry.get("system"));
		if (this.serverMode)
			this.okButton.setText("Start");
		else {
			this.okButton.setText("Connect");
		}
		GridData data2 = new GridData(0, 0, false, false);
		data2.widthHint = 80;
		this.okButton.setLayoutData(data2);
		this.okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleOK();
			}
		});
		this.cancelButton = new Button(panel, 8);
		this.cancelButton.setFont(fontRegistry.get("system"));
		this.cancelButton.setText("Cancel");
		GridData cancelGridData = new GridData(0, 0, false, false);
		cancelGridData.widthHint = 80;
		this.cancelButton.setLayoutData(cancelGridData);
		this.cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleCancel();
			}

		});
	}

	/**
	 * Builds the host and port fields from the values in connectionDetails. It also switches
	 * serverMode and the connectionDetails mode to client, so building a panel is what selects the
	 * mode.
	 */
	private void createClientPanel() {
		this.clientPanel = new Composite(this.composite, 0);
		this.clientPanel.setLayout(new GridLayout(2, false));
		this.clientPanel.setLayoutData(new GridData(4, 4, true, true, 2, 1));

		this.hostLabel = new Label(this.clientPanel, 0);
		this.hostLabel.setText("&Connect to :");
		this.hostLabel.setFont(fontRegistry.get("system"));
		this.hostLabel.setLayoutData(new GridData(3, 2, false, false));

		this.serverHost = new Text(this.clientPanel, 2048);
		this.serverHost.setFont(fontRegistry.get("system"));
		this.serverHost.setFont(fontRegistry.get("system"));
		this.serverHost.setLayoutData(new GridData(4, 4, true, false));
		this.serverHost.addKeyListener(new EnterKeyListener());

		this.portLabel = new Label(this.clientPanel, 0);
		this.portLabel.setText("&Using port :");
		this.portLabel.setFont(fontRegistry.get("system"));
		this.portLabel.setLayoutData(new GridData(3, 2, false, false));

		this.serverPort = new Text(this.clientPanel, 2048);
		this.serverPort.setFont(fontRegistry.get("system"));
		this.serverPort.setLayoutData(new GridData(4, 4, true, false));
		this.serverPort.addKeyListener(new EnterKeyListener());

		// autostart is shared with createServerPanel; whichever panel was built last owns it.
		this.autostart = new Button(this.clientPanel, 32);
		this.autostart.setText("Use these settings automatically next time");
		this.autostart.setFont(fontRegistry.get("system"));
		this.autostart.setLayoutData(new GridData(1, 16777216, true, true, 2, 1));
		this.autostart.addKeyListener(new EnterKeyListener());

		// The checkbox writes auto-login into connectionDetails as soon as it is clicked, not when
		// OK is pressed.
		this.autostart.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				InteractiveSplashHandler.this.connectionDetails
				.setAutoLogin(InteractiveSplashHandler.this.autostart
						.getSelection());
			}
		});
		this.serverHost.setText(this.connectionDetails.getLfsHost());
		this.serverPort.setText(Integer.toString(this.connectionDetails
				.getLfsPort()));
		this.autostart.setSelection(this.prefs.getBoolean("lfs_auto_connect",
				false));
		this.serverMode = false;
		this.connectionDetails.setServerMode(this.serverMode);
	}

	/**
	 * Builds the TCP and UDP checkboxes with their port fields, read from the preferences and
	 * connectionDetails. It also switches the mode to server.
	 */
	private void createServerPanel() {
		this.serverPanel = new Composite(this.composite, 0);
		this.serverPanel.setLayout(new GridLayout(2, false));
		this.serverPanel.setLayoutData(new GridData(4, 4, true, true, 2, 1));

		this.tcpEnabled = new Button(this.serverPanel, 32);
		this.tcpEnabled.setFont(fontRegistry.get("system"));
		this.tcpEnabled.setText("Enable TCP reception using port: ");
		this.tcpEnabled.setLayoutData(new GridData(1, 2, false, false));
		this.tcpEnabled.addKeyListener(new EnterKeyListener());

		// Keeps the port field editable only while its checkbox is checked; the checkbox state
		// also goes straight into connectionDetails.
		this.tcpEnabled.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				InteractiveSplashHandler.this.connectionDetails
				.setTcpEnabled(InteractiveSplashHandler.this.tcpEnabled
						.getSelection());
				InteractiveSplashHandler.this.tcpPort
				.setEnabled(InteractiveSplashHandler.this.tcpEnabled
						.getSelection());
			}
		});
		this.tcpPort = new Text(this.serverPanel, 2048);
		this.tcpPort.setFont(fontRegistry.get("system"));
		this.tcpPort.setLayoutData(new GridData(4, 4, true, false));
		this.tcpPort.addKeyListener(new EnterKeyListener());

		this.udpEnabled = new Button(this.serverPanel, 32);
		this.udpEnabled.setFont(fontRegistry.get("system"));
		this.udpEnabled.setText("Enable UDP reception using port: ");
		this.udpEnabled.setLayoutData(new GridData(1, 2, false, false));
		this.udpEnabled.addKeyListener(new EnterKeyListener());

		this.udpEnabled.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				InteractiveSplashHandler.this.connectionDetails
				.setUdpEnabled(InteractiveSplashHandler.this.udpEnabled
						.getSelection());
				InteractiveSplashHandler.this.udpPort
				.setEnabled(InteractiveSplashHandler.this.udpEnabled
						.getSelection());
			}
		});
		this.udpPort = new Text(this.serverPanel, 2048);
		this.udpPort.setFont(fontRegistry.get("system"));
		this.udpPort.addKeyListener(new EnterKeyListener());
		this.udpPort.setLayoutData(new GridData(4, 4, true, false));
		this.autostart = new Button(this.serverPanel, 32);
		this.autostart.setFont(fontRegistry.get("system"));
		this.autostart.setText("Use these settings automatically next time");
		this.autostart.setLayoutData(new GridData(1, 16777216, true, true, 2, 1));
		this.autostart.addKeyListener(new EnterKeyListener());
		this.autostart.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				InteractiveSplashHandler.this.connectionDetails
				.setAutoLogin(InteractiveSplashHandler.this.autostart
						.getSelection());
			}
		});
		this.tcpEnabled.setSelection(this.prefs.getBoolean("tcp_enabled", false));
		this.udpEnabled.setSelection(this.prefs.getBoolean("udp_enabled", false));

		this.tcpPort.setText(Integer.toString(this.connectionDetails
				.getTcpPort()));
		// The initial enabled state follows the saved checkbox preference, matching what the
		// listener does later.
		this.tcpPort.setEnabled(this.tcpEnabled.getSelection());
		this.udpPort.setText(Integer.toString(this.connectionDetails
				.getUdpPort()));
		this.udpPort.setEnabled(this.udpEnabled.getSelection());
		this.autostart.setSelection(this.prefs.getBoolean("lfs_auto_connect",
				false));
		this.serverMode = true;
		this.connectionDetails.setServerMode(this.serverMode);
	}

	/**
	 * Reached from the OK button and from EnterKeyListener. Each failed check shows an error and
	 * returns before anything is saved. Once all checks pass, the fields are copied into
	 * connectionDetails and saved, the form is hidden, and a connection thread is started.
	 */
	protected void handleOK() {
		if (!this.serverMode) {
			if (this.serverHost.getText().length() == 0) {
				MessageDialog
				.openError(
						getSplash(),
						"Invalid host name",
						"Host name field must not be blank.");
				return;
			}
			if (!validatePortNumber(this.serverPort.getText())) {
				MessageDialog.openError(getSplash(),
						"Invalid port number",
						"Port number field must be positive numeric value in range of 1-65000");
				return;
			}

			this.connectionDetails.setLfsHost(this.serverHost.getText());
			this.connectionDetails.setLfsPort(Integer
					.parseInt(this.serverPort.getText()));
			this.connectionDetails.save();
		} 
		else {
			// Server mode needs at least one listener; each enabled protocol's port is then
			// checked separately.
			if ((!this.tcpEnabled.getSelection())
					&& (!this.udpEnabled.getSelection())) {
				MessageDialog.openError(getSplash(),
						"Missing input",
						"Please specify at least one listening port.");
				return;
			}
			if ((this.tcpEnabled.getSelection())
					&& (!validatePortNumber(this.tcpPort.getText()))) {
				MessageDialog.openError(getSplash(),
						"Invalid TCP port number",
						"Port number field must be positive numeric value in range of 1-65000");
				return;
			}
			if ((this.udpEnabled.getSelection())
					&& (!validatePortNumber(this.udpPort.getText()))) {
				MessageDialog.openError(getSplash(),
						"Invalid UDP port number",
						"Port number field must be positive numeric value in range of 1-65000");
				return;
			}

			this.connectionDetails.setTcpEnabled(this.tcpEnabled
					.getSelection());
			this.connectionDetails.setTcpPort(Integer.parseInt(this.tcpPort
					.getText()));
			this.connectionDetails.setUdpEnabled(this.udpEnabled
					.getSelection());
			this.connectionDetails.setUdpPort(Integer.parseInt(this.udpPort
					.getText()));
			this.connectionDetails.save();
		}
		// Hides the form so only the splash progress shows while connecting; the event loop shows
		// it again on failure.
		this.parent.setVisible(false);
		final IProgressMonitor monitor = getBundleProgressMonitor();
		new Thread(new Runnable() {
			public void run() {
				initialize(monitor);
			}
		}).start();
	}

	/**
	 * Accepts only integers from 1 to 64999. For example "8080" passes, while "0", "65000" and
	 * "abc" fail; a parse exception is swallowed and treated as invalid.
	 */
	private boolean validatePortNumber(String p) {
		try {
			int portNumber = Integer.parseInt(p);
			if ((portNumber <= 0) || (portNumber >= 65000))
				return false;
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Runs on a worker thread. It sets exactly one of connected or failure, then wakes the display
	 * so the loop stops sleeping and sees the result.
	 */
	private void initialize(IProgressMonitor monitor) {
		try {
			LfsConnector.getInstance().connect(monitor);
			this.connected = true;
			getSplash().getDisplay().wake();
		} catch (Exception e) {
			this.failure = e;
			getSplash().getDisplay().wake();
		}
	}

	/**
	 * Added to each input and mode button so that key code 13 (carriage return), or the other code
	 * listed below, submits the form like OK.
	 */
	class EnterKeyListener implements KeyListener {
		EnterKeyListener() {
		}

		public void keyPressed(KeyEvent event) {
			if ((event.keyCode == 13) || (event.keyCode == 16777296))
				handleOK();
		}

		public void keyReleased(KeyEvent event) {
		}
	}
}
