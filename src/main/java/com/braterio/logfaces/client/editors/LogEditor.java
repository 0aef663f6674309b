/*
 * Shows a live stream of log events for one named perspective in a virtual SWT table and lets the
 * user pause, filter, tag, pin and export them. Events reach the model either from the
 * PollingHandler thread, which long-polls the server, or in embedded mode through handleLogEvent;
 * both go through model.addAndFilter, and the model reports back through modelUpdated, which sets
 * the table's item count, trims rows or restyles tags. Rows are filled lazily by MyTableListener
 * on SWT.SetData, and colMap, rebuilt by layoutTable from the perspective headers, maps column
 * ordinals to real table column indexes. init must run before createPartControl; closing goes
 * through promptToSaveOnClose and dispose, which call disconnectFromServer and set the volatile
 * terminated flag that the polling loop and queued UI work check.
 */
package com.braterio.logfaces.client.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Columns;
import com.braterio.logfaces.client.Fontable;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.actions.BrowseDetailsAction;
import com.braterio.logfaces.client.actions.ExportToLogFileAction;
import com.braterio.logfaces.client.dialogs.ColumnFilterDlg;
import com.braterio.logfaces.client.dialogs.ColumnsDlg;
import com.braterio.logfaces.client.dialogs.FindDialog;
import com.braterio.logfaces.client.dialogs.ListSelectionDialog;
import com.braterio.logfaces.client.dialogs.LogPerspectiveDlg;
import com.braterio.logfaces.client.dialogs.WildCardExpressionDialog;
import com.braterio.logfaces.client.embedded.LfsEmbeddedSession;
import com.braterio.logfaces.client.gis.GisLocation;
import com.braterio.logfaces.client.jobs.PerspectiveActivatorJob;
import com.braterio.logfaces.client.model.ChoiceModel;
import com.braterio.logfaces.client.model.ChoiceModelItem;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.EventStyle;
import com.braterio.logfaces.client.model.LogHeaderInfoVO;
import com.braterio.logfaces.client.model.LogPerspectivesModel;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.model.data.Annotation;
import com.braterio.logfaces.client.model.data.Log4jModel;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.client.model.data.LogEventListener;
import com.braterio.logfaces.client.model.data.LogModelEvent;
import com.braterio.logfaces.client.model.data.LogModelListener;
import com.braterio.logfaces.client.model.filters.LogEventMatcher;
import com.braterio.logfaces.client.model.filters.LogViewFilter;
import com.braterio.logfaces.client.model.filters.LogViewFilterImpl;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.net.NotConnectedException;
import com.braterio.logfaces.client.types.FileFormat;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.utils.ContextMenuBuilder;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.widgets.OverviewBar;
import com.braterio.logfaces.client.widgets.OverviewLevelBar;
import com.braterio.logfaces.client.widgets.OverviewTagBar;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.LfsEventBus;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.Util;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

/**
 * init registers this object with the event bus, the preference store, the theme manager and the
 * part service, and dispose removes each of those four registrations.
 */
@SuppressWarnings("restriction")
public class LogEditor extends EditorPart implements ISaveablePart2, LogView, Fontable, LogEventListener, LogModelListener, IEclipsePreferences.IPreferenceChangeListener, IPropertyChangeListener, IPartListener {
	public static final String ID = "com.braterio.logfaces.client.LogEditor";

	/**
	 * Holds at most one polling thread at a time; activate(boolean) starts and stops it, and
	 * disconnectFromServer stops it.
	 */
	private PollingHandler polling = new PollingHandler();

	/**
	 * Milliseconds when the last DISCONNECTED event arrived, or 0 while connected; a nonzero value
	 * forces the activator job in prefetchAndActivate and is handed to that job on reconnect
	 * before being reset.
	 */
	private long disconnectionTime;

	/**
	 * Volatile because the polling thread reads it while the UI thread sets it.
	 */
	private volatile boolean terminated;

	private Composite parent;

	private TableViewer viewer;

	private CLabel infoLabel;

	private Table table;

	/**
	 * When true, updateView keeps the last row in view; the Lock toggle inverts it, and reveal and
	 * handleOverviewSelection clear it while pressing the Lock button so flag and button stay in
	 * step.
	 */
	private boolean scroll = true;

	/**
	 * When true, draw removes CR and LF characters from the message cell; read from preference
	 * lfs_perspective_trim and updated in preferenceChange.
	 */
	private boolean trim = false;

	/**
	 * Mirrors whether the table was visible at the last check; updateView does nothing while it is
	 * false, and updateActiveState catches up once it turns true.
	 */
	private boolean active = true;

	private LogEditorInput input;

	private Button resetFilterButton;

	private Button filtersButton;

	private Button scrollButton;

	private Button activationButton;

	private Button configButton;

	private Button exportButton;

	private LfsConnector connector = LfsConnector.getInstance();

	private ImageHolder images = ImageHolder.getInstance();

	/**
	 * The virtual table's item count always comes from this model's size, and row n of the table
	 * is the model's view item n.
	 */
	private LogDataModel model = new Log4jModel();

	/**
	 * Holds the column filters set by header clicks; applyFilter hands it to the model.
	 */
	private LogViewFilter viewFilter = new LogViewFilterImpl();

	private OverviewBar overview;

	private OverviewTagBar tagview;

	private Shell shell;

	private ShellAdapter shellListener;

	private Searchable searchAdapter;

	private ComponentsModel components = ComponentsModel.getInstance();

	private TagsModel tagsModel = TagsModel.getInstance();

	/**
	 * The event of the row last chosen with the mouse, looked up again by retainSelection after
	 * the table is emptied and refilled.
	 */
	private LoggingEventVO lastSelected;

	// column ordinal -> table column index map
	private Map<Integer, Integer> colMap = Maps.newTreeMap();

	/**
	 * Both formats come from the perspective's value object and are reloaded when its settings are
	 * modified, so later row draws use the new pattern.
	 */
	private SimpleDateFormat timeFormat;

	private SimpleDateFormat dateFormat;

	/**
	 * Key into the font registry, also compared in propertyChange to react when the theme changes
	 * this font.
	 */
	private String FONTID = "lfs.font.tables";

	/**
	 * Applied to rows whose EventStyle reports bold.
	 */
	private Font boldFont = Application.getFontRegistry().getBold(FONTID);

	/**
	 * Loops over the server's blocking poll call and feeds each batch into the model until
	 * terminated, interrupted or disconnected.
	 */
	class PollingHandler implements Runnable {
		// polling thread
		private Thread th;

