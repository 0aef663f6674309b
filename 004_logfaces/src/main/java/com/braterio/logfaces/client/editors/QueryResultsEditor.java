/*
 * Shows the events returned by a log query in an Eclipse editor part. init stores the editor input
 * and builds eleven column headers, and createPartControl then builds a row of buttons, an info
 * label and a table, which it fills from the input's result list. Table rows are always built on
 * the display thread through asyncExec, and reload replaces the result list and refills the table
 * the same way. The right-click menu builds drill-down queries around the selected event's
 * timestamp, and the part registers with the shared connector so that connect and disconnect
 * callbacks enable or disable the save and edit buttons. The headers array is shared by table
 * construction, the column dialog and applyColumnMask, so its eleven slots must stay in step with
 * the table's column indices.
 */
package com.braterio.logfaces.client.editors;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.client.actions.QueryDrillDownAction;
import com.braterio.logfaces.client.dialogs.ColumnsDlg;
import com.braterio.logfaces.client.dialogs.LogEventBrowseDlg;
import com.braterio.logfaces.client.jobs.SaveQueryJob;
import com.braterio.logfaces.client.model.LogHeaderInfoVO;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.ConnectionListener;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnPixelData;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Editor for search query results.
 * 
 */
public class QueryResultsEditor extends EditorPart implements ConnectionListener {
	/**
	 * Editor id string; Eclipse looks editors up by id, so this must match the id the editor is
	 * declared under.
	 */
	public static final String ID = "com.braterio.logfaces.client.QueryResultsEditor";
	/**
	 * Typed copy of the editor input, set in init; it holds the query, its result list and any
	 * drill-down event, and every handler below reads through it.
	 */
	QueryResultsInput input;

	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

	private TableViewer viewer;
	private Table table;
	private Button saveButton;
	private Button saveXMLButton;
	private Button editButton;
	private Button packButton;
	private Button columnsButton;
	private Label infoLabel;

	/**
	 * Column descriptors indexed by table column position: 0 severity icon, 1 date, 2 time, 3
	 * host, 4 domain, 5 logger, 6 thread, 7 location, 8 thrown marker, 9 NDC, 10 message. Every
	 * column loop runs from 0 to 10, so the array length and the column count must match.
	 */
	private LogHeaderInfoVO[] headers = new LogHeaderInfoVO[11];

	/**
	 * Severity icon per log4j level integer, filled in createPartControl and looked up by each
	 * event's level in populate; a level with no entry yields a null image, so that cell shows no
	 * icon.
	 */
	private Map severityImages = new HashMap(8);

	/**
	 * Row matching the drill-down event; once it is set, later rows only scroll back to it. reload
	 * resets it because removeAll disposes the old row.
	 */
	private TableItem drillItem;

	/**
	 * Row backgrounds per severity band, plus the highlight pair for the drill-down row; a null
	 * device means the default display, and dispose frees all seven.
	 */
	private Color BG_WARN = new Color(null, 255, 255, 240);
	private Color BG_FATAL = new Color(null, 240, 240, 240);
	private Color BG_ERROR = new Color(null, 255, 240, 240);
	private Color BG_DEBUG = new Color(null, 240, 255, 240);
	private Color BG_TRACE = new Color(null, 230, 240, 255);
	private Color BG_DRILL = new Color(null, 0, 80, 160);
	private Color FG_DRILL = new Color(null, 255, 255, 50);

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// The cast means opening this editor with any other input type fails here with a
		// ClassCastException.
		this.input = (QueryResultsInput)input;
		setSite(site);
		setInput(input);
		setPartName(input.getName());

