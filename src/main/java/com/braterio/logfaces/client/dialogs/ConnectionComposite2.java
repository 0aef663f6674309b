/*
 * Shows a connection form in one of two modes: connecting as a client to a server host and port,
 * or starting as a server that listens on up to four TCP and UDP ports. create() builds a fixed
 * frame around a mode composite, and buildMainComposite() swaps the client or server panel into it
 * whenever the radio choice changes. Initial values come from the preferences and the shared
 * ConnectionDetails. Confirming, by the OK button or Enter, validates the visible panel, copies
 * its values into ConnectionDetails, saves them and calls caller.activate(). Cancel hands control
 * back through caller.cancel().
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.jobs.CertificateInstallerJob;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.net.ConnectionDetails;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.util.Revision;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConnectionComposite2 extends Composite {

  /**
   * Only read here, for initial values: the mode, auto-start, the Secure flag and the four
   * listener checkboxes.
   */
  private IEclipsePreferences prefs;
  /**
   * Shared with the caller. Checkbox listeners write into it right away, handleOK writes the rest,
   * and nothing is persisted until save() runs on a successful OK.
   */
  private ConnectionDetails connectionDetails;
  /**
   * Chooses which panel buildMainComposite builds, which branch handleOK and updateOkButton take,
   * and whether the OK label reads Start or Connect.
   */
  private boolean serverMode;
  /**
   * The port fields and listener checkboxes exist only while the server panel is built. After a
   * switch to client mode they refer to disposed widgets, so only server-mode code reads them.
   */
  private Text serverPort;
  private Text udpPort;
  private Text udpSysPort;
  private Text tcpPort;
  private Text tcpSysPort;
  /**
   * These fields belong to the client panel and are left pointing at disposed widgets once the
   * server panel replaces it. handleOK reads them only when serverMode is false.
   */
  private Combo serverHost;
  private Combo workspace;
  private Button tcpEnabled;
  private Button tcpSysEnabled;
  private Button udpEnabled;
  private Button udpSysEnabled;
  private Button serverSsl;
  private Button okButton;
  private Button cancelButton;
  private Link caLink;
  private Label hostLabel;
  private Label workspaceLabel;
  private Composite content;
  private Composite modeComposite;
  private Composite clientPanel;
  private Composite serverPanel;
  /**
   * One instance is shared by most input widgets, so Enter and Escape act the same wherever the
   * focus is.
   */
  private ThisKeyListener keyListener = new ThisKeyListener();
  private Shell parentShell;
  private WorkspaceHolder workspaces;
  /**
   * Receives activate() after a validated OK and cancel() from the Cancel button.
   */
  private ConnectionAdapter caller;
  private Logger log;

  /**
   * The fields must be assigned before create(), because create() and the panel builders read
   * prefs, connectionDetails and caller.
   */
  public ConnectionComposite2(Composite parent, ConnectionDetails details, ConnectionAdapter caller) {
    super(parent, SWT.NO_BACKGROUND | SWT.TRANSPARENT);
    workspaces = WorkspaceHolder.getInstance();
    log = LogManager.getLogger(this.getClass());
    this.caller = caller;
    parentShell = getParent().getShell();
    prefs = Application.getPrefs();
    connectionDetails = details;
    // On macOS with an OS major version of 14 the parent's background image is cleared. Later
    // checks of getBackgroundImage() then see null, so create() draws the title and the signature
    // includes the version.
    if (Util.isMac()) {
      String version = System.getProperty("os.version", "0.0.0.0");
      Revision ver = Revision.parse(version);
      if (ver.getMajor() == 14) {
        parent.setBackgroundImage(null);
      }
    }
    create();
  }

  /**
   * Passes focus straight on to the OK button so that Enter lands on it. Returns false if this
   * composite or the button is disposed, otherwise the button's own result.
   */
  @Override
  public boolean forceFocus() {
    if (isDisposed()) {
      return false;
    }
    super.forceFocus();
    if (okButton.isDisposed()) {
      return false;
    }
    return okButton.forceFocus();
  }

  /**
   * Builds the layout from top to bottom: title or spacer, mode bar, mode composite with its
   * panel, then the button bar. modeComposite must exist before buildMainComposite() runs, and
   * okButton is created only after it, so its label is set here from serverMode.
   */
  private void create() {
    // Used as the height hint for both the title and the spacer, so the form starts at the same
    // height in either case: 150 on Linux, 135 elsewhere.
    int topMargin = Util.isLinux() ? 150 : 135;
    GridLayout layout = new GridLayout();
    layout.marginRight = 5;
    layout.marginLeft = 5;
    layout.marginHeight = 0;
    layout.verticalSpacing = 0;
    layout.numColumns = 1;
    content = this;
    content.setLayout(layout);
    content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    log.info("content style: {}, bgmode: {}", content.getStyle(), content.getBackgroundMode());
    // Without a background image a large title fills the top area. With one, a transparent spacer
    // of the same height keeps that part of the image visible.
    if (getParent().getBackgroundImage() == null) {
      CLabel title = new CLabel(content, SWT.CENTER);
      title.setText("logFaces connection");
      // Enlarges the label's default font by 10 points, e.g. 9 becomes 19. The new Font is owned
      // here and is disposed together with the label.
      final FontData[] fd1 = title.getFont().getFontData();
      fd1[0].height += 10;
      final Font font1 = new Font(Display.getCurrent(), fd1[0]);
      title.setFont(font1);
      title.setForeground(EventStyles.FG_LFS);
      title.addDisposeListener(new DisposeListener() {

        public void widgetDisposed(DisposeEvent e) {
          font1.dispose();
        }
      });
      GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      gd.horizontalSpan = 1;
      gd.heightHint = topMargin;
      title.setLayoutData(gd);
      layout = new GridLayout(1, false);
      layout.marginBottom = 5;
      layout.marginTop = 5;
      title.setLayout(layout);
      log.info("title style: {}, bgmode: {}", title.getStyle(), title.getBackgroundMode());
    } else {
      // empty area of the same height in place of the title
      Composite spanner = new Composite(content, SWT.NO_BACKGROUND | SWT.TRANSPARENT);
      GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
      gd.horizontalSpan = 1;
      gd.heightHint = topMargin;
      spanner.setLayoutData(gd);
      log.info("spanner style: {}, bgmode: {}", spanner.getStyle(), spanner.getBackgroundMode());
    }

    // Three columns: the two mode radio buttons and the right-aligned Auto-start checkbox.
    Composite modeBar = new Composite(content, SWT.NONE);
    modeBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
    modeBar.setLayout(new GridLayout(3, false));
    modeComposite = new Composite(content, SWT.NONE);
    modeComposite.setLayoutData(new GridData(SWT.FILL, GridData.BEGINNING, false, false));
    modeComposite.setLayout(new GridLayout());
    // Mode starts from the "server_mode" preference and defaults to client.
    serverMode = prefs.getBoolean("server_mode", false);

    Button clientModeButton = new Button(modeBar, SWT.RADIO);
    clientModeButton.setSelection(!serverMode);
    clientModeButton.setText("Connect as client");
    clientModeButton.setToolTipText("Connect to logFaces server at specified end point");
    clientModeButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
    clientModeButton.addKeyListener(keyListener);
    // Rebuilds only if the server panel currently exists, which is a real mode change. Re-clicking
    // the radio of the mode already shown builds nothing.
    clientModeButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        serverMode = false;
        if (clientModeButton.getSelection()) {
          if (serverPanel != null) {
            buildMainComposite();
            okButton.setText("Connect");
          }
        }
      }
    });

    Button serverModeButton = new Button(modeBar, SWT.RADIO);
    serverModeButton.setSelection(serverMode);
    serverModeButton.setText("Start as server");
    serverModeButton.setToolTipText("Receive log data directly at specified ports");
    serverModeButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
    serverModeButton.addKeyListener(keyListener);
    // Mirror of the client radio: rebuilds only when the client panel is present, then relabels OK
    // as Start.
    serverModeButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        serverMode = true;
        if (serverModeButton.getSelection()) {
          if (clientPanel != null) {
            buildMainComposite();
            okButton.setText("Start");
          }
        }
      }
    });

    // Starts from "lfs_auto_connect". Toggling writes to connectionDetails at once, but the change
    // is persisted only by save() in handleOK.
    Button autostart = new Button(modeBar, SWT.CHECK);
    autostart.setText("Auto-start");
    autostart.setToolTipText("When checked, the application will automatically\nstart with these settings next time");
    autostart.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
    autostart.addKeyListener(keyListener);
    autostart.setSelection(prefs.getBoolean("lfs_auto_connect", false));
    autostart.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        connectionDetails.setAutoLogin(autostart.getSelection());
      }

    });
    // First panel build. okButton is still null here, so the updateOkButton call inside the client
    // builder has no effect yet.
    buildMainComposite();
    // Four columns: the signature label, a stretching spacer, OK and Cancel.
    layout = new GridLayout(4, false);
    layout.marginBottom = 8;

    Composite buttonBar = new Composite(content, SWT.NONE);
    buttonBar.setLayout(layout);
    buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // version label
    Label label = new Label(buttonBar, SWT.CENTER | SWT.WRAP);
    label.setText(getSignatureText());
    label.setLayoutData(new GridData(GridData.BEGINNING, GridData.END, false, true));
    FontData[] fd = label.getFont().getFontData();
    // Shrinks the label font by 3 points, e.g. 9 becomes 6. The font is disposed together with the
    // label.
    fd[0].height -= 3;
    final Font font = new Font(Display.getCurrent(), fd[0]);
    label.setFont(font);
    label.setForeground(EventStyles.FG_LFS);
    label.addDisposeListener(new DisposeListener() {

      @Override
      public void widgetDisposed(DisposeEvent e) {
        font.dispose();
      }
    });
    // Takes up all spare width, which pushes the OK and Cancel buttons to the right edge.
    Composite spanner2 = new Composite(buttonBar, SWT.NONE);
    spanner2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    okButton = new Button(buttonBar, SWT.PUSH);
    if (serverMode) {
      okButton.setText("Start");
    } else {
      okButton.setText("Connect");
    }
    // The same layout data, with a 100 pixel width hint, is later given to Cancel, so both buttons
    // match in width.
    GridData gd = new GridData(GridData.END, GridData.END, false, true);
    gd.widthHint = 100;
    okButton.setLayoutData(gd);
    okButton.addKeyListener(keyListener);
    okButton.setFocus();
    okButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        handleOK();
      }

    });

    cancelButton = new Button(buttonBar, SWT.PUSH);
    cancelButton.setText("Cancel");
    cancelButton.setLayoutData(gd);
    // Cancel writes nothing to connectionDetails and leaves the follow-up to the caller.
    cancelButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        caller.cancel();
      }
    });
    // Forced focus on OK lets a plain Enter reach handleOK through the key listener right after
    // the form opens.
    okButton.forceFocus();
  }

  /**
   * Disposes whichever panel exists and nulls its field, since the radio listeners test those
   * fields to detect the current mode. It then builds the panel that matches serverMode.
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
    // layout(true) drops cached sizes, because the children were just replaced.
    modeComposite.layout(true);
    modeComposite.redraw();
  }

  /**
   * Five columns: the workspace label and a combo spanning four columns, then the Server label,
   * host combo, port field, Secure checkbox and CA cert link.
   */
  private void createClientPanel() {
    GridLayout layout = new GridLayout(5, false);
    layout.verticalSpacing = 10;
    clientPanel = new Composite(modeComposite, SWT.NONE);
    clientPanel.setLayout(layout);
    clientPanel.setLayoutData(new GridData(SWT.FILL, GridData.BEGINNING, true, false, 2, 1));

    workspaceLabel = new Label(clientPanel, SWT.NONE);
    workspaceLabel.setText("&Use workspace :");
    workspaceLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

    workspace = new Combo(clientPanel, SWT.READ_ONLY);
    workspace.select(0);
    workspace.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
    workspace.addKeyListener(keyListener);
    workspace.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {}

      @Override
      public void widgetSelected(SelectionEvent e) {
        Workspace ws = workspaces.getWorkspace(workspace.getText());
        serverHost.setText(ws.getServerHost());
        serverPort.setText(Integer.toString(ws.getServerPort()));
        serverSsl.setSelection(ws.isSsl());
        caLink.setVisible(ws.isSsl());
      }
    });
    for (String name : workspaces.getNames()) {
      workspace.add(name);
    }
    // Setting the text from code fires no selection event. The host, port and SSL values therefore
    // come from connectionDetails below, not from this workspace.
    workspace.setText(connectionDetails.getCurrentWorkspace());


    hostLabel = new Label(clientPanel, SWT.NONE);
    hostLabel.setText("&Server :");
    hostLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

    // The host combo is fixed at 140 pixels, as both width hint and minimum, while the port field
    // takes the remaining width.
    GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
    gd.minimumWidth = 140;
    gd.widthHint = 140;
    serverHost = new Combo(clientPanel, SWT.DROP_DOWN);
    serverHost.setLayoutData(gd);
    serverHost.addKeyListener(keyListener);

    serverPort = new Text(clientPanel, SWT.BORDER);
    serverPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    serverPort.addKeyListener(keyListener);

    serverSsl = new Button(clientPanel, SWT.CHECK);
    serverSsl.setText("Secure");
    serverSsl.setToolTipText("If server is setup with SSL, this option must be checked.");
    serverSsl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    serverSsl.addKeyListener(keyListener);
    // Writes the SSL flag to connectionDetails immediately and shows the CA link only while Secure
    // is checked.
    serverSsl.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        connectionDetails.setSsl(serverSsl.getSelection());
        caLink.setVisible(serverSsl.getSelection());
      }
    });

    caLink = new Link(clientPanel, SWT.NONE);
    caLink.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
    caLink.setText("<a>CA cert</a>");
    // Initial visibility uses the same "lfs_ssl" preference that later sets the Secure checkbox,
    // so the two start out in step.
    caLink.setVisible(prefs.getBoolean("lfs_ssl", false));
    caLink
        .setToolTipText("If server is using CA not available on this computer,\nor server is using self signed certificates,\nimport them into local trust store directly from this server...");
    // Validates only the port, not the host, then schedules a CertificateInstallerJob for that
    // host and port. setUser(true) marks it as a user-started Eclipse job.
    caLink.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseDown(MouseEvent e) {
        String host = serverHost.getText();
        if (!validatePortNumber(serverPort.getText())) {
          MessageDialog.openError(parentShell, "Invalid port number",
              "Port number field must be positive numeric value in range of 1-65535");
          return;
        }
        int port = Integer.parseInt(serverPort.getText());
        CertificateInstallerJob job = new CertificateInstallerJob(parentShell, host, port);
        job.setUser(true);
        job.schedule();
      }
    });

    serverHost.setText(connectionDetails.getLfsHost());
    serverHost.setToolTipText("Host name or IP address of\nlogFaces server to connect to");
    // The current host is set first, then the known host names are appended as drop-down choices.
    for (String host : connectionDetails.getHostNames()) {
      serverHost.add(host);
    }

    serverPort.setText(Integer.toString(connectionDetails.getLfsPort()));
    serverPort.setToolTipText("Port where server expects client connections.\nDefault is 8050");

    serverSsl.setSelection(prefs.getBoolean("lfs_ssl", false));

    // Each panel builder sets this mode flag, so connectionDetails follows the panel last shown
    // even before OK is pressed.
    connectionDetails.setServerMode(false);
    updateOkButton();
  }

  /**
   * Four columns, giving two checkbox and port pairs per row: Log4x and Syslog TCP, then Log4x and
   * Syslog UDP. Each checkbox writes its flag to connectionDetails, enables its port field,
   * focuses it when checked, and re-evaluates the OK button.
   */
  private void createServerPanel() {
    GridLayout layout = new GridLayout(4, false);
    layout.verticalSpacing = 10;
    serverPanel = new Composite(modeComposite, SWT.NONE);
    serverPanel.setLayout(layout);
    serverPanel.setLayoutData(new GridData(SWT.FILL, GridData.BEGINNING, true, false, 4, 1));

    // One layout data object, 50 pixels wide, serves all port fields, and another serves all
    // checkboxes.
    GridData pgd = new GridData(SWT.FILL, SWT.FILL, false, false);
    pgd.widthHint = 50;

    GridData typegd = new GridData(SWT.FILL, SWT.FILL, false, false);

    tcpEnabled = new Button(serverPanel, SWT.CHECK);
    tcpEnabled.setText("Log4x TCP port:");
    tcpEnabled.setToolTipText("Use TCP socket receiver for log4j like log sources");
    tcpEnabled.setLayoutData(typegd);
    tcpEnabled.addKeyListener(keyListener);
    tcpEnabled.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        boolean enabled = tcpEnabled.getSelection();
        connectionDetails.setTcpEnabled(enabled);
        tcpPort.setEnabled(enabled);
        if (enabled) {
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

      @Override
      public void widgetSelected(SelectionEvent e) {
        boolean enabled = tcpSysEnabled.getSelection();
        connectionDetails.setTcpSysEnabled(enabled);
        tcpSysPort.setEnabled(enabled);
        if (enabled) {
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

      @Override
      public void widgetSelected(SelectionEvent e) {
        boolean enabled = udpEnabled.getSelection();
        connectionDetails.setUdpEnabled(enabled);
        udpPort.setEnabled(enabled);
        if (enabled) {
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

      @Override
      public void widgetSelected(SelectionEvent e) {
        boolean enabled = udpSysEnabled.getSelection();
        connectionDetails.setUdpSysEnabled(enabled);
        udpSysPort.setEnabled(enabled);
        if (enabled) {
          udpSysPort.setFocus();
        }
        updateOkButton();
      }
    });

    udpSysPort = new Text(serverPanel, SWT.BORDER);
    udpSysPort.addKeyListener(keyListener);
    udpSysPort.setLayoutData(pgd);

    // Checkbox states come from preferences and port numbers from connectionDetails, and each
    // field is disabled while its box is unchecked. setSelection fires no listener, so the flags
    // reach connectionDetails only through handleOK or a click.
    tcpEnabled.setSelection(prefs.getBoolean("tcp_enabled", false));
    udpEnabled.setSelection(prefs.getBoolean("udp_enabled", false));
    tcpSysEnabled.setSelection(prefs.getBoolean("tcp_sys_enabled", false));
    udpSysEnabled.setSelection(prefs.getBoolean("udp_sys_enabled", false));
    tcpPort.setText(Integer.toString(connectionDetails.getTcpPort()));
    tcpPort.setEnabled(tcpEnabled.getSelection());
    tcpSysPort.setText(Integer.toString(connectionDetails.getTcpSysPort()));
    tcpSysPort.setEnabled(tcpSysEnabled.getSelection());
    udpPort.setText(Integer.toString(connectionDetails.getUdpPort()));
    udpPort.setEnabled(udpEnabled.getSelection());
    udpSysPort.setText(Integer.toString(connectionDetails.getUdpSysPort()));
    udpSysPort.setEnabled(udpSysEnabled.getSelection());
    connectionDetails.setServerMode(true);
  }

  /**
   * Reached from the OK button and from Enter in any widget carrying the key listener, including
   * when OK is disabled, so it repeats its own checks. Each failure shows an error dialog and
   * returns before anything is written or saved.
   */
  protected void handleOK() {
    if (!serverMode) {
      // Client mode requires a non-blank host and a valid port. The workspace text is copied as it
      // stands.
      if (serverHost.getText().length() == 0) {
        MessageDialog.openError(parentShell, "Invalid host name", "Host name field must not be blank.");
        return;
      }
      if (!validatePortNumber(serverPort.getText())) {
        MessageDialog.openError(parentShell, "Invalid port number",
            "Port number field must be positive numeric value in range of 1-65000");
        return;
      }
      connectionDetails.setCurrentWorkspace(workspace.getText());
      connectionDetails.setLfsHost(serverHost.getText());
      connectionDetails.setLfsPort(Integer.parseInt(serverPort.getText()));
      connectionDetails.setSsl(serverSsl.getSelection());
    } else {
      // Server mode requires at least one checked listener.
      if (!tcpEnabled.getSelection() &&
          !udpEnabled.getSelection() &&
          !tcpSysEnabled.getSelection() &&
          !udpSysEnabled.getSelection()) {
        MessageDialog.openError(parentShell, "Missing input", "Please specify at least one listening port.");
        return;
      }
      // Only checked listeners have their port validated. For example, a checked TCP box with "0"
      // is rejected, while an unchecked UDP box holding "abc" is ignored.
      if ((tcpEnabled.getSelection() && !validatePortNumber(tcpPort.getText()))
          || (tcpSysEnabled.getSelection() && !validatePortNumber(tcpSysPort.getText()))) {
        MessageDialog.openError(parentShell, "Invalid TCP port number",
            "Port number field must be positive numeric value in range of 1-65535");
        return;
      }
      if ((udpEnabled.getSelection() && !validatePortNumber(udpPort.getText()))
          || (udpSysEnabled.getSelection() && !validatePortNumber(udpSysPort.getText()))) {
        MessageDialog.openError(parentShell, "Invalid UDP port number",
            "Port number field must be positive numeric value in range of 1-65535");
        return;
      }
      // Flags are always written, but a port is written only when its text parses as valid. An
      // unchecked field holding "abc" therefore keeps the previously stored port.
      connectionDetails.setTcpEnabled(tcpEnabled.getSelection());
      connectionDetails.setTcpSysEnabled(tcpSysEnabled.getSelection());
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
    // Persists whichever branch ran, then hands control to the caller.
    connectionDetails.save();
    caller.activate();
  }

  /*
   * Check if all possible input has some value
   */
  private void updateOkButton() {
    // Called during panel builds, including the first one, before okButton exists, hence the null
    // and disposed guard.
    if ((okButton == null) || (okButton.isDisposed())) {
      return;
    }
    // In server mode OK is enabled when any listener box is checked. In client mode it is enabled
    // when host and port text are non-empty, with no range check; handleOK does that.
    if (serverMode) {
      okButton.setEnabled((udpEnabled.getSelection() ||
          tcpEnabled.getSelection() ||
          udpSysEnabled.getSelection() ||
          tcpSysEnabled.getSelection()));
    } else {
      okButton.setEnabled((!serverHost.getText().isEmpty() && !serverPort.getText().isEmpty()));
    }
  }

  /*
   * Enter confirms the dialog, Escape exits the application
   */
  class ThisKeyListener implements KeyListener {

    @Override
    public void keyPressed(KeyEvent e) {
      if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
        handleOK();
      } else if (e.keyCode == SWT.ESC) {
        System.exit(0);
      }
    }

    @Override
    public void keyReleased(KeyEvent e) {}
  }

  /**
   * Shared by handleOK and the CA link so both apply the same rule. Null text also fails, because
   * parseInt throws for it.
   */
  private boolean validatePortNumber(String text) {
    try {
      int num = Integer.parseInt(text);
      // Accepts only integers from 1 to 65535. For example, "1" and "65535" pass, while "0", "-5"
      // and "65536" fail. Empty or non-numeric text fails through the parse exception.
      if (num <= 0 || num > 65535) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Returns the fixed notice, followed by ", v" and the product version only when the parent has
   * no background image. This matches the case in which create() draws the title.
   */
  private String getSignatureText() {
    String signature = "\u00a9 2026 Acme Corp\nAll rights reserved";
    if (getParent().getBackgroundImage() == null) {
      return String.format("%s, v%s", signature, Utils.getProductVersion());
    } else {
      return signature;
    }
  }
}