		/**
		 * Stopping first keeps one thread per editor; an old thread still blocked in
		 * pollPerspective sees its interrupt flag when the call returns and quits without adding
		 * its batch.
		 */
		public void start() {
			stop();
			th = new Thread(this);
			th.start();
		}

		public void stop() {
			if (th != null) {
				th.interrupt();
				th = null;
			}
		}

		/**
		 * The perspective name is read once, but the session id is re-read every round because a
		 * reconnect can give a new one.
		 */
		public void run() {
			LfsConnector connector = LfsConnector.getInstance();
			String sid = connector.getSid();
			String pname = input.getName();

			log.info("perspective '{} ({})' thread starts", pname, Thread.currentThread().getId());

			while (!isTerminated() && !Thread.currentThread().isInterrupted()) {
				try {
					LfsRemote connection = connector.getConnection();
					sid = connector.getSid();

					// Without a connection or session the thread ends for good; only a later
					// activate(true) starts a new one.
					if (connection == null || sid == null) {
						break;
					}

					List<LogEvent> events = connection.pollPerspective(sid, pname, connector.getPollingTimeout());

					// Checked after the blocking poll so a batch fetched by a thread that was
					// paused or replaced in the meantime is dropped.
					if (Thread.currentThread().isInterrupted())
						break;
					model.addAndFilter(events, input.vo);
				} catch (Throwable e) {
					// Throwable is caught so no failure ends the loop; the connection is checked,
					// then the two-second pause spaces out repeated failures.
					connector.checkConnection();
					log.warn("perspective '{} ({})' polling error: {}", pname, Thread.currentThread().getId(), e.getMessage());
					// recover to minimize burst
					Utils.sleep(2000);
				}
			}
			log.info("perspective '{} ({})' thread ends", pname, Thread.currentThread().getId());
		}
	}

	/**
	 * Fills rows of the virtual table on demand, reading each row's event from the model by the
	 * row's index.
	 */
	class MyTableListener implements Listener {
		/**
		 * Redraws the row at the annotation's location with the annotation's event.
		 */
		public void handleEvent(Annotation annotation) {
			TableItem item = table.getItem(annotation.getLocation());
			draw(item, annotation.getEvent());
		}

		@Override
		public void handleEvent(Event e) {
			// In a virtual table the item's index equals the index into the model's view list.
			TableItem item = (TableItem) e.item;
			int index = table.indexOf(item);
			draw(item, model.getViewItem(index));
		}

		/**
		 * Returns when either the item or the event is null; storing the event as item data is
		 * what lets selection, getFilterEvent, createPin and the context menu read the event
		 * behind a row.
		 */
		private void draw(TableItem item, LogEvent e) {
			if (item == null | e == null)
				return;
			LoggingEventVO event = (LoggingEventVO) e;
			EventStyle style = model.getStyle(event);
			item.setData(event);
			// Each cell is written only when its ordinal is in colMap, that is, when that column
			// is visible.
			if (colMap.containsKey(0)) {
				item.setImage(colMap.get(0), style.getImage());
			}

			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
			if (style.isBold())
				item.setFont(boldFont);
			// One timestamp feeds both the time column (ordinal 3) and the date column (ordinal
			// 2), each with its own format.
			Date date = new Date(event.getLoggerTimeStamp());

			if (colMap.containsKey(3)) {
				item.setText(colMap.get(3), timeFormat.format(date));
			}
			if (colMap.containsKey(2)) {
				item.setText(colMap.get(2), dateFormat.format(date));
			}
			if (colMap.containsKey(5))
				item.setText(colMap.get(5), event.getDomainName());
			if (colMap.containsKey(6))
				item.setText(colMap.get(6), components.getComponent(event));
			if (colMap.containsKey(4)) {
				item.setText(colMap.get(4), event.getHostName());
			}
			if (colMap.containsKey(7))
				item.setText(colMap.get(7), event.getLoggerNameShort());
			if (colMap.containsKey(8))
				item.setText(colMap.get(8), event.getThreadName());
			if (colMap.containsKey(9))
				item.setText(colMap.get(9), Utils.getLocationInfo(event));
			if (event.isThrown() && colMap.containsKey(10))
				item.setText(colMap.get(10), "( ! )");
			if (colMap.containsKey(11))
				item.setText(colMap.get(11), event.getNdc());
			if (colMap.containsKey(12)) {
				// abbreviate caps the text at 259 characters, ending in "..." when cut, so a
				// 1000-character message shows its first 256 characters plus the dots; with trim
				// on, "a\r\nb" then becomes "ab".
				String message = StringUtils.abbreviate(event.getMessage(), 259);
				message = trim ? StringUtils.replaceChars(message, "\r\n", "") : message;
				// A blank message on a thrown event is replaced by the exception class name and
				// stored back into the event, so the next draw of this row finds a non-blank
				// message.
				if (StringUtils.isBlank(message) && event.isThrown()) {
					message = Utils.getExceptionClass(event);
					event.setMessage(message);
				}
				item.setText(colMap.get(12), message);
			}
			// Property keys are mapped to column ordinals by Columns.mdc2column; null values and
			// keys whose column is hidden leave cells untouched.
			for (String property : event.getProperties().keySet()) {
				String value = event.getProperty(property);
				if (value != null) {
					int col = Columns.mdc2column(property);
					if (colMap.containsKey(col))
						item.setText(colMap.get(col), value);
				}
			}

			// Only the tag cell is recolored, with the text of the event's "tags" property and a
			// foreground chosen by Utils.pickForeground from the tag's color; applyTagStyle
			// repeats this for RETAG.
			if (colMap.containsKey(1)) {
				TagVO tag = tagsModel.findOne(event);
				if (tag != null) {
					int col = colMap.get(1);
					item.setText(col, event.getProperties().get("tags"));
					item.setBackground(col, tag.getColor());
					item.setForeground(col, Utils.pickForeground(tag.getColor()));
				}
			}
		}
	}

	// consider Mac
	class TableDrawListener implements Listener {
		@Override
		public void handleEvent(Event event) {
			if (Util.isMac()) { // portable swt
				Utils.overrideTableSelectionPaint(event, table);
				return;
			}

			if (!colMap.containsKey(1))
				return;
			if (event.index != colMap.get(1))
				return;

			// getColumn yields null when the tag column is not visible or its index is out of
			// range.
			TableColumn tc = getColumn(1);
			if (tc == null)
				return;

			TableItem item = (TableItem) event.item;
			if (item == null || item.isDisposed())
				return;
			if (item.getText(event.index).isEmpty())
				return;
			Rectangle rect = item.getBounds(event.index);
			event.gc.fillRectangle(rect);
		}
	}

