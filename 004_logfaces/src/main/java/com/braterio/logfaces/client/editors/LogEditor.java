/*
 * Shows a live stream of log events for one perspective in an SWT table inside an Eclipse editor.
 * init sends the perspective settings to the connection. It then either registers this editor as
 * the listener of an embedded session or starts PollingHandler to poll a remote server; both paths
 * end in handleLogEvent, which queues each event onto the UI thread as a coloured row. A row of
 * eight buttons above the table and a two-entry context menu change the perspective settings and
 * the table. promptToSaveOnClose is the teardown: it records the layout, removes the perspective
 * on the server and sets the synchronized terminated flag that stops both the polling loop and
 * queued row updates.
 */
package com.braterio.logfaces.client.editors;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.Utils;
import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.client.dialogs.ColumnsDlg;
import com.braterio.logfaces.client.dialogs.LogEventBrowseDlg;
import com.braterio.logfaces.client.dialogs.LogPerspectiveDlg;
import com.braterio.logfaces.client.embedded.LfsEmbeddedSession;
import com.braterio.logfaces.client.model.LogHeaderInfoVO;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.net.NotConnectedException;
import com.braterio.logfaces.server.net.LogEventListener;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.EditorPane;
import org.eclipse.ui.internal.EditorStack;
import org.eclipse.ui.internal.PartSite;
import org.eclipse.ui.part.EditorPart;

/**
 * Serves both as the workbench editor and as the LogEventListener that an embedded session calls
 * directly.
 */
public class LogEditor extends EditorPart implements ISaveablePart2, LogEventListener {
    public static final String ID = "com.braterio.logfaces.client.LogEditor";

    private TableViewer viewer;
    private Table table;
    /**
     * While true, each new row is revealed and old rows are trimmed to the perspective size; the
     * lock button flips it, so scroll lock also suspends trimming.
     */
    private boolean scroll = true;
    /**
     * Set in init; its vo holds the settings, columns, activation state and file name that every
     * handler reads and updates.
     */
    private LogEditorInput input;
    private LfsConnector connector = LfsConnector.getInstance();
    /**
     * Keys are log4j level ints, boxed to Integer; they are filled in createPartControl and the
     * images are released in dispose. A level with no entry gets a null row image.
     */
    private Map severityImages = new HashMap();
    /**
     * Row tints by severity, allocated when the editor is constructed and released in dispose;
     * INFO rows get none.
     */
    private Color BG_WARN = new Color(null, 0xff, 0xff, 0xf0);
    private Color BG_FATAL = new Color(null, 0xf0, 0xf0, 0xf0);
    private Color BG_ERROR = new Color(null, 0xff, 0xf0, 0xf0);
    private Color BG_DEBUG = new Color(null, 0xf0, 0xff, 0xf0);
    private Color BG_TRACE = new Color(null, 0xe6, 0xf0, 0xff);
    /**
     * Only set when the connection is not an embedded session; it is interrupted on close to cut
     * its sleep short.
     */
    private Thread pollingThread;
    /**
     * Read and written only through the synchronized accessors below, so the polling thread and
     * queued UI runnables see the value set on close.
     */
    private boolean terminated;

