/*
 * Shows one logging event as a two-column name/value table that follows the workbench
 * post-selection stream. When another part selects a LoggingEventVO, selectionChanged hands it to
 * display, which clears the table, stores it in currentEvent and rebuilds the rows through
 * displayEventDetails. currentEvent is the state shared with the toolbar and context-menu actions,
 * the syslog tooltip and the preference-driven redisplay. Listeners registered in
 * createPartControl are removed again in dispose. Closing a query results or log editor empties
 * the view, and theme font changes are reapplied to the table.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Fontable;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.actions.ShowSourceAction;
import com.braterio.logfaces.client.editors.LogEditor;
import com.braterio.logfaces.client.editors.QueryResultsEditor;
import com.braterio.logfaces.client.model.EventStyle;
import com.braterio.logfaces.client.model.EventStyles;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.widgets.TooltipHandler;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.part.ViewPart;

/**
 * Displays properties/details of a single logging event in 2-column table view.
 */
public class DetailsView extends ViewPart implements ISelectionListener, IPartListener,
		IEclipsePreferences.IPreferenceChangeListener, IPropertyChangeListener, Fontable {

	/** ID of this view */
	public static final String ID = "com.braterio.logfaces.client.DetailsView";

	/**
	 * The same key is used to fetch the table font from the registry and to recognise the matching
	 * theme property change in propertyChange; getFontID exposes it.
	 */
	private String FONTID = "lfs.font.tables";

	/**
	 * The pattern gives a two-digit year and millisecond precision. SimpleDateFormat keeps mutable
	 * state, and here it is used only from displayEventDetails.
	 */
	private SimpleDateFormat dtf = new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS");
	/**
	 * Holds the last value passed to display. It may be null or not a LoggingEventVO, and in both
	 * cases the table stays empty.
	 */
	private LogEvent currentEvent;
	private Table table;
	/**
	 * Created against the table's shell. It is shown only while the pointer is over a
	 * "syslog.data" row and hidden on other rows, on exit and on dispose.
	 */
	private TooltipHandler tooltip;

	@Override
	public void createPartControl(Composite parent) {
		IToolBarManager tManager = getViewSite().getActionBars().getToolBarManager();
		tManager.add(new SourceAction());
		tManager.add(new CopyAction());
		tManager.add(new CopySelectionAction());

		// The view listens to post-selection events rather than plain selection events. Every
		// registration here has a matching removal in dispose.
		getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(this);
		getSite().getWorkbenchWindow().getPartService().addPartListener(this);
		// Any preference change with a non-null value makes preferenceChange rebuild the rows for
		// currentEvent.
		Application.getPrefs().addPreferenceChangeListener(this);
		PlatformUI.getWorkbench().getThemeManager().addPropertyChangeListener(this);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		parent.setLayout(gridLayout);

		// SWT.SINGLE allows at most one selected row, which lets CopySelectionAction read only
		// selected[0].
		int style = SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.HIDE_SELECTION;

		table = new Table(parent, style);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		table.setBackground(EventStyles.BG_LFS);
		table.setFont(Application.getFontRegistry().get(FONTID));
		tooltip = new TooltipHandler(table.getShell());
		
		Utils.optimizeRowHeight(table);
		
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Any button other than the primary one rebuilds the context menu from scratch.
				// The previous Menu is disposed first, because only the newest one stays attached
				// to the table and older ones would otherwise keep their native resources.
				if (e.button > 1) {

					if (table.getSelectionCount() == 0) {
						return;
					}

					if (table.getMenu() != null) {
						table.getMenu().dispose();
					}
					MenuManager manager = new MenuManager();
					manager.add(new CopySelectionAction());
					manager.add(new CopyAction());

					table.setMenu(manager.createContextMenu(table));
				}
			}
		});

		table.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent event) {
				handleMouseMovement(event);
			}
		});
		table.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseExit(MouseEvent e) {
				tooltip.hideTooltip();
			}
		});
		// Hides the tooltip when the table goes away so it cannot outlive the view's widgets.
		table.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				tooltip.hideTooltip();
			}
		});

		// Column 0 holds the attribute names and starts 200 pixels wide. Column 1 holds the values
		// and gets no width until the pack loop at the end of displayEventDetails sizes both
		// columns to their content.
		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setWidth(200);
		column.setResizable(true);
		column = new TableColumn(table, SWT.LEFT, 1);
		column.setResizable(true);
	}

	@Override
	public void dispose() {
		getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(this);
		getSite().getWorkbenchWindow().getPartService().removePartListener(this);

		Application.getPrefs().removePreferenceChangeListener(this);
		PlatformUI.getWorkbench().getThemeManager().removePropertyChangeListener(this);
		super.dispose();
	}

	@Override
	public void setFocus() {
	}

	/** Displays event vo */
	private void displayEventDetails(LoggingEventVO event) {
		// The style is looked up once per event and applied to every row, so the whole table takes
		// that event's colours.
		EventStyle style = EventStyles.getInstance().getStyle(event);

		TableItem item = new TableItem(table, SWT.NONE);
		item.setText(0, "Time");
		// The logger timestamp is treated as epoch milliseconds, as java.util.Date expects.
		item.setText(1, dtf.format(new Date(event.getLoggerTimeStamp())));
		item.setBackground(style.getBackground());
		item.setForeground(style.getForeground());

		item = new TableItem(table, SWT.NONE);
		item.setText(0, "Sequence #");
		item.setText(1, "" + event.getSequenceNumber());
		item.setBackground(style.getBackground());
		item.setForeground(style.getForeground());

		item = new TableItem(table, SWT.NONE);
		item.setText(0, "Severity");
		item.setText(1, LfsLevel.toLevel(event.getLoggerLevel()).name());
		item.setBackground(style.getBackground());
		item.setForeground(style.getForeground());

		// Spring's hasText is false for null, empty or whitespace-only strings, so each of these
		// optional rows is left out in those cases instead of showing a blank value.
		if (StringUtils.hasText(event.getDomainName())) {
			item = new TableItem(table, SWT.NONE);
			item.setText(0, "Domain");
			item.setText(1, event.getDomainName());
			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
		}

		if (StringUtils.hasText(event.getHostName())) {
			item = new TableItem(table, SWT.NONE);
			item.setText(0, "Host");
			item.setText(1, event.getHostName());
			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
		}

		if (StringUtils.hasText(event.getLoggerName())) {
			item = new TableItem(table, SWT.NONE);
			item.setText(0, "Logger");
			item.setText(1, event.getLoggerName());
			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
		}

		if (StringUtils.hasText(event.getThreadName())) {
			item = new TableItem(table, SWT.NONE);
			item.setText(0, "Thread");
			item.setText(1, event.getThreadName());
			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
		}

		if (StringUtils.hasText(event.getLocClassName())) {
			item = new TableItem(table, SWT.NONE);
			item.setText(0, "Class");
			item.setText(1, event.getLocClassName());
			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
		}

		if (StringUtils.hasText(event.getLocMethodName())) {
			item = new TableItem(table, SWT.NONE);
			item.setText(0, "Method");
			item.setText(1, event.getLocMethodName());
			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
		}

		if (StringUtils.hasText(event.getLocFileName())) {
			item = new TableItem(table, SWT.NONE);
			item.setText(0, "File");
			item.setText(1, event.getLocFileName());
			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
		}

		// The line number is carried as a String, so it goes through the same hasText check as the
		// text fields.
		if (StringUtils.hasText(event.getLocLineNumber())) {
			item = new TableItem(table, SWT.NONE);
			item.setText(0, "Line #");
			item.setText(1, event.getLocLineNumber());
			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
		}

		// add all props
		Map<String, String> props = event.getProperties();
		// Rows follow the iteration order of the returned map. The "application" and "hostname"
		// keys are skipped, and a null value is shown as an empty cell.
		for (String key : props.keySet()) {
			if ("application".equals(key) || "hostname".equals(key)) {
				continue;
			}
			item = new TableItem(table, SWT.NONE);
			String value = props.get(key);
			item.setText(0, key);
			item.setText(1, value != null ? value : "");
			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
			// Marks the "syslog.data" row with an icon. handleMouseMovement recognises the same
			// row by its column-0 text and shows the tooltip there.
			if (item.getText(0).equals("syslog.data")) {
				item.setImage(ImageHolder.getInstance().getImage("icons/flag.png"));
			}
		}

		// The NDC row is appended after all property rows and only when the NDC is non-empty.
		String ndc = event.getNdc();
		if (ndc != null && ndc.length() > 0) {
			item = new TableItem(table, SWT.NONE);
			item.setText(0, "NDC");
			item.setText(1, event.getNdc() != null ? event.getNdc() : "");
			item.setBackground(style.getBackground());
			item.setForeground(style.getForeground());
		}

		// pack columns
		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumn(i).pack();
		}

		table.redraw();

	}

	/**
	 * Hit-tests the row under the pointer. Empty space below the rows returns without touching the
	 * tooltip, since mouseExit already hides it when the pointer leaves the table.
	 */
	private void handleMouseMovement(MouseEvent event) {
		// find the item under cursor, if there is one
		TableItem item = table.getItem(new Point(event.x, event.y));

		if (item == null) {
			return; // nothing to do here
		}

		// see if it fits the description
		if (!item.getText(0).equals("syslog.data")) {
			tooltip.hideTooltip();
			return;
		}

		// then update the tooltip handler
		String text = Utils.getSyslogDataJson(currentEvent);
		if (StringUtils.hasText(text)) {
			Point p = Display.getCurrent().getCursorLocation();
			tooltip.showTooltip(true, p.x + 3, p.y + 3, text);
		}
	}

	/** Displays event details */
	public void display(LogEvent event) {
		// display can be reached after the widget is gone, for example from the asyncExec queued
		// in preferenceChange, so it bails out instead of touching a disposed table.
		if (table.isDisposed()) {
			return;
		}

		// Clearing the rows before the null and type checks leaves an empty table for null or
		// non-LoggingEventVO input.
		table.removeAll();
		currentEvent = event;

		if (currentEvent == null) {
			return;
		}

		if (currentEvent instanceof LoggingEventVO) {
			displayEventDetails((LoggingEventVO) currentEvent);
		}
	}

	/**
	 * Ignores link enter and exit events. On activation it opens the source location of
	 * currentEvent through ShowSourceAction, but only when that event is a LoggingEventVO.
	 */
	class CallerSelector implements IHyperlinkListener {

		@Override
		public void linkEntered(HyperlinkEvent e) {
		}

		@Override
		public void linkExited(HyperlinkEvent e) {
		}

		@Override
		public void linkActivated(HyperlinkEvent e) {
			if (currentEvent == null) {
				return;
			}

			if (currentEvent instanceof LoggingEventVO) {
				ShowSourceAction action = new ShowSourceAction((LoggingEventVO) currentEvent);
				action.run();
			}
		}

	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {

		// Selections made inside this view and non-structured selections are ignored. An empty
		// selection clears the view. Only the first selected element is used, and a selection that
		// is not a LoggingEventVO leaves the current contents in place.
		if (!(selection instanceof IStructuredSelection) || part.equals(this)) {
			return;
		}

		if (selection.isEmpty()) {
			display(null);
			return;
		}

		Object obj = ((IStructuredSelection) selection).getFirstElement();
		if (!(obj instanceof LoggingEventVO)) {
			return;
		}

		LoggingEventVO event = (LoggingEventVO) obj;
		display(event);
	}

	/** Action to open the source code of the event's caller location */
	class SourceAction extends Action {

		public SourceAction() {
			super();
			this.setText("Open source code");
			this.setToolTipText("Open source code");
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/class.gif"));
			this.setId(this.getClass().getName());
		}

		@Override
		public void run() {
			// instanceof is false for null, so the action does nothing while no event is shown.
			if (currentEvent instanceof LoggingEventVO) {
				ShowSourceAction action = new ShowSourceAction((LoggingEventVO) currentEvent);
				action.run();
			}
		}
	}

	/** Copy to clipboard */
	class CopyAction extends Action {

		public CopyAction() {
			super();
			this.setText("Copy everything to clipboard");
			this.setToolTipText("Copy everything to clipboard");
			this.setImageDescriptor(MainPlugin.getImageDescriptor("/icons/copy2.gif"));
			this.setId(this.getClass().getName());
		}

		@Override
		public void run() {
			// The Clipboard holds native resources and is disposed in the finally block even if
			// setContents throws.
			Clipboard cb = new Clipboard(Display.getDefault());
			TextTransfer textTransfer = TextTransfer.getInstance();
			try {
				cb.setContents(new Object[] { Utils.event2valuePairs(currentEvent) }, new Transfer[] { textTransfer });
			} finally {
				cb.dispose();
			}
		}
	}

	/** Copy to clipboard */
	class CopySelectionAction extends Action {

		public CopySelectionAction() {
			super();
			this.setText("Copy this to clipboard");
			this.setToolTipText("Copy selection to clipboard");
			this.setImageDescriptor(MainPlugin.getImageDescriptor("/icons/copy.gif"));
			this.setId(this.getClass().getName());
		}

		@Override
		public void run() {
			TableItem[] selected = table.getSelection();
			// Rows with an empty value are skipped. SWT's TextTransfer rejects empty strings, so
			// setContents would throw an IllegalArgumentException for them.
			if (selected == null || selected.length == 0 || selected[0].getText(1).isEmpty()) {
				return;
			}
			Clipboard cb = new Clipboard(Display.getDefault());
			TextTransfer textTransfer = TextTransfer.getInstance();
			try {
				cb.setContents(new Object[] { selected[0].getText(1) }, new Transfer[] { textTransfer });
			} finally {
				cb.dispose();
			}
		}
	}

	@Override
	public void partActivated(IWorkbenchPart part) {
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		// The view is cleared whenever any editor of either type closes, whether or not that
		// editor supplied the event being shown.
		if (part instanceof QueryResultsEditor || part instanceof LogEditor) {
			display(null);
		}
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {
	}

	@Override
	public void partOpened(IWorkbenchPart part) {
	}

	@Override
	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
		// A null new value, as when a key is removed, causes no redisplay.
		if (event == null) {
			return;
		}
		if (event.getNewValue() == null) {
			return;
		}

		// asyncExec queues the rebuild on the UI thread, whichever thread fired the preference
		// event. It reads currentEvent when it runs, not when it is queued.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				display(currentEvent);
			}
		});
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only the table-font property matters here. Row height is recomputed after the font is
		// swapped, just as in createPartControl.
		if (FONTID.equals(event.getProperty())) {
			table.setFont(Application.getFontRegistry().get(FONTID));
			Utils.optimizeRowHeight(table);
		}
	}

	@Override
	public String getFontID() {
		return FONTID;
	}
}