	private static final Logger log = LogManager.getLogger(LogEditor.class);

	private MyTableListener tableListener = new MyTableListener();

	@Override
	public LogDataModel getModel() {
		return model;
	}

	/**
	 * Reverse lookup of colMap, from table column index back to column ordinal, by a linear walk;
	 * with visible ordinals 0, 3 and 12 at indexes 0, 1 and 2, getColumnType(2) returns 12 and
	 * getColumnType(5) returns -1.
	 */
	@Override
	public int getColumnType(int index) {
		for (int i : colMap.keySet()) {
			if (colMap.get(i) == index)
				return i;
		}
		return -1;
	}

	@Override
	public OverviewBar getLevelOverview() {
		return overview;
	}

	@Override
	public OverviewBar getTagsOverview() {
		return tagview;
	}

	@Override
	public TableViewer getTableViewer() {
		return viewer;
	}

	@Override
	public LogViewFilter getViewFilter() {
		return viewFilter;
	}

	/**
	 * Removing all items makes the virtual table request every row again; a deep refresh also has
	 * the model re-sync before the item count, selection and column widths are restored.
	 */
	public void refresh(boolean deep) {
		table.setRedraw(false);
		table.removeAll();
		table.setRedraw(true);
		if (deep)
			model.refresh(); // deep sync
		updateView();
		retainSelection();
		Utils.packColumns(this);
	}

	/**
	 * Returns the event of the first selected row, or null when nothing is selected.
	 */
	@Override
	public LoggingEventVO getFilterEvent() {
		TableItem[] selected = table.getSelection();
		if (selected == null) {
			return null;
		}
		if (selected.length == 0) {
			return null;
		}
		return (LoggingEventVO) selected[0].getData();
	}

	@Override
	public TimeZone getTimeZone() {
		// Before init sets the input, the platform default time zone is used.
		return input != null ? input.vo.getTimeZone() : TimeZone.getDefault();
	}

	@Override
	public Searchable getSearchable() {
		return searchAdapter;
	}

	/**
	 * Builds an unlimited query with a fresh pin id, this perspective's headers and its runtime
	 * criteria, and marks the sequence number of each selected event; throws when nothing is
	 * selected.
	 */
	@Override
	public QueryVO createPin() throws Exception {
		final QueryVO query = new QueryVO();
		query.setLimit(-1);
		query.setPinID(UUID.randomUUID().toString());
		query.setName(input.getName());
		query.setHeaders(input.vo.getHeaders());
		query.setCriteria(getCriteria(true));
		List<LogEvent> events = Lists.newArrayList();
		for (TableItem item : table.getSelection()) {
			LogEvent event = (LogEvent) item.getData();
			events.add(event);
			query.addPinMark(event.getSequenceNumber());
		}
		// Sorted ascending by timestamp so the first and last entries give the selection's time
		// bounds.
		events.sort(new Comparator<LogEvent>() {
			@Override
			public int compare(LogEvent e1, LogEvent e2) {
				if (e1.getLoggerTimeStamp() - e2.getLoggerTimeStamp() > 0) {
					return 1;
				} else if (e1.getLoggerTimeStamp() - e2.getLoggerTimeStamp() < 0) {
					return -1;
				} else {
					return 0;
				}
			}
		});
		if (events.isEmpty())
			throw new Exception("nothing to pin");

		// try to display at least a 1-screen 'canvas' for marking
		int top = table.getTopIndex();
		// Number of whole rows that fit, e.g. a 400-pixel client area with 20-pixel rows gives 20,
		// so e2 is the row at top + 19, clamped to the model's last row.
		int visible = table.getClientArea().height / table.getItemHeight();
		LogEvent e1 = (LogEvent) table.getItem(top).getData();
		LogEvent e2 = model.getViewItem(Math.min(top + visible - 1, model.getSize() - 1));
		// The range covers both the screen and the selection: screen 1000 to 5000 with a selection
		// from 800 to 1200 gives 800 to 5000.
		query.setTimeRange(TimeRange.CUSTOM_RANGE, Math.min(e1.getLoggerTimeStamp(), events.get(0).getLoggerTimeStamp()),
		        Math.max(e2.getLoggerTimeStamp(), events.get(events.size() - 1).getLoggerTimeStamp()));
		return query;
	}