		// Each header gives label, starting width and visibility; Thread, Location and NDC start
		// hidden with width 0. These must be filled before createPartControl, which reads them to
		// build the columns.
		headers[0] = new LogHeaderInfoVO("", 30, true);
		headers[1] = new LogHeaderInfoVO("Date", 80, true);
		headers[2] = new LogHeaderInfoVO("Time", 80, true);
		headers[4] = new LogHeaderInfoVO("Domain", 100, true);
		headers[3] = new LogHeaderInfoVO("Host", 100, true);
		headers[5] = new LogHeaderInfoVO("Logger", 150, true);
		headers[6] = new LogHeaderInfoVO("Thread", 0, false);
		headers[7] = new LogHeaderInfoVO("Location", 0, false);
		headers[8] = new LogHeaderInfoVO("( ! )", 30, true);
		headers[9] = new LogHeaderInfoVO("NDC", 0, false);
		headers[10] = new LogHeaderInfoVO("Message", 400, true);
	}

	/**
	 * Results are read-only, so the part never reports unsaved changes and the save methods below
	 * do nothing; saving goes through the toolbar buttons instead.
	 */
	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	public void setFocus() {
	}

	/**{@inheritDoc}*/
	@Override
	public void dispose() {
		// Stops connection callbacks to this part and frees the result list, images and colours.
		super.dispose();
		LfsConnector.getInstance().removeListener(this);
		input.getResults().clear();
		// Only the severity icons are freed here; the button images are freed by the dispose
		// listener registered in createPartControl.
		for (Object image : severityImages.values()) {
			((Image)image).dispose();
		}
		BG_WARN.dispose();
		BG_FATAL.dispose();
		BG_ERROR.dispose();
		BG_DEBUG.dispose();
		BG_TRACE.dispose();
		BG_DRILL.dispose();
		FG_DRILL.dispose();
	}

	public void createPartControl(Composite parent) {
		// Keys are log4j level integers, so populate can look up an icon straight from an event's
		// level; an INFO event, for instance, maps to the INFO key.
		severityImages.put(Level.TRACE.toInt(), MainPlugin.getImageDescriptor("icons/trace.gif").createImage());
		severityImages.put(Level.DEBUG.toInt(), MainPlugin.getImageDescriptor("icons/level_debug3.gif").createImage());
		severityImages.put(Level.INFO.toInt(), MainPlugin.getImageDescriptor("icons/message_info.gif").createImage());
		severityImages.put(Level.WARN.toInt(), MainPlugin.getImageDescriptor("icons/task_warning_misc.gif")
				.createImage());
		severityImages.put(Level.ERROR.toInt(), MainPlugin.getImageDescriptor("icons/message_error.gif").createImage());
		severityImages.put(Level.FATAL.toInt(), MainPlugin.getImageDescriptor("icons/level_fatal2.gif").createImage());


		// Five buttons and the info label take six cells of the first row; the table spans all
		// seven columns, so it cannot fit beside them and starts on a row of its own.
		GridLayout layout = new GridLayout();
		layout.numColumns = 7;
		parent.setLayout(layout);

		saveButton = new Button(parent, SWT.NONE);
		saveButton.setImage(MainPlugin.getImageDescriptor("/icons/saveas_edit.gif").createImage());
		saveButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		saveButton.setToolTipText("Save results to log file");
		saveButton.setText("Save");

		// Writes the results as text to the query's name plus .log in the chosen directory; a
		// cancelled dialog returns null and the handler stops there.
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(QueryResultsEditor.this.getSite().getShell());
				dd.setText("Select directory");
				dd.setMessage("The content will be saved into " + QueryResultsEditor.this.input.getQuery().getName()
						+ ".log" + "\nin the directory you select");
				String path = dd.open();
				if (path == null) return;
				// For a query named errors and the directory /tmp this gives /tmp/errors.log on
				// Unix.
				String pathName = path + File.separator + input.getQuery().getName() + ".log";
				// The job receives a clone of the query rather than the editor's own query object.
				SaveQueryJob job = new SaveQueryJob(input.getQuery().clone(), getSite().getShell(), pathName,
						SaveQueryJob.FORMAT.FORMAT_TEXT, false);
				job.setUser(true);
				job.schedule();
			}
		});

		saveXMLButton = new Button(parent, SWT.NONE);
		saveXMLButton.setImage(MainPlugin.getImageDescriptor("/icons/eclipse3_export.gif").createImage());
		saveXMLButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		saveXMLButton.setToolTipText("Save results to XML file");
		saveXMLButton.setText("To xml");

		// Same flow as the Save button, but with the .xml file name and the XML format.
		saveXMLButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(QueryResultsEditor.this.getSite().getShell());
				dd.setText("Select directory");
				dd.setMessage("The content will be saved into " + QueryResultsEditor.this.input.getQuery().getName()
						+ ".xml" + "\nin the directory you select");
				String path = dd.open();
				if (path == null) return;
				String pathName = path + File.separator + input.getQuery().getName() + ".xml";
				SaveQueryJob job = new SaveQueryJob(input.getQuery().clone(), getSite().getShell(), pathName,
						SaveQueryJob.FORMAT.FORMAT_XML, false);
				job.setUser(true);
				job.schedule();
			}
		});

		editButton = new Button(parent, SWT.NONE);
		editButton.setImage(MainPlugin.getImageDescriptor("icons/eclipse3_edit.gif").createImage());
		editButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		editButton.setToolTipText("Open results in text editor");
		editButton.setText("Edit");

		// Reads the external editor path from the plugin preferences first; a path that names no
		// existing file shows an error and stops before any job starts.
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IPreferencesService prefs = Platform.getPreferencesService();
				String editorPath = prefs.getString("com.braterio.logfaces.client.plugin",
						"lfs_text_editor", "", null);
				if (!new File(editorPath).exists()) {
					MessageDialog
							.openError(
									getSite().getShell(),
									"External editor",
									"External editor is not properly specified for displaying text.\nPlease specify its full path in preferences and try again.");
					return;
				}

				// Temporary file name is the temp directory plus the current time in milliseconds,
				// e.g. temp/123456789, so clicks in different milliseconds write different files.
				String pathName = Workspace.getInstance().getTempDirectory() + "/" + new Date().getTime();
				SaveQueryJob job = new SaveQueryJob(input.getQuery().clone(), getSite().getShell(), pathName,
						SaveQueryJob.FORMAT.FORMAT_TEXT, true);
				job.setUser(true);
				job.schedule();

			}
		});

		packButton = new Button(parent, SWT.NONE);
		packButton.setImage(MainPlugin.getImageDescriptor("icons/alignwidth.gif").createImage());
		packButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		packButton.setToolTipText("Auto-arrange table");
		packButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				arrangeColumns();
			}
		});

		columnsButton = new Button(parent, SWT.NONE);
		columnsButton.setImage(MainPlugin.getImageDescriptor("icons/columns.gif").createImage());
		columnsButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		columnsButton.setToolTipText("Specify columns");
		// Builds a bit mask from header visibility, bit i for column i, lets ColumnsDlg edit it,
		// and on OK copies the bits back and reapplies widths; any other return code leaves the
		// headers untouched.
		columnsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IWorkbenchWindow window = getSite().getWorkbenchWindow();
				// A temporary child shell parents the dialog and is disposed as soon as open
				// returns.
				Shell shell = new Shell(window.getShell());
				shell.setLayout(new FillLayout());
				BitSet mask = new BitSet();
				for (int i = 0; i <= 10; i++) {
					mask.set(i, headers[i].getVisible());
				}
				ColumnsDlg dlg = new ColumnsDlg(shell, mask);
				int code = dlg.open();
				shell.dispose();
				if (code == Window.OK) {
					for (int i = 0; i <= 10; i++) {
						headers[i].setVisible(mask.get(i));
					}
					applyColumnMask();
				}
			}
		});

		// Registered on the parent composite, so the images go when the part's controls are
		// disposed rather than in dispose().
		parent.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// The button images belong to this part and are freed with its controls.
				for (Button b : new Button[] {saveButton, saveXMLButton, editButton, packButton, columnsButton}) {
					if (b != null && b.getImage() != null) b.getImage().dispose();
				}
			}
		});

		infoLabel = new Label(parent, SWT.NONE);
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		// MULTI allows several rows to be selected, though the context menu only acts when exactly
		// one is selected.
		int style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION;
		viewer = new TableViewer(parent, style);
		table = viewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 7, 1));
		// Double-clicking a row opens the event browse dialog.
		table.addMouseListener(new TableMouseAdapter());
		TableLayout tlayout = new TableLayout();
		table.setLayout(tlayout);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// One TableColumn per header in index order, so table column i corresponds to headers[i];
		// ColumnPixelData also records each width in the TableLayout, and true marks the column
		// resizable.
		for (int i = 0; i <= 10; i++) {
			tlayout.addColumnData(new ColumnPixelData(headers[i].getWidth(), true));
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setWidth(headers[i].getWidth());
			column.setText(headers[i].getName());
		}

		// Fewer results than the query's size gives "there are N records", otherwise "showing
		// first N records"; e.g. with size 500, 120 results reads there are 120, and 500 results
		// reads showing first 500.
		if (input.getResults().size() < input.getQuery().getSize())
			infoLabel.setText("  (there are " + input.getResults().size() + " records)");
		else infoLabel.setText("  (showing first " + input.getResults().size() + " records)");

		// Run after the columns exist; hidden headers get width 0 and visible ones are packed.
		applyColumnMask();
		hookContextMenu();

		final List<LoggingEventVO> results = input.getResults();
		// Rows are added asynchronously, and only after that call is the part registered for
		// connection callbacks.
		populate(results);
		LfsConnector.getInstance().addListener(this);
	}

	/**
	 * setRemoveAllWhenShown makes JFace empty the menu before every show, so fillContextMenu
	 * rebuilds it for the current selection each time; registering with the site lets other
	 * plug-ins contribute to it.
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("drillDownPopup");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});

		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	/**
	 * Adds nothing unless there is a connection and exactly one row carrying event data is
	 * selected. Otherwise it adds three submenus, before, after, and both sides, each with seven
	 * windows from 1 minute to 1 day around the event's logger timestamp.
	 */
	private void fillContextMenu(IMenuManager manager) {
		if (LfsConnector.getInstance().getConnection() == null) return;
		if (table.getItemCount() == 0) return;
		TableItem[] items = table.getSelection();
		if (items == null) return;
		if (items.length != 1) return;
		LoggingEventVO event = (LoggingEventVO)items[0].getData();
		if (event == null) return;

		// The base query keeps the current query's name, domains and hosts, while level, size and
		// range type are set to fixed values for every drill-down.
		QueryVO query = new QueryVO();
		query.setName(input.getQuery().getName());
		query.setDomains(input.getQuery().getDomains());
		query.setHosts(input.getQuery().getHosts());
		query.setLevel(10000);
		query.setSize(10000);
		query.setTimeRangeType(10);

		MenuManager bm = new MenuManager("What happened before..");
		// Times are milliseconds and 60000 is one minute, so for a timestamp T the first window is
		// T-60000 to T.
		query.setFromTime(event.getLoggerTimeStamp() - 60000);
		query.setToTime(event.getLoggerTimeStamp());
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "1 minute", query, event));

		// Each window is set on a new clone rather than on the query already passed to an earlier
		// action.
		QueryVO cl = query.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp() - 60000 * 5);
		cl.setToTime(event.getLoggerTimeStamp());
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "5 minutes", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp() - 60000 * 30);
		cl.setToTime(event.getLoggerTimeStamp());
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "30 minutes", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp() - 60000 * 60);
		cl.setToTime(event.getLoggerTimeStamp());
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "1 hour", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		// 60000 * 60 * 24 is 86,400,000 ms, one day; the products are int arithmetic but stay well
		// under Integer.MAX_VALUE before they meet the long timestamp.
		cl.setFromTime(event.getLoggerTimeStamp() - 60000 * 60 * 2);
		cl.setToTime(event.getLoggerTimeStamp());
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "2 hours", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp() - 60000 * 60 * 8);
		cl.setToTime(event.getLoggerTimeStamp());
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "8 hours", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp() - 60000 * 60 * 24);
		cl.setToTime(event.getLoggerTimeStamp());
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "1 day", cl, event));

		manager.add(new Separator("additions"));
		manager.add(bm);

		bm = new MenuManager("What happened after..");

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		// After-windows start at the event itself: T to T+60000 for 1 minute, up to T+86,400,000
		// for 1 day.
		cl.setFromTime(event.getLoggerTimeStamp());
		cl.setToTime(event.getLoggerTimeStamp() + 60000);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "1 minute", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp());
		cl.setToTime(event.getLoggerTimeStamp() + 60000 * 5);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "5 minutes", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp());
		cl.setToTime(event.getLoggerTimeStamp() + 60000 * 30);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "30 minutes", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp());
		cl.setToTime(event.getLoggerTimeStamp() + 60000 * 60);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "1 hour", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp());
		cl.setToTime(event.getLoggerTimeStamp() + 60000 * 60 * 2);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "2 hours", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp());
		cl.setToTime(event.getLoggerTimeStamp() + 60000 * 60 * 8);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "8 hours", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp());
		cl.setToTime(event.getLoggerTimeStamp() + 60000 * 60 * 24);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "1 day", cl, event));

		manager.add(new Separator("additions"));
		manager.add(bm);


		bm = new MenuManager("What happened before and after..");

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		// Both-sided windows are symmetric, so the 1 minute item spans T-60000 to T+60000, two
		// minutes in total.
		cl.setFromTime(event.getLoggerTimeStamp() - 60000);
		cl.setToTime(event.getLoggerTimeStamp() + 60000);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "1 minute", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp() - 60000 * 5);
		cl.setToTime(event.getLoggerTimeStamp() + 60000 * 5);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "5 minutes", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp() - 60000 * 30);
		cl.setToTime(event.getLoggerTimeStamp() + 60000 * 30);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "30 minutes", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp() - 60000 * 60);
		cl.setToTime(event.getLoggerTimeStamp() + 60000 * 60);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "1 hour", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp() - 60000 * 60 * 2);
		cl.setToTime(event.getLoggerTimeStamp() + 60000 * 60 * 2);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "2 hours", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp() - 60000 * 60 * 8);
		cl.setToTime(event.getLoggerTimeStamp() + 60000 * 60 * 8);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "8 hours", cl, event));

		cl = cl.clone();
		cl.setName(input.getQuery().getName());
		cl.setFromTime(event.getLoggerTimeStamp() - 60000 * 60 * 24);
		cl.setToTime(event.getLoggerTimeStamp() + 60000 * 60 * 24);
		bm.add(new QueryDrillDownAction(getSite().getWorkbenchWindow(), "1 day", cl, event));

		manager.add(new Separator("additions"));
		manager.add(bm);
	}

	/**
	 * Replaces the input's results and refreshes the count label with the same rule
	 * createPartControl uses. It then clears all rows and the drill-down row before refilling from
	 * the new list.
	 */
	public void reload(List<LoggingEventVO> events) {
		input.setResults(events);
		if (input.getResults().size() < input.getQuery().getSize())
			infoLabel.setText("  (there are " + input.getResults().size() + " records)");
		else infoLabel.setText("  (showing first " + input.getResults().size() + " records)");
		table.removeAll();
		drillItem = null;
		populate(events);
	}

	private void populate(final List<LoggingEventVO> results) {
		if (results == null) return;
		// The runnable iterates the list when the display thread runs it, not when populate is
		// called; a null list adds no rows.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				QueryVO vo = input.getQuery();
				for (LoggingEventVO event : results) {
					TableItem item = new TableItem(table, SWT.NONE);
					item.setImage(0, (Image)severityImages.get(event.getLoggerLevel()));
					// Date and time text come from the query's own formatting of the event
					// timestamp.
					item.setText(2, vo.getTimeStamp(event.getLoggerTimeStamp()));
					item.setText(1, vo.getDateStamp(event.getLoggerTimeStamp()));
					String domain = event.getDomainName();
					// Null domain and host become empty strings; the other optional columns simply
					// stay blank when their value is null.
					if (domain == null) domain = "";
					item.setText(4, domain);
					String host = event.getHostName();
					if (host == null) host = "";
					item.setText(3, host);

					if (event.getLoggerName() != null) {
						item.setText(5, event.getLoggerName());
					}

					if (event.getThreadName() != null) {
						item.setText(6, event.getThreadName());
					}

					if (event.getLocationInformation() != null) {
						item.setText(7, event.getLocationInformation());
					}

					// Column 8 gets the same marker as its header only for events flagged as
					// thrown.
					if (event.isThrown()) {
						item.setText(8, "( ! )");
					}

					if (event.getNdc() != null) {
						item.setText(9, event.getNdc());
					}

					item.setText(10, event.getMessage().toString());

					// The event is attached to the row so the context menu can read it back from
					// the selection.
					item.setData(event);

					// Level bands use <= on the log4j integers, so a level between two standard
					// ones takes the higher band; e.g. a custom level between INFO and WARN gets
					// the WARN colour. A level above FATAL gets the FATAL colour only when
					// throwable info is present.
					if (event.getLoggerLevel() <= Level.TRACE.toInt()) {
						item.setBackground(BG_TRACE);
					} else if (event.getLoggerLevel() <= Level.DEBUG.toInt()) {
						item.setBackground(BG_DEBUG);
					} else if (event.getLoggerLevel() <= Level.INFO.toInt()) {
						/* Leave default for info level */
					} else if (event.getLoggerLevel() <= Level.WARN.toInt()) {
						item.setBackground(BG_WARN);
					} else if (event.getLoggerLevel() <= Level.ERROR.toInt()) {
						item.setBackground(BG_ERROR);
					} else if (event.getLoggerLevel() <= Level.FATAL.toInt() || event.getThrowableInfo() != null) {
						item.setBackground(BG_FATAL);
					}

					// In a drill-down result, the row that matches the drill event on timestamp,
					// logger name and message is highlighted once; after that, each later row
					// scrolls the table back so the match stays in view.
					if (input.isDrillDown()) {
						if (drillItem != null) {
							table.showItem(drillItem);
						} else if (input.drillEvent.getLoggerTimeStamp() == event.getLoggerTimeStamp()
								&& input.drillEvent.getLoggerName().equals(event.getLoggerName())
								&& input.drillEvent.getMessage().equals(event.getMessage())) {
							drillItem = item;
							drillItem.setBackground(BG_DRILL);
							drillItem.setForeground(FG_DRILL);
							table.showItem(drillItem);
						}
					}
				}
			}
		});
	}

	/**
	 * Packs only columns wider than 0, so columns hidden by applyColumnMask keep width 0.
	 */
	private void arrangeColumns() {
		for (int i = 0; i < table.getColumns().length; i++) {
			if (table.getColumn(i).getWidth() > 0) {
				table.getColumn(i).pack();
			}
		}
	}

	/**
	 * Visible columns get width 100 and are then packed to their content; hidden ones get width 0
	 * and cannot be resized or moved, so they stay hidden. Column i always reads headers[i].
	 */
	private void applyColumnMask() {
		for (int i = 0; i <= 10; i++) {
			TableColumn column = table.getColumn(i);
			column.setWidth(headers[i].getVisible() ? 100 : 0);
			column.setResizable(headers[i].getVisible());
			column.setMoveable(headers[i].getVisible());

			if (headers[i].getVisible()) {
				column.pack();
			}
		}
	}

	/**
	 * Returns false for a null array, an empty array, or a single empty string; any other
	 * representation, even one non-empty line, counts as thrown.
	 */
	private boolean isThrown(LoggingEvent event) {
		String[] ti = event.getThrowableStrRep();
		if (ti == null) return false;
		if (ti.length == 0) return false;
		if (ti.length == 1 && ti[0].length() == 0) return false;
		return true;
	}

	/**
	 * Hands the table and the selected index to the browse dialog; SWT returns -1 for the index
	 * when nothing is selected.
	 */
	class TableMouseAdapter extends MouseAdapter {
		public void mouseDoubleClick(MouseEvent e) {
			LogEventBrowseDlg dlg = new LogEventBrowseDlg(table, table.getSelectionIndex());
			dlg.open();
		}
	}

	/**
	 * Posted to the display thread with asyncExec, since SWT widgets may only be touched there;
	 * the pack and columns buttons are not affected.
	 */
	public void connected() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				saveButton.setEnabled(true);
				saveXMLButton.setEnabled(true);
				editButton.setEnabled(true);
			}
		});
	}

	/**
	 * Disables the three buttons that start save jobs, while the table, the pack button and the
	 * columns button stay usable.
	 */
	public void disconnected() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				saveButton.setEnabled(false);
				saveXMLButton.setEnabled(false);
				editButton.setEnabled(false);
			}
		});
	}
}