    /**
     * Nothing is written here; the state this editor keeps is stored into the value object in
     * promptToSaveOnClose.
     */
    public void doSave(IProgressMonitor monitor) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.ISaveablePart#doSaveAs()
     */
    public void doSaveAs() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite,
     *      org.eclipse.ui.IEditorInput)
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // The input must be a LogEditorInput; any other type fails with ClassCastException here,
        // before the try block, so it is not wrapped in PartInitException.
        this.input = (LogEditorInput) input;
        setSite(site);
        setInput(this.input);
        setPartName(this.input.getFullName());
        try {
            // Cleared before any delivery path starts, so the first events are not dropped by the
            // check in handleLogEvent.
            setTerminated(false);
            LfsRemote connection = connector.getConnection();
            if (connection != null) {
                // Settings are sent before activation, so the server has the perspective's filters
                // when it starts delivering events to it.
                connection.setupPerspective(connector.getSid(), this.input.vo.getName(),
                        this.input.vo.getSettings());
                // A perspective saved as paused is registered but not activated; the pause button
                // activates it later.
                if (this.input.vo.isActivated()) {
                    connection.activatePerspective(connector.getSid(),
                            this.input.getFullName());
                }
                // The embedded session pushes events by calling handleLogEvent(LoggingEvent)
                // itself; any other connection is pulled by PollingHandler.
                if (connection instanceof LfsEmbeddedSession) {
                    ((LfsEmbeddedSession) connection).setListener(this.input.vo.getName(), this);
                } else {
                    pollingThread = new Thread(new PollingHandler());
                    pollingThread.start();
                }
            } else {
                // A missing connection is raised so that the catch below turns it into a
                // PartInitException and the editor does not open.
                throw new NotConnectedException();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new PartInitException(e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.part.EditorPart#isDirty()
     */
    public boolean isDirty() {
        // Always reporting dirty makes the workbench treat the part as dirty when it closes and
        // call promptToSaveOnClose, where the teardown lives.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.part.EditorPart#isSaveAsAllowed()
     */
    public boolean isSaveAsAllowed() {
        // Save As is refused; doSaveAs is empty in any case.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
     */
    public void setFocus() {
    }

    /**
     * Returns the same object held by the editor input, so changes made through it are what
     * promptToSaveOnClose stores.
     */
    public PerspectiveVO getValueObject() {
        return input.vo;
    }

    /**
     * Runs as part of closing; returning YES makes the workbench call doSave, which does nothing,
     * and then go on to close the editor.
     */
    public int promptToSaveOnClose() {
        // Set first, so runnables already queued by handleLogEvent and the polling loop stop
        // before the perspective is removed.
        setTerminated(true);
        // Reaches through internal workbench classes to find the editor stack holding this editor,
        // and records its id in the value object.
        EditorStack stack = (EditorStack) ((EditorPane)((PartSite)getSite()).getPane()).getStack();
        input.vo.setStackID(stack.getID());
        input.vo.setOpened(false);
        // save column information
        TableColumn[] columns = table.getColumns();
        // Column names and widths are captured in their current order, so a reopened editor
        // rebuilds the same columns in createPartControl.
        LogHeaderInfoVO[] vos = new LogHeaderInfoVO[columns.length];
        for (int i = 0; i < columns.length; i++) {
            vos[i] = new LogHeaderInfoVO();
            vos[i].setName(columns[i].getText());
            vos[i].setWidth(columns[i].getWidth());
            // A zero width means hidden, matching applyColumnMask, which sets masked columns to
            // width 0; for example, a masked Host column is stored as visible false.
            vos[i].setVisible(columns[i].getWidth() != 0);
        }
        input.vo.setHeaderInfo(vos);
        try {
            LfsRemote connection = LfsConnector.getInstance().getConnection();
            if (connection != null) {
                // The server drops the perspective, then the interrupt wakes the polling thread
                // from any sleep; it sees terminated set and leaves its loop.
                connection.removePerspective(connector.getSid(), input.vo.getName());
            }
            if (pollingThread != null) {
                pollingThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failures in the removal are only printed, so closing always proceeds.
        return ISaveablePart2.YES;
    }

    /**
     * The severity icons made in createPartControl and the row background colours are disposed here.
     */
    public void dispose() {
        // Frees the six severity icons created in createPartControl; button icons are freed by the
        // listener added in setButtonImage.
        for (Iterator i = severityImages.values().iterator(); i.hasNext();) {
            ((Image) i.next()).dispose();
        }
        BG_WARN.dispose();
        BG_FATAL.dispose();
        BG_ERROR.dispose();
        BG_DEBUG.dispose();
        BG_TRACE.dispose();
        // The parent's dispose runs after this editor's own resources are released.
        super.dispose();
    }

    /**
     * Each call creates a new image and frees the one it replaces. Only the first call for a
     * button, when it has no image yet, adds a dispose listener; that listener frees whatever
     * image the button holds at that time, so repeated calls add no extra listeners.
     */
    private void setButtonImage(final Button button, String path) {
        Image old = button.getImage();
        button.setImage(MainPlugin.getImageDescriptor(path).createImage());
        if (old != null) {
            old.dispose();
        } else {
            button.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    Image image = button.getImage();
                    if (image != null) {
                        image.dispose();
                    }
                }
            });
        }
    }

    public void createPartControl(Composite composite) {
        // init severity map
        severityImages.put(Level.TRACE.toInt(), MainPlugin.getImageDescriptor("icons/trace.gif").createImage());
        severityImages.put(Level.DEBUG.toInt(), MainPlugin.getImageDescriptor("icons/level_debug3.gif").createImage());
        severityImages.put(Level.INFO.toInt(), MainPlugin.getImageDescriptor("icons/message_info.gif").createImage());
        severityImages.put(Level.WARN.toInt(), MainPlugin.getImageDescriptor("icons/task_warning_misc.gif").createImage());
        severityImages.put(Level.ERROR.toInt(), MainPlugin.getImageDescriptor("icons/message_error.gif").createImage());
        severityImages.put(Level.FATAL.toInt(), MainPlugin.getImageDescriptor("icons/level_fatal2.gif").createImage());

        // set up layout
        GridLayout layout = new GridLayout();
        // Eight grid columns hold the eight buttons in one row; the table below spans all eight.
        layout.numColumns = 8;
        composite.setLayout(layout);

        // pause button
        final Button pauseButton = new Button(composite, SWT.NONE);
        setButtonImage(pauseButton, "/icons/pause.gif");
        pauseButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        pauseButton.setToolTipText("Pause");
        // The starting icon follows the activation state saved in the value object: pause while
        // running, play while paused.
        if (input.vo.isActivated()) {
            setButtonImage(pauseButton, "/icons/pause.gif");
            pauseButton.setToolTipText("Pause");
        } else {
            setButtonImage(pauseButton, "/icons/play.gif");
            pauseButton.setToolTipText("Run");
        }
        pauseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    LfsRemote connection = LfsConnector.getInstance().getConnection();
                    if (connection != null) {
                        // Activates a paused perspective and deactivates a running one. The vo
                        // flag and icon change only after the remote call returns, so a failed
                        // call leaves both unchanged and shows an error instead.
                        if (!input.vo.isActivated()) {
                            connection.activatePerspective(connector.getSid(),
                                    input.getFullName());
                            input.vo.setActivated(true);
                            setButtonImage(pauseButton, "/icons/pause.gif");
                            pauseButton.setToolTipText("Pause");
                        } else {
                            connection.deactivatePerspective(connector.getSid(),
                                    input.getFullName());
                            input.vo.setActivated(false);
                            setButtonImage(pauseButton, "icons/run_exc.gif");
                            pauseButton.setToolTipText("Run");
                        }
                    } else {
                        throw new NotConnectedException();
                    }
                } catch (Exception ex) {
                    MessageDialog.openError(null, "Operation failed", ex.getMessage());
                }
            }
        });

        // preference button
        Button preferencesButton = new Button(composite, SWT.NONE);
        setButtonImage(preferencesButton, "/icons/preferences.gif");
        preferencesButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        preferencesButton.setToolTipText("Modify perspective settings");
        preferencesButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The dialog edits input.vo in place; renaming is turned off because every server
                // call here identifies the perspective by that name.
                LogPerspectiveDlg dlg = new LogPerspectiveDlg(getSite(), input.vo);
                dlg.setRenameAllowed(false);
                dlg.open();
                // On cancel nothing is sent to the server.
                if (dlg.getReturnCode() != Window.OK) {
                    return;
                }
                try {
                    LfsRemote connection = LfsConnector.getInstance().getConnection();
                    if (connection != null) {
                        connection.setupPerspective(connector.getSid(),
                                input.vo.getName(), input.vo.getSettings());
                    } else {
                        throw new NotConnectedException();
                    }
                } catch (Exception ex) {
                    MessageDialog.openError(null, "Operation failed", ex.getMessage());
                }
            }
        });

        // setup columns
        Button columnsButton = new Button(composite, SWT.NONE);
        setButtonImage(columnsButton, "icons/columns.gif");
        columnsButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        columnsButton.setToolTipText("Setup columns");
        columnsButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                IWorkbenchWindow workbenchWindow = getSite().getWorkbenchWindow();
                // A temporary child shell parents the column dialog and is disposed once the
                // dialog closes.
                Shell shell = new Shell(workbenchWindow.getShell());
                shell.setLayout(new FillLayout());
                ColumnsDlg dlg = new ColumnsDlg(shell, input.vo.getColumnMask());
                if (dlg.open() == Window.OK) {
                    input.vo.setColumnMask(dlg.getColumns());
                    // The new mask is stored and applied only when the dialog ends with OK.
                    applyColumnMask();
                }
                shell.dispose();
            }
        });

        // arrange columns
        Button arrangeButton = new Button(composite, SWT.NONE);
        setButtonImage(arrangeButton, "icons/alignwidth.gif");
        arrangeButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        arrangeButton.setToolTipText("Arrange columns");
        arrangeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Reapplying the mask resets every visible column to its packed width, dropping
                // any manual widths and bringing back masked columns' state as the mask says.
                applyColumnMask();
            }
        });

        // scroll lock
        Button lockButton = new Button(composite, SWT.TOGGLE);
        setButtonImage(lockButton, "/icons/lock.gif");
        lockButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        lockButton.setToolTipText("Scroll Lock");
        lockButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The toggle button starts unpressed while scroll starts true, so pressing it
                // turns scrolling off and pressing again turns it back on.
                scroll = !scroll;
            }
        });

        // clear button
        Button clearButton = new Button(composite, SWT.NONE);
        setButtonImage(clearButton, "/icons/eclipse3_clear.gif");
        clearButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        clearButton.setToolTipText("Clear view content");
        clearButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Removes every row with its attached event, so later saves and ignore actions
                // only see rows added afterwards.
                table.removeAll();
            }
        });

        // save button
        Button saveButton = new Button(composite, SWT.NONE);
        setButtonImage(saveButton, "/icons/saveas_edit.gif");
        saveButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        saveButton.setToolTipText("Save content to log file");
        saveButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The first save asks for a directory and remembers the full path in the vo; later
                // saves reuse that path without asking.
                if (input.vo.getFileName() == null) {
                    DirectoryDialog dialog = new DirectoryDialog(getSite().getShell());
                    dialog.setText("Select directory");
                    dialog.setMessage("The content will be saved into " + input.getFullName() + ".log"
                            + "\nin the directory you select");
                    String dir = dialog.open();
                    if (dir == null) {
                        return;
                    }
                    // For example, directory /tmp and full name app give /tmp/app.log.
                    input.vo.setFileName(dir + "/" + input.getFullName() + ".log");
                }
                saveContent(input.vo.getFileName(), false);
            }
        });

        // edit button
        Button editorButton = new Button(composite, SWT.NONE);
        setButtonImage(editorButton, "icons/eclipse3_edit.gif");
        editorButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        editorButton.setToolTipText("Open content in external editor");
        editorButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // find path for the external editor
                String externalEditor = Platform.getPreferencesService().getString("com.braterio.logfaces.client.plugin",
                                "lfs_text_editor", "", null);
                // The preference must name an existing file; otherwise an error is shown and no
                // temporary file is written.
                if (!new File(externalEditor).exists()) {
                    MessageDialog.openError(getSite().getShell(), "External editor",
                            "External editor is not properly specified" + " for displaying text.\n" +
                                    "Please specify its full path in preferences and try again.");
                    return;
                }
                // save to temp dir
                String tmpFileName = Workspace.getInstance().getTempDirectory()
                        + "/" + new Date().getTime();
                saveContent(tmpFileName, true);
            }
        });
        // create table
        viewer = new TableViewer(composite, SWT.FULL_SELECTION | SWT.MULTI
                | SWT.V_SCROLL | SWT.H_SCROLL);
        table = viewer.getTable();
        // The table spans all eight grid columns and takes the remaining width and height.
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 8, 1));
        TableLayout tableLayout = new TableLayout();
        table.setLayout(tableLayout);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        LogHeaderInfoVO[] headerInfo = input.vo.getHeaderInfo();
        // Saved header info rebuilds the columns with the stored names and pixel widths, in stored
        // order; without it the eleven default columns are built.
        if (headerInfo != null) {
            for (int i = 0; i < headerInfo.length; i++) {
                tableLayout.addColumnData(new ColumnPixelData(headerInfo[i].getWidth(), true));
                TableColumn column = new TableColumn(table, SWT.LEFT);
                column.setResizable(true);
                column.setWidth(headerInfo[i].getWidth());
                column.setText(headerInfo[i].getName());
            }
        } else {
            // The first column is a fixed 20 pixel icon column; the others share the width by
            // their weights.
            tableLayout.addColumnData(new ColumnPixelData(20, false));
            tableLayout.addColumnData(new ColumnWeightData(100, 0, true));
            tableLayout.addColumnData(new ColumnWeightData(100, 0, true));
            tableLayout.addColumnData(new ColumnWeightData(100, 0, true));
            tableLayout.addColumnData(new ColumnWeightData(100, 0, true));
            tableLayout.addColumnData(new ColumnWeightData(100, 0, true));
            tableLayout.addColumnData(new ColumnWeightData(100, 0, true));
            tableLayout.addColumnData(new ColumnWeightData(150, 0, true));
            tableLayout.addColumnData(new ColumnWeightData(30, 0, true));
            tableLayout.addColumnData(new ColumnWeightData(100, 0, true));
            tableLayout.addColumnData(new ColumnWeightData(300, 0, true));

            // This order fixes the indices that handleLogEvent writes and applyColumnMask walks: 0
            // icon, 1 date, 2 time, 3 host, 4 domain, 5 logger, 6 thread, 7 location, 8 thrown
            // marker, 9 NDC and 10 message.
            new TableColumn(table, SWT.LEFT).setResizable(false);
            new TableColumn(table, SWT.LEFT).setText("Date");
            new TableColumn(table, SWT.LEFT).setText("Time");
            new TableColumn(table, SWT.LEFT).setText("Host");
            new TableColumn(table, SWT.LEFT).setText("Domain");
            new TableColumn(table, SWT.LEFT).setText("Logger");
            new TableColumn(table, SWT.LEFT).setText("Thread");
            new TableColumn(table, SWT.LEFT).setText("Location");
            new TableColumn(table, SWT.CENTER).setText("(!)");
            new TableColumn(table, SWT.LEFT).setText("NDC");
            new TableColumn(table, SWT.LEFT).setText("Message");

            // The default layout is written into the vo at once, with a nominal width of 100 for
            // each column; promptToSaveOnClose later replaces it with the real widths.
            TableColumn[] columns = table.getColumns();
            LogHeaderInfoVO[] vos = new LogHeaderInfoVO[columns.length];
            for (int i = 0; i < columns.length; i++) {
                vos[i] = new LogHeaderInfoVO();
                vos[i].setName(columns[i].getText());
                vos[i].setWidth(100);
                vos[i].setVisible(true);
            }
            input.vo.setHeaderInfo(vos);
        }
        // A double click opens a dialog on the selected row.
        table.addMouseListener(new TableMouseAdapter());

        hookContextMenu();
    }

    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("perspectivePopup"); //$NON-NLS-1$
        // The menu is emptied on each show and rebuilt by the listener, so fresh actions appear
        // only while rows are selected.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                if (table.getSelection().length == 0) {
                    return;
                }
                manager.add(new IgnoreLoggerAction());
                manager.add(new IgnoreLocationAction());
            }
        });
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
        // Registering the menu with the site lets other workbench contributions add entries to it.
        getSite().registerContextMenu(menuMgr, viewer);
    }

    /**
     * Implements logger event notifications from embedded mode.
     */
    public void handleLogEvent(LoggingEvent event) {
        // Wraps the log4j event in the same value object the remote path uses, so both modes share
        // one rendering path.
        handleLogEvent(new LoggingEventVO(event));
    }

    /**
     * Implements logger event notifications from remote mode.
     */
    public void handleLogEvent(final LoggingEventVO event) {
        // Called from the polling thread or from the embedded session, so all table work is queued
        // to the UI thread with asyncExec.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                // Checked when the runnable runs, not when it is queued, because the editor may
                // close in between.
                if (isTerminated()) {
                    return;
                }
                TableItem item = new TableItem(table, SWT.NONE);
                item.setImage(0, (Image) severityImages.get(event.getLoggerLevel()));
                // Date and time are both derived from the event timestamp through the
                // perspective's own formatting methods.
                item.setText(2, input.vo.getTimeStamp(event.getLoggerTimeStamp()));
                item.setText(1, input.vo.getDateStamp(event.getLoggerTimeStamp()));
                String hostName = event.getHostName();
                if (hostName == null) {
                    hostName = ""; //$NON-NLS-1$
                }
                item.setText(3, hostName);
                String domainName = event.getDomainName();
                if (domainName == null) {
                    domainName = ""; //$NON-NLS-1$
                }
                item.setText(4, domainName);
                if (event.getLoggerName() != null) {
                    item.setText(5, event.getLoggerName());
                }
                if (event.getThreadName() != null) {
                    item.setText(6, event.getThreadName());
                }
                item.setText(7, event.getLocationInformation());
                if (event.isThrown()) {
                    item.setText(8, "( ! )");
                    nudge();
                }
                if (event.getNdc() != null) {
                    item.setText(9, event.getNdc());
                }
                item.setText(10, event.getMessage().toString());
                // The event is kept on the row; saving, the ignore actions and the browse dialog
                // read it back from there.
                item.setData(event);
                // The first matching upper bound wins. With log4j levels, for example, ERROR
                // (40000) passes none of the TRACE, DEBUG, INFO or WARN bounds and gets BG_ERROR
                // with a nudge. INFO rows keep the default background and cause no nudge. A level
                // above FATAL is tinted only when it carries throwable info.
                if (event.getLoggerLevel() <= Level.TRACE.toInt()) {
                    item.setBackground(BG_TRACE);
                } else if (event.getLoggerLevel() <= Level.DEBUG.toInt()) {
                    item.setBackground(BG_DEBUG);
                } else if (event.getLoggerLevel() <= Level.INFO.toInt()) {
                } else if (event.getLoggerLevel() <= Level.WARN.toInt()) {
                    item.setBackground(BG_WARN);
                    nudge();
                } else if (event.getLoggerLevel() <= Level.ERROR.toInt()) {
                    item.setBackground(BG_ERROR);
                    nudge();
                } else if (event.getLoggerLevel() <= Level.FATAL.toInt()
                        || event.getThrowableInfo() != null) {
                    item.setBackground(BG_FATAL);
                    nudge();
                }
                // scroll if necessary
                if (scroll) {
                    viewer.getTable().showItem(item);
                    // check the size
                    int delta = table.getItemCount() - input.vo.getSize();
                    if (delta >= 1) {
                        table.remove(0, delta - 1);
                    }
                }
            }
        });
    }

    /**
     * Re-applies column mask.
     */
    public void applyColumnMask() {
        // Exactly eleven columns are assumed, the default layout, and mask bit i controls column
        // i.
        for (int i = 0; i < 11; i++) {
            boolean visible = input.vo.getColumnMask().get(i);
            TableColumn column = table.getColumn(i);
            // Width 0 both hides a column and marks it hidden for promptToSaveOnClose; hidden
            // columns also cannot be resized or moved by the user.
            column.setWidth(visible ? 100 : 0);
            column.setResizable(visible);
            column.setMoveable(visible);
            column.setData("lfs.visible", new Boolean(visible));
            if (visible) {
                // Visible columns start at 100 and are then packed to fit their header and
                // content.
                column.pack();
            }
        }
    }

    /**
     * Saves log content into specified file.
     * 
     * @param fileName
     *            full file name
     * @param launchEditor
     *            <code>true</code> if editor should be opened
     */
    private void saveContent(String fileName, boolean launchEditor) {
        try {
            // The appender uses the perspective's time zone; rows are written in table order,
            // oldest first, each turned back into a log4j event.
            FileAppender appender = Utils.makeFileAppender(input.vo.getTimeZone(), fileName);
            TableItem[] items = table.getItems();
            for (int i = 0; i < items.length; i++) {
                // Every row made by handleLogEvent carries a LoggingEventVO; any failure while
                // writing ends in the error dialog below.
                appender.append(((LoggingEventVO) items[i].getData()).toLoggingEvent());
            }
            // Closing flushes and releases the file before the editor is launched or success is
            // reported.
            appender.close();
            if (launchEditor) {
                launchExternalEditor(fileName);
            } else {
                MessageDialog.openInformation(getSite().getShell(), "Saved",
                        "Content saved into " + fileName);
            }
        } catch (Exception e) {
            MessageDialog.openError(getSite().getShell(), "Operation failed",
                    e.getMessage());
        }
    }

    /**
     * Launch external text editor.
     * 
     * @param fileName
     *            full file name
     */
    private void launchExternalEditor(String fileName) {
        // The editor path is read from the preferences again at launch time.
        String externalEditor = Platform.getPreferencesService().getString("com.braterio.logfaces.client.plugin",
                "lfs_text_editor", "", null);
        try {
            // The command is the editor path followed by the file name as a separate argument.
            Runtime.getRuntime().exec(new String[] {externalEditor, fileName});
        } catch (IOException e) {
            MessageDialog.openError(getSite().getShell(), "Launch Text Editor",
                    "Failed to launch external text editor.");
        }
    }

    /**
     * Nudges the application if the perspective asks for it.
     */
    public void nudge() {
        // Called for rows marked thrown and for WARN, ERROR and FATAL rows, so one event can nudge
        // twice; the perspective's nudge flag turns all of it off.
        if (input.vo.isNudge()) {
            Application.nudge();
        }
    }

    /**
     * Removes, from the perspective's filters, each entry whose application and logger equal the
     * domain and logger of a selected row. It then pushes the settings to the server and deletes
     * every row matching a removed filter.
     */
    class IgnoreLoggerAction extends Action implements ActionFactory.IWorkbenchAction {
        IgnoreLoggerAction() {
            setText("Ignore selected loggers");
            setToolTipText("Ignore all statements from this logger");
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_remove.gif"));
            setId("com.braterio.logfaces.client.plugin.ignorelogger");
            setActionDefinitionId("com.braterio.logfaces.client.plugin.ignorelogger");
        }

        public void dispose() {
        }

        public void run() {
            // Sets merge duplicates when several selected rows match the same filter or the same
            // row.
            Set removedFilters = new HashSet();
            Set indexes = new HashSet();
            // remove filters matching the selected loggers
            PerspectiveSettingsVO settings = input.vo.getSettings();
            for (int i = 0, n = table.getSelection().length; i < n; i++) {
                LoggingEventVO event = (LoggingEventVO) table.getSelection()[i].getData();
                // The filter list is read again for each selected row, after any removals made for
                // earlier rows.
                FilterEntryVO[] filters = settings.getFilters(true);
                for (int k = 0, m = filters.length; k < m; k++) {
                    FilterEntryVO filter = filters[k];
                    if (filter.getApplication().equals(event.getDomainName())
                            && filter.getLogger().equals(event.getLoggerName())) {
                        settings.removeFilter(filter);
                        removedFilters.add(filter);
                    }
                }
            }
            // save settings
            try {
                LfsRemote connection = LfsConnector.getInstance().getConnection();
                if (connection != null) {
                    connection.setupPerspective(connector.getSid(),
                            input.vo.getName(), input.vo.getSettings());
                } else {
                    throw new NotConnectedException();
                }
            } catch (Exception e) {
                MessageDialog.openError(null, "Operation failed", e.getMessage());
            }
            // remove matching table items
            for (Iterator i = removedFilters.iterator(); i.hasNext();) {
                collectIndexes(indexes, (FilterEntryVO) i.next());
            }
            // All indices are collected before any removal, so each refers to the table as it was;
            // removing rows one at a time would shift later indices.
            int[] sorted = new int[indexes.size()];
            int count = 0;
            Iterator indexIterator = indexes.iterator();
            while (indexIterator.hasNext()) {
                sorted[count++] = ((Integer) indexIterator.next()).intValue();
            }
            table.remove(sorted);
        }

        /**
         * Scans every row for each removed filter, comparing domain and logger with equals.
         */
        private void collectIndexes(Set indexes, FilterEntryVO filter) {
            for (int m = 0; m < table.getItemCount(); m++) {
                LoggingEventVO event2 = (LoggingEventVO) table.getItem(m).getData();
                if (filter.getApplication().equals(event2.getDomainName())
                        && filter.getLogger().equals(event2.getLoggerName())) {
                    indexes.add(new Integer(m));
                }
            }
        }
    }

    /**
     * Adds each selected row's file, class, method and line as an ignored location, pushes the
     * settings, then deletes every row with the same four location values.
     */
    class IgnoreLocationAction extends Action implements ActionFactory.IWorkbenchAction {
        IgnoreLocationAction() {
            setText("Ignore selected locations");
            setToolTipText("Ignore all statements from this location");
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_remove.gif"));
            setId("com.braterio.logfaces.client.plugin.ignorelocation");
            setActionDefinitionId("com.braterio.logfaces.client.plugin.ignorelocation");
        }

        public void dispose() {
        }

        public void run() {
            Set locations = new HashSet();
            Set indexes = new HashSet();
            // add selected locations to ignored items
            PerspectiveSettingsVO settings = input.vo.getSettings();
            TableItem[] selection = table.getSelection();
            for (int i = 0, n = selection.length; i < n; i++) {
                LoggingEventVO event = (LoggingEventVO) selection[i].getData();
                // log4j LocationInfo is built from the four location fields stored in the event.
                LocationInfo location = new LocationInfo(event.getLocFileName(),
                        event.getLocClassName(),
                        event.getLocMethodName(),
                        event.getLocLineNumber());
                // Settings change locally first; the server gets them in the push below.
                settings.setIgnoreItem(location);
                locations.add(location);
            }
            // save settings
            try {
                LfsRemote connection = LfsConnector.getInstance().getConnection();
                if (connection != null) {
                    connection.setupPerspective(connector.getSid(),
                            input.vo.getName(), input.vo.getSettings());
                } else {
                    throw new NotConnectedException();
                }
            } catch (Exception e) {
                MessageDialog.openError(null, "Operation failed", e.getMessage());
            }
            // remove matching table items
            for (Iterator i = locations.iterator(); i.hasNext();) {
                collectIndexes(indexes, (LocationInfo) i.next());
            }
            // As in IgnoreLoggerAction, indices are gathered first so a single remove sees the
            // original positions.
            int[] sorted = new int[indexes.size()];
            int count = 0;
            Iterator indexIterator = indexes.iterator();
            while (indexIterator.hasNext()) {
                sorted[count++] = ((Integer) indexIterator.next()).intValue();
            }
            table.remove(sorted);
        }

        private void collectIndexes(Set indexes, LocationInfo location) {
            for (int m = 0; m < table.getItemCount(); m++) {
                LoggingEventVO event2 = (LoggingEventVO) table.getItem(m).getData();
                // All four parts must be equal, so rows from another line of the same method stay.
                if (location.getFileName().equals(event2.getLocFileName())
                        && location.getClassName().equals(event2.getLocClassName())
                        && location.getMethodName().equals(event2.getLocMethodName())
                        && location.getLineNumber().equals(event2.getLocLineNumber())) {
                    indexes.add(new Integer(m));
                }
            }
        }
    }

    class TableMouseAdapter extends MouseAdapter {
        public void mouseDoubleClick(MouseEvent e) {
            // The dialog gets the table and the selected index so it can read that row's event.
            new LogEventBrowseDlg(table, table.getSelectionIndex()).open();
        }
    }

    /**
     * Runs on its own thread for non-embedded connections until terminated is set. It polls the
     * perspective, feeds each returned event to handleLogEvent, and after a missing connection or
     * an error re-sends the settings and activation before polling again.
     */
    class PollingHandler implements Runnable {
        public void run() {
            boolean reconnect = false;
            // This local connector shadows the field but refers to the same singleton instance.
            LfsConnector connector = LfsConnector.getInstance();
            while (!isTerminated()) {
                try {
                    LfsRemote connection = connector.getConnection();
                    // With no connection it waits three seconds and marks reconnect, so the
                    // perspective is registered again once a connection returns.
                    if (connection == null) {
                        Thread.sleep(3000);
                        reconnect = true;
                        continue;
                    } else {
                        if (reconnect) {
                            reconnect = false;
                            // Settings are sent again, and activation only if the vo says running,
                            // matching what init does on open.
                            connection.setupPerspective(connector.getSid(),
                                input.vo.getName(), input.vo.getSettings());
                            if (input.vo.isActivated()) {
                                connection.activatePerspective(connector.getSid(),
                                    input.getFullName());
                            }
                        }
                    }
                    // Passes 60 as a timeout argument; each returned event is queued for the UI
                    // through handleLogEvent.
                    LoggingEventVO[] events = connection.pollPerspective(connector.getSid(),
                        input.vo.getName(), 60L);
                    // A null result means nothing arrived this round; the loop polls again.
                    if (events == null) {
                        continue;
                    }
                    for (LoggingEventVO event : events) {
                        handleLogEvent(event);
                    }
                } catch (Throwable ex) {
                    // A failure after close, such as the interrupt or the removed perspective,
                    // ends the loop quietly; otherwise the error is printed, reconnect is marked
                    // and the loop waits three seconds.
                    if (isTerminated()) {
                        break;
                    }
                    ex.printStackTrace();
                    reconnect = true;
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ie) {
                        // the loop condition checks the terminated flag
                    }
                }
            }
        }
    }
    
    /**
     * Shared by the UI thread, the polling thread and queued runnables; synchronization makes the
     * value set on close visible to all of them.
     */
    public synchronized boolean isTerminated() {
        return terminated;
    }
    
    public synchronized void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }
}