	/**
	 * Applies each kind of model change to the table; nothing happens once the table is gone.
	 */
	@Override
	public void modelUpdated(LogModelEvent change) {
		if (table == null || table.isDisposed())
			return;

		switch (change) {
		case ADDED:
			updateView();
			break;
		case ANNOTATED:
			viewer.setItemCount(model.getSize());
			// Forces SetData for every row, so cached rows pick up the new annotation styles
			// instead of keeping their old look.
			table.clearAll(); // important
			break;
		case FILTERED:
		case FINALIZED:
			updateView();
			if (!model.isEmpty()) {
				// Columns are packed only when there are rows to measure.
				Utils.packColumns(LogEditor.this);
			}
			break;
		case TRIMMED:
			// The model dropped its oldest events, so the same rows are cut from the head of the
			// table; a model at least as large as the table leaves nothing to do.
			int remove = table.getItemCount() - model.getSize(); // something could have disappeared
			if (remove <= 0)
				return;
			int top = table.getTopIndex();

			try {
				table.setRedraw(false);
				// Table.remove takes an inclusive range, and the top-index restore below subtracts
				// remove + 1 to match: with top 800 and remove 500, row 299 is shown.
				table.remove(0, remove);
				table.setRedraw(true);
				if (!scroll) {
					// try to restore visible top item before trim
					int newtop = top - remove - 1;
					TableItem item = table.getItem(newtop >= 0 ? newtop : 0);
					table.showItem(item);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			break;
		case RETAG:
			if (!colMap.containsKey(1))
				break;
			// Tagged rows get the tag style; untagged rows whose tag cell still has text are
			// cleared back to the event's own colors.
			List<Integer> lines = model.getTagLocations();
			TableItem[] items = table.getItems();
			for (int i = 0; i < items.length; i++) {
				int col = colMap.get(1);
				LoggingEventVO event = (LoggingEventVO) items[i].getData();
				if (lines.contains(i)) {
					applyTagStyle(items[i], event);
				} else if (!items[i].getText(col).isEmpty()) {
					// restore previous
					EventStyle style = model.getStyle(event);
					items[i].setText(col, "");
					items[i].setBackground(col, style.getBackground());
					items[i].setForeground(col, style.getForeground());
				}
			}
			break;
		default:
			// nop
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Acts only when visibility differs from the stored flag; becoming visible triggers an
	 * updateView so rows added while hidden show up.
	 */
	public void updateActiveState() {
		if (table == null || table.isDisposed())
			return;

		if (active == table.isVisible())
			return;
		boolean previous = active;
		active = table.isVisible();

		if (active) {
			if (previous != active)
				updateView(); // update items once activated
		}
	}

	/**
	 * Sets the counter and item count from the model and, with scroll on, brings the last row into
	 * view; exceptions are only logged.
	 */
	private void updateView() {
		try {
			if (!active || infoLabel.isDisposed()) // not initialized
				return;

			infoLabel.setText(model.getSize() + "");
			viewer.setItemCount(model.getSize());
			if (scroll && table.getItemCount() > 0) {
				TableItem item = table.getItem(table.getItemCount() - 1);
				table.showItem(item);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * The model listener is added before activation, so events from the prefetch or activation are
	 * seen; an activation failure surfaces as PartInitException and the later listener
	 * registrations are skipped.
	 */
	public void init(IEditorSite site, IEditorInput inp) throws PartInitException {
		LfsEventBus.getInstance().register(this);
		input = (LogEditorInput) inp;
		setSite(site);
		setInput(input);
		setPartName(input.getName());

		shell = site.getShell();

		timeFormat = input.vo.getTimeFormat();
		dateFormat = input.vo.getDateFormat();

		IPreferencesService prefs = Platform.getPreferencesService();
		// Defaults when unset: no trimming, no auto-clear, a maximum of 2000 events.
		trim = prefs.getBoolean("com.braterio.logfaces.client.plugin", "lfs_perspective_trim", false, null);
		model.setAutoClear(prefs.getBoolean("com.braterio.logfaces.client.plugin", "lfs_perspective_clear", false, null));
		model.setMaxSize(prefs.getInt("com.braterio.logfaces.client.plugin", "lfs_perspective_size", 2000, null));
		model.addListener(this);

		log.info("starting perspective '{}'", input.getName());
		try {
			// Reset before activating because the queued activate runnable and the polling loop
			// both stop as soon as it is true.
			setTerminated(false);
			prefetchAndActivate();
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			throw new PartInitException(e.getMessage());
		}

		IWorkbench workbench = PlatformUI.getWorkbench();
		Application.getPrefs().addPreferenceChangeListener(this);
		workbench.getThemeManager().addPropertyChangeListener(this);
		workbench.getActiveWorkbenchWindow().getPartService().addPartListener(this);
		// Shell activation and deactivation both re-check visibility through
		// Utils.updateActiveState.
		shellListener = new ShellAdapter() {
			public void shellActivated(ShellEvent e) {
				Utils.updateActiveState(LogEditor.this);
			}

			public void shellDeactivated(ShellEvent e) {
				Utils.updateActiveState(LogEditor.this);
			}
		};
		shell.addShellListener(shellListener);
	}

	/**
	 * In embedded mode the perspective is set up directly and this editor becomes the session's
	 * listener, so events come in through handleLogEvent; then either the activator job is
	 * scheduled, after a disconnection or when prefetch is on (the default), or activation happens
	 * at once with no events.
	 */
	private void prefetchAndActivate() throws Exception {
		if (connector.isEmbedded()) {
			// embedded mode - set up the perspective directly and register as listener
			LfsRemote connection = connector.getConnection();
			if (connection == null) {
				throw new NotConnectedException();
			}
			connection.setupPerspective(connector.getSid(), input.getName(), getCriteria(true));
			if (input.vo.isActivated()) {
				connection.activatePerspective(connector.getSid(), input.getName());
			}
			((LfsEmbeddedSession) connection).setListener(input.getName(), LogEditor.this);
		}
		IPreferencesService prefs = Platform.getPreferencesService();
		if (disconnectionTime != 0 || prefs.getBoolean("com.braterio.logfaces.client.plugin", "lfs_prefetch", true, null)) {
			new PerspectiveActivatorJob(this, getCriteria(true)).schedule();
		} else {
			activate(null);
		}
	}

	/**
	 * Called with prefetched events or null; with no connection it returns and nothing starts,
	 * otherwise the events are shown and server activation plus polling is queued.
	 */
	public void activate(List<LogEvent> events) {
		LfsRemote connection = connector.getConnection();
		if (connection == null) {
			return; // started when not connected
		}

		if (events != null) {
			model.addAll(events);
			updateView();
			Utils.packColumns(this);
		}

		activate(true);
	}

	/**
	 * isDirty and isSaveOnCloseNeeded both return true so the workbench calls promptToSaveOnClose
	 * on close, and that is where the perspective is disconnected.
	 */
	@Override
	public boolean isDirty() {
		return true;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void setFocus() {
		if (table == null || table.isDisposed())
			return;
		table.setFocus();
	}

	/**
	 * Disconnecting here removes the perspective from the server and sets terminated, which stops
	 * the polling loop and the queued UI work. 0 is ISaveablePart2.YES, so the workbench goes on
	 * to the empty doSave and closes the part.
	 */
	@Override
	public int promptToSaveOnClose() {
		disconnectFromServer();
		return 0;
	}

	/**
	 * Listeners and the model are released before super.dispose. A server-side removal is also
	 * queued on the UI thread, in case it has not happened yet.
	 */
	@Override
	public void dispose() {
		log.info("closing perspective '{}'", input.getName());
		IWorkbench workbench = PlatformUI.getWorkbench();
		LfsEventBus.getInstance().unregister(this);
		Application.getPrefs().removePreferenceChangeListener(this);
		workbench.getThemeManager().removePropertyChangeListener(this);
		workbench.getActiveWorkbenchWindow().getPartService().removePartListener(this);
		if (shellListener != null && !shell.isDisposed())
			shell.removeShellListener(shellListener);
		model.destroy();
		super.dispose();
		// Runs after a promptToSaveOnClose only as a no-op, since disconnectFromServer returns at
		// once when terminated is already set.
		Display.getDefault().asyncExec(() -> disconnectFromServer());
	}

	/**
	 * The bar's 11 grid columns hold the ten buttons plus the counter label, and it spans the
	 * parent's three columns above the tag bar, table and level bar.
	 */
	private void createButtonBar() {
		Composite bar = new Composite(parent, parent.getStyle());
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 11;
		gridLayout.horizontalSpacing = 0;
		bar.setLayout(gridLayout);

		// This GridData with a 90-pixel width hint is shared by the first eight buttons; the
		// filter buttons get their own.
		GridData gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd.widthHint = 90;
		activationButton = new Button(bar, SWT.PUSH);
		activationButton.setLayoutData(gd);
		activationButton.setImage(images.getButtonImage("/icons/pause.gif"));
		activationButton.setToolTipText("Pause");
		// The label and tooltip reflect whether the stored perspective is currently activated.
		if (input.vo.isActivated()) {
			activationButton.setImage(images.getButtonImage("/icons/pause.gif"));
			activationButton.setToolTipText("Pause");
			activationButton.setText("Pause");
		} else {
			activationButton.setImage(images.getButtonImage("/icons/play.gif"));
			activationButton.setToolTipText("Resume this perspective");
			activationButton.setText("Resume");
		}
		activationButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Toggles activation; activate(boolean) updates the stored flag and this button
				// later on the UI thread.
				activate(!input.vo.isActivated());
			}
		});

		configButton = new Button(bar, SWT.PUSH);
		configButton.setImage(images.getButtonImage("/icons/preferences.gif"));
		configButton.setText("Modify");
		configButton.setLayoutData(gd);
		configButton.setToolTipText("Modify perspective settings");
		configButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog edits a clone, so Cancel leaves the current settings untouched.
				LogPerspectiveDlg dialog = new LogPerspectiveDlg(getSite().getShell(), input.vo.clone());
				dialog.setRenameAllowed(false);
				dialog.open();
				if (dialog.getReturnCode() != Window.OK) {
					table.setFocus();
					return;
				}
				input.setValueObject(dialog.getResult());

				// refresh pattern-dependent settings
				Utils.parameterizeCriteria(input.rtCriteria);
				// Runtime criteria are parameterized again and the formats reloaded, since both
				// depend on the new settings.
				timeFormat = input.vo.getTimeFormat();
				dateFormat = input.vo.getDateFormat();

				// update persistent storage
				LogPerspectivesModel myperspectives = LogPerspectivesModel.getInstance();
				// A perspective missing from the saved list was created at runtime, so the user is
				// asked whether to keep it; a saved one is overwritten.
				if (myperspectives.getPerspective(input.vo.getName()) == null) { // was once a runtime
					if (MessageDialog.openQuestion(getSite().getShell(), "Keep?",
					        "This perspective was created for temporal use.\nWould you like to keep it in your list?")) {
						myperspectives.addPerspective(input.vo);
					}
				} else {
					myperspectives.addPerspective(input.vo);
				}
				try {
					LfsRemote connection = LfsConnector.getInstance().getConnection();
					if (connection == null)
						throw new NotConnectedException();
					// The server gets the new runtime criteria first, then applySettings applies
					// the stored criteria to the local model.
					connection.setupPerspective(connector.getSid(), input.getName(), getCriteria(true));
					applySettings();
				} catch (Exception ex) {
					MessageDialog.openError(null, "Operation failed", ex.getMessage());
				}
				table.setFocus();
			}
		});

		Button columnsButton = new Button(bar, SWT.PUSH);
		columnsButton.setImage(images.getButtonImage("icons/columns.gif"));
		columnsButton.setText("Columns");
		columnsButton.setLayoutData(gd);
		columnsButton.setToolTipText("Setup columns");
		columnsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A return code of 0 is Window.OK; the columns are rebuilt and the table refilled
				// because colMap and every cached row changed.
				if (new ColumnsDlg(shell, input.vo.getHeaders()).open() == 0) {
					layoutTable();
					refresh(false);
				}
			}
		});
		Button packButton = new Button(bar, SWT.PUSH);
		packButton.setImage(images.getButtonImage("icons/alignwidth.gif"));
		packButton.setText("Pack");
		packButton.setLayoutData(gd);
		packButton.setToolTipText("Arrange columns");
		packButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				packColumns();
			}
		});
		scrollButton = new Button(bar, SWT.TOGGLE);
		scrollButton.setText("Lock");
		scrollButton.setImage(images.getButtonImage("icons/lock.gif"));
		scrollButton.setLayoutData(gd);
		scrollButton.setToolTipText("Scroll Lock");
		scrollButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A pressed Lock button means scroll is false; the flag starts true with the
				// button up.
				scroll = !scroll;
				table.setFocus();
			}
		});

		Button clearButton = new Button(bar, SWT.PUSH);
		clearButton.setText("Clear");
		clearButton.setImage(images.getButtonImage("icons/eclipse3_clear.gif"));
		clearButton.setLayoutData(gd);
		clearButton.setToolTipText("Clear view content");
		clearButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				clearContent();
				table.setFocus();
			}
		});
		exportButton = new Button(bar, SWT.PUSH);
		exportButton.setText("Send to");
		exportButton.setImage(images.getButtonImage("/icons/eclipse3_export.gif"));
		exportButton.setLayoutData(gd);
		exportButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The export menu is built anew on every press.
				hookExportMenu();
			}
		});
		// global
		Button findButton = new Button(bar, SWT.PUSH);
		findButton.setImage(images.getButtonImage("icons/feed.gif"));
		findButton.setLayoutData(gd);
		findButton.setText("Find...");
		findButton.setToolTipText("Find matching events (Ctrl+F)");
		findButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FindDialog.getInstance().activate(searchAdapter);
			}
		});
		resetFilterButton = new Button(bar, SWT.PUSH);
		resetFilterButton.setImage(images.getButtonImage("icons/eclipse3_view.gif"));
		resetFilterButton.setText("Clear filters");
		resetFilterButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		resetFilterButton.setToolTipText("Clear view filters");
		resetFilterButton.setVisible(false);
		resetFilterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// applyFilter makes the reset button visible, so hiding both buttons has to come
				// after it; -1 selects no column for the filter icon.
				resetFilter();
				applyFilter(-1);
				resetFilterButton.setVisible(false);
				filtersButton.setVisible(false);
			}
		});
		filtersButton = new Button(bar, SWT.PUSH);
		filtersButton.setImage(images.getButtonImage("icons/dots.png"));
		filtersButton.setText("");
		filtersButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		filtersButton.setToolTipText("Manage applied filters");
		// Shown by applyFilter only when more than one matcher exists.
		filtersButton.setVisible(false);
		filtersButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				adjustFilter();
			}
		});

		gd = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		gd.widthHint = 50;
		// Shows the model's event count, written by updateView and clearContent.
		infoLabel = new CLabel(bar, SWT.RIGHT | SWT.SHADOW_OUT);
		infoLabel.setLayoutData(gd);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
	}

	@Override
	public void createPartControl(Composite inparent) {
		// The tag bar, table and level bar are created in this order to fill the parent's three
		// grid columns left to right.
		parent = inparent;
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		parent.setLayout(gridLayout);
		createButtonBar();

		tagview = new OverviewTagBar(parent, this);
		GridData tagGd = new GridData();
		tagGd.widthHint = 10;
		tagGd.grabExcessVerticalSpace = true;
		tagGd.verticalAlignment = GridData.FILL;
		tagview.getControl().setLayoutData(tagGd);

		LogHeaderInfoVO[] headers = input.vo.getHeaders();
		// Stored headers whose count differs from the known columns are replaced by the defaults
		// and written back into the perspective.
		if (headers.length != Columns.getNofColumns()) {
			// stored headers don't match the known columns, restore default
			headers = Columns.makeDefaultHeaders();
			input.vo.setHeaders(headers);
		}
		// SWT.VIRTUAL means rows are created empty and filled by the SetData listener only when
		// they come into view.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL);
		getSite().setSelectionProvider(viewer);
		table = viewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setFont(Application.getFontRegistry().get(FONTID));
		table.setData(model);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		Utils.optimizeRowHeight(table);
		// The tag bar has to exist before this call, because layoutTable tells it whether to show
		// tags.
		layoutTable();
		overview = new OverviewLevelBar(parent, this);
		GridData gd = new GridData();
		gd.widthHint = 10;
		gd.grabExcessVerticalSpace = true;
		gd.verticalAlignment = GridData.FILL;
		overview.getControl().setLayoutData(gd);
		table.addMouseListener(new TableMouseAdapter());
		table.addListener(SWT.SetData, tableListener); // virtual fill
		table.addListener(SWT.EraseItem, new TableDrawListener());
		tagview.setView(this);
		overview.setView(this);
		searchAdapter = new SearchAdapter(this);
		hookContextMenu();
		Utils.displayOneTimeTip("tip_first_time_query", "You can apply view filters to this data set by clicking on certain column headers. This will refine the view even "
		        + "further. \n\nUse mouse right click within the table to obtain more options.\n\n(this message will not appear again)");
	}

	/**
	 * Disposes every column and recreates one per visible header, storing the header's ordinal as
	 * column data; visible ordinals 0, 3, 7 and 12 give colMap {0:0, 3:1, 7:2, 12:3}.
	 */
	private void layoutTable() {
		table.setRedraw(false);
		while (table.getColumnCount() > 0) {
			table.getColumns()[0].dispose();
		}
		LogHeaderInfoVO[] headers = input.vo.getHeaders();
		TableLayout layout = new TableLayout();
		colMap.clear();
		int colNumber = 0;
		for (int i = 0; i < headers.length; i++) {
			if (headers[i].isVisible()) {
				layout.addColumnData(new ColumnPixelData(headers[i].getWidth(), true));
				TableColumn col = new TableColumn(table, SWT.LEFT);
				col.setText(headers[i].getName());
				col.setResizable(true);
				col.setWidth(headers[i].getWidth());
				col.setData(i);
				// Ordinals 2, 3, 9 and 11, which draw fills with date, time, location info and
				// NDC, get no header-click filter.
				if (i != 2 && i != 3 &&
				        i != 9 && i != 11) {
					col.setToolTipText("click to set view filter");
					col.addListener(SWT.Selection, new HeaderColumnListener());
				}
				if (Columns.isMdcColumn(i)) {
					col.setText(Columns.column2mdc(i));
				}
				colMap.put(i, colNumber++);
			}
		}
		// Only the display order changes; the message column keeps its creation index in colMap.
		if (colMap.containsKey(12)) {
			// move message column to the end if any
			int mc = colMap.get(12);
			List<Integer> order = Utils.toList(table.getColumnOrder());
			order.remove(Integer.valueOf(mc));
			order.add(Integer.valueOf(mc));
			table.setColumnOrder(Utils.toArray(order));
		}
		tagview.setShowTags(colMap.containsKey(1));
		tagview.modelUpdated(LogModelEvent.RETAG);
		table.setLayout(layout);
		table.setRedraw(true);
	}

	/**
	 * Yields null when the ordinal is not visible, because unboxing the missing map value throws,
	 * or when the index is out of range.
	 */
	private TableColumn getColumn(int index) {
		try {
			return table.getColumn(colMap.get(index));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Packs every column to its content with redraw off, then returns focus to the table.
	 */
	public void packColumns() {
		if (table.isDisposed())
			return;
		table.setRedraw(false);
		int size = table.getColumnCount();
		for (int i = 0; i < size; i++) {
			table.getColumn(i).pack();
		}
		table.setRedraw(true);
		table.setFocus();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("perspectivePopup");
		// The menu is emptied before each show and rebuilt by ContextMenuBuilder with the current
		// headers.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				new ContextMenuBuilder(LogEditor.this, input.vo).build(manager);
				Utils.setContextVariable("headers", input.vo.getHeaders());
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	/**
	 * Pops a menu with three export actions just under the Send to button, two pixels below its
	 * bottom edge.
	 */
	private void hookExportMenu() {
		MenuManager menuMgr = new MenuManager("exportPopup");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(new ExportToLogFileAction(LogEditor.this, input.getName(), FileFormat.pattern));
				manager.add(new ExportToLogFileAction(LogEditor.this, input.getName(), FileFormat.csv));
				manager.add(new ExportToLogFileAction(LogEditor.this, input.getName(), FileFormat.pattern,
				        false, true));
			}
		});
		Point point = exportButton.getParent().toDisplay(exportButton.getLocation());
		point.y += exportButton.getSize().y;
		point.y += 2;
		Menu menu = menuMgr.createContextMenu(exportButton);
		// Disposal is deferred with asyncExec so the chosen item's action still runs after the
		// menu hides.
		menu.addListener(SWT.Hide, ev -> Display.getDefault().asyncExec(() -> menuMgr.dispose()));
		menu.setLocation(point);
		menu.setVisible(true);
	}

	/**
	 * Caller must have checked that the tag column is visible, since colMap.get(1) is unboxed;
	 * untagged events leave the cell as is.
	 */
	private void applyTagStyle(TableItem item, LoggingEventVO event) {
		TagVO tag = tagsModel.findOne(event);
		if (tag != null) {
			int col = colMap.get(1);
			item.setText(col, event.getProperties().get("tags"));
			item.setBackground(col, tag.getColor());
			item.setForeground(col, Utils.pickForeground(tag.getColor()));
		}
	}

	/**
	 * Empties the model, drops all view filters and their column icons and clears the selection.
	 */
	public void clearContent() {
		model.clear();
		viewFilter.reset();
		resetFilterButton.setVisible(false);
		infoLabel.setText(String.format("%d", model.getSize()));
		for (TableColumn column : table.getColumns()) {
			column.setImage(null);
		}
		getSite().getSelectionProvider().setSelection(null);
	}

	// our data 'coming' event
	@Override
	public void handleLogEvent(LogEvent event) {
		model.addAndFilter(Lists.newArrayList(event), input.vo);
	}

	/**
	 * Applies the stored, not runtime, criteria to events already in the model.
	 */
	public void applySettings() {
		model.applyCriteria(input.vo.getCriteria());
		updateView();
	}

	/**
	 * true gives the runtime criteria kept in the input and re-parameterized after each settings
	 * change; false gives the criteria stored in the perspective.
	 */
	private CriteriaFilter getCriteria(boolean parametrized) {
		return parametrized ? input.rtCriteria : input.vo.getCriteria();
	}

	private void resetFilter() {
		viewFilter.reset();
		resetFilterButton.setVisible(false);
		resetFilterButton.setVisible(false);
		for (TableColumn column : table.getColumns()) {
			column.setImage(null);
		}
	}

	/**
	 * Lists every matcher, pre-checked when enabled; on OK each matcher's enabled flag takes its
	 * checkbox state and the view is filtered again.
	 */
	private void adjustFilter() {
		ChoiceModel choice = new ChoiceModel();
		for (LogEventMatcher matcher : viewFilter.getMatchers()) {
			choice.addItem(matcher, matcher.isEnabled());
		}
		ListSelectionDialog dialog = new ListSelectionDialog("Check filters to enable", "icons/eclipse3_view.gif", choice);
		dialog.setFilter(false);
		if (dialog.open() != Window.OK) {
			return;
		}
		for (ChoiceModelItem item : choice.getItems()) {
			LogEventMatcher matcher = (LogEventMatcher) item.getItem();
			matcher.setEnabled(item.isSelected());
		}
		applyFilter(-1);
	}

	/**
	 * Hands the filter to the model and empties the table so rows are drawn again under it; the
	 * filter icon goes on the given column, and -1 or a hidden ordinal gives no icon.
	 */
	public void applyFilter(int columnIndex) {
		model.setViewFilter(viewFilter);
		table.setRedraw(false);
		table.removeAll();
		table.setRedraw(true);
		resetFilterButton.setVisible(true);
		filtersButton.setVisible(viewFilter.getMatchers().size() > 1);
		try {
			TableColumn column = getColumn(columnIndex);
			if (column != null)
				column.setImage(images.getImage("icons/eclipse3_view.gif"));
		} catch (RuntimeException e) {
			// who cares
		}
		updateView();
		retainSelection();
		packColumns();
	}

	/**
	 * Queued on the UI thread and skipped once terminated; the button stays disabled while the
	 * server call runs.
	 */
	private void activate(final boolean activate) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (isTerminated())
					return;
				activationButton.setEnabled(false);
				LfsRemote connection = LfsConnector.getInstance().getConnection();
				try {
					if (connection == null)
						return;
					if (activate) {
						connection.setupPerspective(connector.getSid(), input.getName(), getCriteria(true));
						connection.activatePerspective(connector.getSid(), input.getName());
						// Polling starts only after the server accepted setup and activation.
						polling.start(); // since client-side is okay - start receiver
						return;
					}
					try {
						// A failed deactivation is only logged, so polling stops regardless.
						connection.deactivatePerspective(connector.getSid(), input.getName());
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
					polling.stop();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					MessageDialog.openError(null, "Error", e.getMessage());
					return;
				} finally {
					// finally runs on every path, including no connection and a failed call, so
					// the stored flag always takes the requested value; with no connection the
					// button stays disabled.
					input.vo.setActivated(activate);
					activationButton.setEnabled(connection != null);
					activationButton.setImage(images.getButtonImage(activate ? "/icons/pause.gif" : "icons/run_exc.gif"));
					activationButton.setToolTipText(activate ? "Pause this perspective" : "Resume this perspective");
					activationButton.setText(activate ? "Pause" : "Resume");
					table.setFocus();
				}
			}
		});
	}

	/**
	 * Sets terminated first, so a second call returns at once and the polling loop and queued
	 * runnables stop; polling is stopped even when removing the perspective fails.
	 */
	public void disconnectFromServer() {
		if (isTerminated())
			return;
		try {
			setTerminated(true);
			LfsRemote connection = LfsConnector.getInstance().getConnection();
			if (connection != null)
				connection.removePerspective(connector.getSid(), input.getName());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		polling.stop();
	}

	public boolean isTerminated() {
		return terminated;
	}

	public void setTerminated(boolean terminated) {
		this.terminated = terminated;
	}

	/**
	 * A missing new value turns auto-clear off and makes the size fall back to the stored value or
	 * 2000; a change to lfs_levels forces a deep refresh.
	 */
	@Override
	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
		String key = event.getKey();

		if ("lfs_perspective_trim".equals(key)) {
			trim = Application.getPrefs().getBoolean("lfs_perspective_trim", false);
		} else if ("lfs_perspective_clear".equals(key)) {
			model.setAutoClear(
			        event.getNewValue() == null ? false : Boolean.parseBoolean(event.getNewValue().toString()));
			updateView();
		} else if ("lfs_perspective_size".equals(key)) {
			model.setMaxSize(event.getNewValue() == null
			        ? Platform.getPreferencesService().getInt("com.braterio.logfaces.client.plugin", "lfs_perspective_size", 2000, null)
			        : Integer.parseInt(event.getNewValue().toString()));
			updateView();
		} else if ("lfs_levels".equals(key)) {
			refresh(true);
		}
	}

	/**
	 * Row height is recalculated after the refresh so rows fit the new font.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		if (FONTID.equals(event.getProperty())) {
			// re-assign the font and redraw
			table.setFont(Application.getFontRegistry().get(FONTID));
			refresh(true);
			Utils.optimizeRowHeight(table);
		}
	}

	/**
	 * Reselects lastSelected at its current model index, about ten rows below the top, and re-sets
	 * the viewer selection so selection listeners fire; a missing event or any failure leaves the
	 * view as it is.
	 */
	public void retainSelection() {
		int index = model.getIndexOf(lastSelected);
		if (index == -1)
			return;
		try {
			TableItem item = table.getItem(index);
			table.setSelection(index);
			table.showItem(item);
			table.setFocus();
			table.setTopIndex(index - 10);
			viewer.setSelection(viewer.getSelection());// fire
		} catch (Exception e) {
			// nop
		}
	}

	/**
	 * mouseDown remembers the first selected event; a double click on exactly one row opens its
	 * details and then brings this editor back to the front.
	 */
	class TableMouseAdapter extends MouseAdapter {
		@Override
		public void mouseDown(MouseEvent e) {
			if (table.getItemCount() == 0)
				return;
			TableItem[] selected = table.getSelection();
			if (selected == null || selected.length == 0) {
				return;
			}
			lastSelected = (LoggingEventVO) selected[0].getData();
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) {
			if (table.getItemCount() == 0)
				return;
			TableItem[] selected = table.getSelection();
			if (selected == null)
				return;
			if (selected.length != 1)
				return;
			lastSelected = (LoggingEventVO) selected[0].getData();
			if (lastSelected == null)
				return;
			new BrowseDetailsAction(lastSelected).run();
			// return back
			getSite().getWorkbenchWindow().getActivePage().activate(LogEditor.this);
		}
	}

	/**
	 * y is the pixel offset of the click, turned into a row count: with 20-pixel rows, y 100 gives
	 * 5, so row 300 becomes selected with row 296 at the top; scrolling is then locked.
	 */
	public void handleOverviewSelection(int index, int y) {
		try {
			int itemHeight = table.getItemHeight();
			int topIndex = y / itemHeight;
			table.setTopIndex(index - topIndex + 1);
			table.setSelection(index);
			table.setFocus();
			viewer.setSelection(viewer.getSelection());// fire

			scrollButton.setSelection(true);
			scroll = false;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * asyncExec moves the widget work onto the UI thread; reconnecting schedules the activator job
	 * with the disconnection time, and disconnecting records that time and deactivates.
	 */
	@Subscribe
	public void handleLfcEvent(LfcEvent event) {
		if (isTerminated())
			return;
		Display.getDefault().asyncExec(() -> {
			if (activationButton.isDisposed() || configButton.isDisposed())
				return;
			if (event.is(LfcEvent.TYPE.CONNECTED)) {
				activationButton.setEnabled(true);
				configButton.setEnabled(true);
				new PerspectiveActivatorJob(LogEditor.this, getCriteria(true), disconnectionTime).schedule();
				disconnectionTime = 0;
			} else if (event.is(LfcEvent.TYPE.DISCONNECTED)) {
				disconnectionTime = System.currentTimeMillis();
				activationButton.setEnabled(false);
				configButton.setEnabled(false);
				activate(false);
			} else if (event.is(LfcEvent.TYPE.GIS_SELECT)) {
				GisLocation location = (GisLocation) event.getContext();
				// Searches from the first row for the IP of the location picked on the map.
				int index = model.find(location.getIp(), 0, true);
				reveal(index);
			}
		});
	}

	/**
	 * Selects the row and places it five rows below the top, clamped to 0, so index 3 gives top 0;
	 * auto-scroll is locked so new events don't move it away.
	 */
	public void reveal(int index) {
		if (index == -1)
			return;
		int topIndex = index - 5;
		table.setTopIndex(topIndex > 0 ? topIndex : 0);
		table.setSelection(index);
		viewer.setSelection(viewer.getSelection());
		scrollButton.setSelection(true);
		scroll = false;
	}

	@Override
	public String getFontID() {
		return FONTID;
	}

	/**
	 * Any part change re-checks whether the table is visible.
	 */
	@Override
	public void partActivated(IWorkbenchPart part) {
		updateActiveState();
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {
		updateActiveState();
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
	}

	@Override
	public void partOpened(IWorkbenchPart part) {
	}

	// column header click sets a view filter for that column
	class HeaderColumnListener implements Listener {
		@Override
		public void handleEvent(Event event) {
			TableColumn column = (TableColumn) event.widget;
			int index = (Integer) column.getData();
			String filter = null;
			switch (index) {
			case Columns.COL_SEVERITY:
			case Columns.COL_MESSAGE: {
				ColumnFilterDlg dlg = new ColumnFilterDlg(getSite(), model.getOptions(index), index == Columns.COL_MESSAGE);
				if (dlg.open() == Window.CANCEL)
					return;
				filter = dlg.getOption();
				break;
			}
			case Columns.COL_LOGGER: {
				WildCardExpressionDialog dlg = new WildCardExpressionDialog(getSite().getShell(), "Loggers expression", "",
				        model.getOptions(index));
				if (dlg.open() == Window.CANCEL)
					return;
				filter = dlg.getExpression();
				if (filter.equals("*"))
					filter = null;
				break;
			}
			case Columns.COL_THROWN: {
				ColumnFilterDlg dlg = new ColumnFilterDlg(getSite(), Lists.newArrayList("only thrown"), false);
				if (dlg.open() == Window.CANCEL)
					return;
				filter = dlg.getOption();
				break;
			}
			default: {
				ChoiceModel choice = new ChoiceModel(model.getOptions(index));
				ListSelectionDialog dialog = new ListSelectionDialog("Check items to display", "icons/eclipse3_view.gif", choice);
				if (dialog.open() != Window.OK)
					return;
				// The checked items become one regular expression for this column.
				filter = choice.getSelectionAsRegex();
				break;
			}
			}
			viewFilter.setFocus(index, filter);
			applyFilter(index);
			resetFilterButton.setVisible(!viewFilter.getMatchers().isEmpty());
			// A null filter clears the icon applyFilter has just set.
			if (filter == null)
				column.setImage(null);
		}
	}
}
