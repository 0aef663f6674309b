/*
 * Asks the user either to connect to a remote server by host and port, or to run a local server
 * listening on TCP and/or UDP ports. The starting mode comes from the "server_mode" preference.
 * Two radio buttons switch modes by disposing the current panel and building the other inside the
 * shared composite. Each panel builder records the mode in serverMode and in the ConnectionDetails
 * object, and okPressed branches on that flag to validate only the visible fields. On success it
 * copies the fields into ConnectionDetails, saves it, and closes; the caller then reads the result
 * through getConnectionDetails. Window icons are created in configureShell and disposed in close.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.net.ConnectionDetails;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.branding.IProductConstants;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ConnectionDialog extends Dialog {
    /**
     * Text field for host name
     */
    private Text serverHost;

    /**
     * Text field for port number
     */
    private Text serverPort;

    /**
     * Text field for server UDP port
     */
    private Text udpPort;

    /**
     * Text field for server TCP port
     */
    private Text tcpPort;

    /**
     * TCP checkbox
     */
    private Button tcpEnabled;

    /**
     * UDP checkbox
     */
    private Button udpEnabled;

    /**
     * Auto login checkbox
     */
    private Button autoLogin;

    /**
     * Server address label
     */
    private Label hostLabel;

    /**
     * Server port label
     */
    private Label portLabel;

    /**
     * Primary composite to host client or server panel
     */
    private Composite composite;

    /**
     * Composite that hosts configuration details for connecting to remote server
     */
    private Composite clientPanel;

    /**
     * Composite that hosts configuration details for running as embedded server
     */
    private Composite serverPanel;

    /**
     * If dialog is in server mode
     */
    private boolean serverMode;

    /**
     * Class to return connection settings
     */
    private ConnectionDetails connectionDetails;

    /**
     * Display images
     */
    private Image[] images;

    /**
     * Logfaces client preferences
     */
    private IEclipsePreferences prefs = Application.getPrefs();

    /**
     * Create new instance of connection dialog. The connection details will be provided as soon as dialog is closed.
     *
     * @param parentShell Parent Shell for this dialog
     */
    public ConnectionDialog(Shell parentShell) {
        super(parentShell);
        // Building the details from the preferences pre-fills host, ports and flags with their
        // stored values before any widget exists.
        connectionDetails = new ConnectionDetails(prefs);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Connect to logFaces Server");

        // getProduct returns null when no product is defined, and the property below may be
        // absent; in either case no icons are set and images stays null.
        IProduct product = Platform.getProduct();
        String icon;
        if (product != null) {
            String[] iconPaths = parseCSL(product.getProperty(IProductConstants.WINDOW_IMAGES));
            if (iconPaths != null && iconPaths.length > 0) {
                images = new Image[iconPaths.length];
                for (int i = 0; i < iconPaths.length; i++) {
                    icon = iconPaths[i];
                    // Each path is resolved inside the product's defining bundle.
                    // createImage(true) yields the default missing image instead of null when a
                    // path cannot be loaded, so every array slot holds a disposable image.
                    ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(product.getDefiningBundle().getSymbolicName(), icon);
                    images[i] = descriptor.createImage(true);
                }
                shell.setImages(images);
            }
        }
    }

    /**
     * Parse comma separated line into array of strings
     *
     * @param s comma separated string
     * @return array of strings or <code>null</code> if supplied string is <code>null</code>
     */
    public static String[] parseCSL(String s) {
        // Splits on commas and trims each piece, so " a.gif, b.gif " gives ["a.gif", "b.gif"].
        // StringTokenizer skips empty pieces, so "a,,b" gives two entries and an empty string
        // gives an empty array, not null.
        if (s == null) return null;
        StringTokenizer tok = new StringTokenizer(s, ",");
        ArrayList res = new ArrayList(10);
        while (tok.hasMoreTokens()) {
            res.add(tok.nextToken().trim());
        }
        return (String[]) res.toArray(new String[res.size()]);
    }

    /**
     * Dispose icons
     */
    public boolean close() {
        // images is non-null only when configureShell found icon paths. The images are disposed
        // before the base close disposes the shell.
        if (images != null) {
            for (int i = 0; i < images.length; i++) images[i].dispose();
        }
        return super.close();
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        /* get mode */
        serverMode = prefs.getBoolean("server_mode", false);
        /* create composite that will host either client or server panel */
        composite = new Composite(parent, SWT.NONE);
        // Two columns, so the two radio buttons sit side by side in the first row and each mode
        // panel, spanning both columns, sits below them.
        composite.setLayout(new GridLayout(2, false));

        final Button clientModeButton = new Button(composite, SWT.RADIO);
        // Both radios share one parent, so SWT treats them as one group.
        clientModeButton.setSelection(!serverMode);
        clientModeButton.setText("Client mode");
        clientModeButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 10));
        clientModeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // SWT sends a selection event to the radio being turned off as well as to the one
                // turned on. This check acts only for the newly selected button, so the panel is
                // swapped once per switch.
                if (clientModeButton.getSelection()) {
                    /* destroy server UI and create client panel */
                    serverPanel.dispose();
                    // Clearing the reference after dispose means no later code can reach the
                    // disposed panel. createClientPanel below also resets serverMode to false.
                    serverPanel = null;
                    createClientPanel();
                    // layout is needed so the new panel gets a size and position. Without it the
                    // freshly created child would not show.
                    composite.layout();
                    composite.redraw();
                }
            }
        });

        final Button serverModeButton = new Button(composite, SWT.RADIO);
        serverModeButton.setSelection(serverMode);
        serverModeButton.setText("Server mode");
        serverModeButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 10));
        serverModeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (serverModeButton.getSelection()) {
                    /* destroy client UI and create server panel */
                    clientPanel.dispose();
                    clientPanel = null;
                    createServerPanel();
                    composite.layout();
                    composite.redraw();
                }
            }
        });

        // The first panel follows the stored mode. Each builder also retitles the shell, replacing
        // the title set in configureShell.
        if (serverMode) {
            createServerPanel();
        } else {
            createClientPanel();
        }
        return composite;
    }

    /**
     * Create connection details panel
     */
    private void createClientPanel() {
        getShell().setText("Connect to remote logFaces server");
        clientPanel = new Composite(composite, SWT.NONE);
        clientPanel.setLayout(new GridLayout(2, false));
        // The panel spans both columns of the outer grid, below the two radio buttons.
        clientPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

        hostLabel = new Label(clientPanel, SWT.NONE);
        // The ampersand marks the following letter as the keyboard mnemonic.
        hostLabel.setText("&Server host:");
        hostLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
        serverHost = new Text(clientPanel, SWT.BORDER);
        serverHost.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        portLabel = new Label(clientPanel, SWT.NONE);
        portLabel.setText("&Server port:");
        portLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
        serverPort = new Text(clientPanel, SWT.BORDER);
        serverPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        autoLogin = new Button(clientPanel, SWT.CHECK);
        autoLogin.setText("Use these settings automatically and don't ask me again");
        autoLogin.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, true, true, 2, 10));
        autoLogin.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Auto-login is pushed into the details on each click, while host and port are
                // copied only in okPressed after validation.
                connectionDetails.setAutoLogin(autoLogin.getSelection());
            }
        });

        // Text fields are seeded from the details object, but the auto-login box is seeded from
        // the "lfs_auto_connect" preference directly.
        serverHost.setText(connectionDetails.getLfsHost());
        serverPort.setText(Integer.toString(connectionDetails.getLfsPort()));
        autoLogin.setSelection(prefs.getBoolean("lfs_auto_connect", false));

        serverMode = false;
        // okPressed uses this flag to choose which fields to validate, so it must match the panel
        // on screen.
        connectionDetails.setServerMode(serverMode);
    }

    /**
     * Create fields for running as compact server
     */
    private void createServerPanel() {
        getShell().setText("Run as compact logFaces server");
        serverPanel = new Composite(composite, SWT.NONE);
        serverPanel.setLayout(new GridLayout(2, false));
        serverPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

        tcpEnabled = new Button(serverPanel, SWT.CHECK);
        tcpEnabled.setText("Enable TCP reception using port: ");
        tcpEnabled.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
        tcpEnabled.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                connectionDetails.setTcpEnabled(tcpEnabled.getSelection());
                // Keeps the port field usable only while its checkbox is ticked, and mirrors the
                // flag into the details.
                tcpPort.setEnabled(tcpEnabled.getSelection());
            }
        });
        tcpPort = new Text(serverPanel, SWT.BORDER);
        tcpPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        udpEnabled = new Button(serverPanel, SWT.CHECK);
        udpEnabled.setText("Enable UDP reception using port: ");
        udpEnabled.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
        udpEnabled.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                connectionDetails.setUdpEnabled(udpEnabled.getSelection());
                udpPort.setEnabled(udpEnabled.getSelection());
            }
        });
        udpPort = new Text(serverPanel, SWT.BORDER);
        udpPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        autoLogin = new Button(serverPanel, SWT.CHECK);
        autoLogin.setText("Use these settings automatically and don't ask me again");
        autoLogin.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, true, true, 2, 10));
        autoLogin.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                connectionDetails.setAutoLogin(autoLogin.getSelection());
            }
        });

        // setSelection does not fire selection events, so the listeners above do not run here.
        // That is why the port fields' enabled state is set explicitly just below.
        tcpEnabled.setSelection(prefs.getBoolean("tcp_enabled", false));
        udpEnabled.setSelection(prefs.getBoolean("udp_enabled", false));
        tcpPort.setText(Integer.toString(connectionDetails.getTcpPort()));
        tcpPort.setEnabled(tcpEnabled.getSelection());
        udpPort.setText(Integer.toString(connectionDetails.getUdpPort()));
        udpPort.setEnabled(udpEnabled.getSelection());
        autoLogin.setSelection(prefs.getBoolean("lfs_auto_connect", false));

        serverMode = true;
        connectionDetails.setServerMode(serverMode);
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button is relabelled Connect and stays the default button, so Enter triggers
        // okPressed.
        createButton(parent, IDialogConstants.OK_ID, "&Connect", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Validate input and push data to details object. If validation did not pass, display validation error message box and do not perform close.
     */
    protected void okPressed() {
        // Client branch. Any failed check shows an error and returns without calling the base
        // method, so the dialog stays open with the user's input.
        if (!serverMode) {
            if (serverHost.getText().length() == 0) {
                MessageDialog.openError(getShell(), "Invalid host name", "Host name field must not be blank.");
                return;
            }
            if (!validatePortNumber(serverPort.getText())) {
                MessageDialog.openError(getShell(), "Invalid port number", "Port number field must be positive numeric value in range of 1-65000");
                return;
            }
            connectionDetails.setLfsHost(serverHost.getText());
            // parseInt cannot throw here because validatePortNumber has just accepted the same
            // text.
            connectionDetails.setLfsPort(Integer.parseInt(serverPort.getText()));
            connectionDetails.save();
        } else {
            // At least one transport must be ticked. Only ticked transports have their port text
            // checked.
            if (!tcpEnabled.getSelection() && !udpEnabled.getSelection()) {
                MessageDialog.openError(getShell(), "Missing input", "Please specify at least one listening port.");
                return;
            }
            if (tcpEnabled.getSelection() && !validatePortNumber(tcpPort.getText())) {
                MessageDialog.openError(getShell(), "Invalid TCP port number", "Port number field must be positive numeric value in range of 1-65000");
                return;
            }

            if (udpEnabled.getSelection() && !validatePortNumber(udpPort.getText())) {
                MessageDialog.openError(getShell(), "Invalid UDP port number", "Port number field must be positive numeric value in range of 1-65000");
                return;
            }

            connectionDetails.setTcpEnabled(tcpEnabled.getSelection());
            // Ports are stored whenever the text is valid, even for an unticked transport. Invalid
            // text in an unticked field is skipped and leaves the previous port. For example, with
            // TCP unticked and "abc" in its field, the stored TCP port does not change.
            if (validatePortNumber(tcpPort.getText())) connectionDetails.setTcpPort(Integer.parseInt(tcpPort.getText()));
            connectionDetails.setUdpEnabled(udpEnabled.getSelection());
            if (validatePortNumber(udpPort.getText())) connectionDetails.setUdpPort(Integer.parseInt(udpPort.getText()));
            connectionDetails.save();
        }

        // Reached only after validation and save succeed. The base method sets the OK return code
        // and closes the dialog.
        super.okPressed();
    }

    /**
     * Get settings
     *
     * @return connection details
     */
    public ConnectionDetails getConnectionDetails() {
        // Returns the same object the listeners and okPressed have been writing into; its fields
        // reflect the dialog's result after open returns OK.
        return connectionDetails;
    }

    /**
     * Input validation methods
     */
    private boolean validatePortNumber(String portNumber) {
        // Accepts ports 1 through 64999. "0" and "65000" fail the range test. Empty or non-numeric
        // text such as "abc" throws NumberFormatException, which is caught and returns false.
        try {
            int port = Integer.parseInt(portNumber);
            if (port <= 0 || port >= 65000) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
