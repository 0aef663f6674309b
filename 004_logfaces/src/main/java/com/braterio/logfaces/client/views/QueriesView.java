/*
 * Builds an Eclipse view for editing stored log queries: a read-only combo lists the queries of
 * the QueryModel singleton, and picking one copies its fields into collapsible sections for
 * sources, filters and time ranges. The field currentQuery is the shared state. The selection
 * listener sets it and populate() fills the widgets from it, while the widget listeners write user
 * edits straight back into that same QueryVO. Toolbar actions add, remove or rename queries in the
 * model, or pass the selected query to background jobs that fetch, save or export its results.
 * createPartControl must run before any listener or action fires, since they all use the widgets
 * and actions it creates.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.DateTimeChooser;
import com.braterio.logfaces.client.dialogs.ListSelectionDialog;
import com.braterio.logfaces.client.jobs.FetchQueryJob;
import com.braterio.logfaces.client.jobs.SaveQueryJob;
import com.braterio.logfaces.client.model.IContextListener;
import com.braterio.logfaces.client.model.ListModel;
import com.braterio.logfaces.client.model.QueryModel;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.prefs.PersistentCounter;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;

import org.apache.log4j.Level;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

public class QueriesView extends ViewPart {

	private FormToolkit toolkit;

	public static final String ID = "com.braterio.logfaces.client.DBQ";

	/**
	 * Text that makeAnotation returns for a null or empty source list; it is also the starting
	 * text of the three source summary labels.
	 */
	public static final String ANY = "Any";

	private Form form;

	private FontRegistry fontRegistry;

	private ComboViewer queryViewer;

	/**
	 * Kept in a field so AddQueryAction and RenameQueryAction can call it directly with a built
	 * event after changing the combo selection in code.
	 */
	private QuerySelectionListener querySelectionListener;

	/**
	 * Registered with the QueryModel singleton in createPartControl and removed in dispose; its
	 * only job is to refresh the query combo.
	 */
	private QueryContextListener queryContextListener;

	private Section querySection;

	/**
	 * The sources, filters and ranges sections start collapsed and disabled, and enableSections
	 * opens or closes them as a group whenever the query selection changes.
	 */
	private Section sourceSection;

	private Section sinceSection;

	private Section detailsSection;

	private Button thrownCheck;

	private Button regexCheck;

	/**
	 * Each summary label shows either ANY or a count such as "3 items", computed by makeAnotation
	 * from the matching list in currentQuery.
	 */
	private Label listDomains;

	private Label listHosts;

	private Label listLoggers;

	/**
	 * The from and until labels and links are visible only while the custom range type is
	 * selected; showCustomRangeControls toggles all four together.
	 */
	private Label fromTimeLabel;

	private Label toTimeLabel;

	/**
	 * Red label that validateTimeRange shows when the from time is not earlier than the until
	 * time.
	 */
	private Label errorLabel;

	private Combo severityCombo;

	private Combo rangeTypeCombo;

	private Combo timeZoneCombo;

	private Text matchText;

	/**
	 * Holds the maximum result count; it is disabled and reads "unlimited" whenever the query's
	 * size is -1.
	 */
	private Text sizeText;

	private Hyperlink orderLink;

	private Hyperlink fromTimeLink;

	private Hyperlink toTimeLink;

	/**
	 * Query being edited, set by QuerySelectionListener, AddQueryAction and RenameQueryAction;
	 * listeners change this object directly, while the save and export jobs receive
	 * currentQuery.clone() instead.
	 */
	private QueryVO currentQuery;

	/**
	 * Drop-down toolbar item whose button runs its last action and whose menu lists the execute,
	 * save, save-as-XML and export actions.
	 */
	private IAction comboAction;

	private IAction executeQueryAction;

	private IAction saveQueryAction;

	private IAction saveXmlQueryAction;

	private IAction exportQueryAction;

	private IAction addQueryAction;

	private IAction removeQueryAction;

	private IAction renameQueryAction;

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 * 
	 */
	public void createPartControl(Composite parent) {
		fontRegistry = new FontRegistry(getSite().getShell().getDisplay());
		fontRegistry.put("description", new FontData[] { new FontData("Tahoma", 8, 0) });

		// Paired with removeContextListener in dispose, so the singleton model stops calling back
		// into this view once it is gone.
		queryContextListener = new QueryContextListener();
		QueryModel.getInstance().addContextListener(queryContextListener);

		// All form widgets come from this toolkit, and dispose() releases it together with the
		// resources it created.
		toolkit = new FormToolkit(parent.getDisplay());

		// initialize the form
		form = toolkit.createForm(parent);

		// One column, so the query, sources, filters and ranges sections stack vertically and each
		// fills the width.
		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = false;
		layout.horizontalSpacing = 10;
		layout.numColumns = 1;
		form.getBody().setLayout(layout);

		// query selection
		querySection = toolkit.createSection(form.getBody(), Section.EXPANDED);
		GridData gd = new GridData();
		gd.horizontalSpan = 1;
		gd.horizontalAlignment = GridData.FILL;
		querySection.setLayoutData(gd);
		querySection.setText("Select query :");

		Composite queryComp = toolkit.createComposite(querySection);
		GridLayout queryLayout = new GridLayout();
		queryLayout.numColumns = 1;

		// The viewer input is the QueryModel singleton; the workbench content and label providers
		// derive the combo entries and their texts from it.
		queryViewer = new ComboViewer(queryComp, SWT.READ_ONLY | SWT.BORDER);
		queryViewer.setContentProvider(new BaseWorkbenchContentProvider());
		queryViewer.setLabelProvider(new WorkbenchLabelProvider());
		queryViewer.setInput(QueryModel.getInstance());
		// Up to 20 queries are listed before the drop-down needs to scroll.
		queryViewer.getCombo().setVisibleItemCount(20);

		// Publishes the combo as this view's selection provider, so the workbench sees the chosen
		// query as this part's selection.
		getSite().setSelectionProvider(queryViewer);
		GridData comboGrid = new GridData();
		comboGrid.horizontalSpan = 4;
		comboGrid.grabExcessHorizontalSpace = true;
		comboGrid.horizontalAlignment = GridData.FILL;
		queryViewer.getCombo().setLayoutData(comboGrid);
		querySelectionListener = new QuerySelectionListener();
		queryViewer.addSelectionChangedListener(querySelectionListener);

		queryComp.setLayout(queryLayout);
		querySection.setClient(queryComp);

		// ===== sources

		GridLayout masterLayout = new GridLayout();
		// Three columns per row: icon, hyperlink, then the summary label, which gives one row each
		// for domains, hosts and loggers.
		masterLayout.numColumns = 3;

		sourceSection = toolkit.createSection(form.getBody(), Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED);
		sourceSection.setText("Sources");
		GridData sectionGrid = new GridData();
		sectionGrid.horizontalSpan = 1;
		sectionGrid.verticalSpan = 1;
		sectionGrid.grabExcessHorizontalSpace = true;
		sectionGrid.horizontalAlignment = GridData.FILL;
		sectionGrid.verticalAlignment = GridData.FILL;
		sourceSection.setLayoutData(sectionGrid);

		toolkit.createCompositeSeparator(sourceSection);

		Composite datePane = toolkit.createComposite(sourceSection);

		// Every source row starts with an icon label; setIcon ties the image's lifetime to that
		// label.
		Label icon = toolkit.createLabel(datePane, "");
		setIcon(icon, "icons/domain.gif");
		icon.setLayoutData(new GridData());

		Hyperlink link = toolkit.createHyperlink(datePane, "Domains :", SWT.NONE);
		link.setLayoutData(new GridData());
		// Clicking opens a list dialog whose result replaces the domains in currentQuery; the host
		// and logger links below work the same way.
		link.addHyperlinkListener(new DomainSelector());

		GridData grid = new GridData();
		grid.horizontalSpan = 1;
		grid.grabExcessHorizontalSpace = true;
		grid.horizontalAlignment = GridData.FILL;

		listDomains = toolkit.createLabel(datePane, ANY);
		listDomains.setLayoutData(grid);

		icon = toolkit.createLabel(datePane, "");
		setIcon(icon, "icons/host.gif");
		icon.setLayoutData(new GridData());

		link = toolkit.createHyperlink(datePane, "Hosts :", SWT.NONE);
		link.setLayoutData(new GridData());
		link.addHyperlinkListener(new HostSelector());

		grid = new GridData();
		grid.horizontalSpan = 1;
		grid.grabExcessHorizontalSpace = true;
		grid.horizontalAlignment = GridData.FILL;

		listHosts = toolkit.createLabel(datePane, ANY);
		listHosts.setLayoutData(grid);

		icon = toolkit.createLabel(datePane, "");
		setIcon(icon, "icons/category.gif");
		icon.setLayoutData(new GridData());

		link = toolkit.createHyperlink(datePane, "Loggers :", SWT.NONE);
		link.setLayoutData(new GridData());
		link.addHyperlinkListener(new LoggerSelector());

		grid = new GridData();
		grid.horizontalSpan = 1;
		grid.grabExcessHorizontalSpace = true;
		grid.horizontalAlignment = GridData.FILL;

		listLoggers = toolkit.createLabel(datePane, ANY);
		listLoggers.setLayoutData(grid);

		datePane.setLayout(masterLayout);
		sourceSection.setClient(datePane);
		// Stays disabled and collapsed until exactly one query is selected, because every listener
		// in it writes into currentQuery.
		sourceSection.setEnabled(false);
		sourceSection.setExpanded(false);

		// ===== details

		GridLayout detailsLayout = new GridLayout();
		// Six columns: icon, caption, then a control spanning the remaining four.
		detailsLayout.numColumns = 6;

		detailsSection = toolkit.createSection(form.getBody(), Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED);
		detailsSection.setText("Filters");
		GridData sect3Grid = new GridData();
		sect3Grid.horizontalSpan = 1;
		sect3Grid.verticalSpan = 1;
		sect3Grid.grabExcessHorizontalSpace = true;
		sect3Grid.horizontalAlignment = GridData.FILL;
		sect3Grid.verticalAlignment = GridData.FILL;
		detailsSection.setLayoutData(sect3Grid);

		toolkit.createCompositeSeparator(detailsSection);

		Composite detailsPane = toolkit.createComposite(detailsSection);

		icon = toolkit.createLabel(detailsPane, "");
		setIcon(icon, "icons/level_debug3.gif");
		icon.setLayoutData(new GridData());

		toolkit.createLabel(detailsPane, "Severity :", SWT.WRAP).setLayoutData(new GridData());

		grid = new GridData();
		grid.horizontalSpan = 4;
		grid.grabExcessHorizontalSpace = true;
		grid.horizontalAlignment = GridData.FILL;
		// The read-only combo lists the six log4j levels by name from TRACE to FATAL;
		// SeverityListener turns the chosen name back into the level's integer.
		severityCombo = new Combo(detailsPane, SWT.READ_ONLY);
		severityCombo.setLayoutData(grid);
		severityCombo.add(Level.TRACE.toString());
		severityCombo.add(Level.DEBUG.toString());
		severityCombo.add(Level.INFO.toString());
		severityCombo.add(Level.WARN.toString());
		severityCombo.add(Level.ERROR.toString());
		severityCombo.add(Level.FATAL.toString());
		// Six visible items, so every level shows without scrolling.
		severityCombo.setVisibleItemCount(6);
		severityCombo.addSelectionListener(new SeverityListener());

		icon = toolkit.createLabel(detailsPane, "");
		setIcon(icon, "icons/textfield.gif");
		icon.setLayoutData(new GridData());

		toolkit.createLabel(detailsPane, "Match msg: ", SWT.WRAP).setLayoutData(new GridData());

		matchText = toolkit.createText(detailsPane, "", SWT.BORDER);
		grid = new GridData();
		grid.horizontalSpan = 4;
		grid.grabExcessHorizontalSpace = true;
		grid.horizontalAlignment = GridData.FILL;
		matchText.setLayoutData(grid);
		// A modify listener fires on every change, including the setText calls in populate, so the
		// field and currentQuery always hold the same message text.
		matchText.addModifyListener(new MatchTextListener());

		icon = toolkit.createLabel(detailsPane, "");
		setIcon(icon, "icons/exc_catch.gif");
		icon.setLayoutData(new GridData());

		toolkit.createLabel(detailsPane, "Only thrown :", SWT.WRAP).setLayoutData(new GridData());

		thrownCheck = toolkit.createButton(detailsPane, "", SWT.CHECK);
		thrownCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 4, 1));
		thrownCheck.addSelectionListener(new ThrownListener());

		detailsPane.setLayout(detailsLayout);
		detailsSection.setClient(detailsPane);
		detailsSection.setEnabled(false);
		detailsSection.setExpanded(false);

		// ==== since

		GridLayout sinceLayout = new GridLayout();
		// Three columns: a caption or link, then a control spanning two columns.
		sinceLayout.numColumns = 3;

		sinceSection = toolkit.createSection(form.getBody(), Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED);
		sinceSection.setText("Ranges");
		GridData sect2Grid = new GridData();
		sect2Grid.horizontalSpan = 1;
		sect2Grid.verticalSpan = 1;
		sect2Grid.grabExcessHorizontalSpace = true;
		sect2Grid.horizontalAlignment = GridData.FILL;
		sect2Grid.verticalAlignment = GridData.FILL;
		sinceSection.setLayoutData(sect2Grid);

		toolkit.createCompositeSeparator(sinceSection);

		Composite sincePane = toolkit.createComposite(sinceSection);

		Label desc = toolkit.createLabel(sincePane, "Order");
		desc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		orderLink = toolkit.createHyperlink(sincePane, "Descending", SWT.NONE);
		orderLink.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		orderLink.addHyperlinkListener(new FetchOrderSelector());

		link = toolkit.createHyperlink(sincePane, "Max size", SWT.NONE);
		link.addHyperlinkListener(new SizeSelector());
		link.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		grid = new GridData();
		grid.horizontalSpan = 2;
		grid.grabExcessHorizontalSpace = true;
		grid.horizontalAlignment = GridData.FILL;
		sizeText = toolkit.createText(sincePane, "", SWT.BORDER);
		sizeText.setLayoutData(grid);
		// SizeListener also fires when SizeSelector or populate set the text, including the
		// non-numeric "unlimited".
		sizeText.addModifyListener(new SizeListener());

		link = toolkit.createHyperlink(sincePane, "Time zone", SWT.NONE);
		link.addHyperlinkListener(new DefaultTimeZoneSelector());
		link.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		timeZoneCombo = new Combo(sincePane, SWT.READ_ONLY);
		timeZoneCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		timeZoneCombo.addSelectionListener(new TimeZoneListener());
		timeZoneCombo.setVisibleItemCount(15);

		// Every time zone ID the JDK knows, sorted alphabetically; setTimeZoneSelection later
		// finds a zone by an exact match on this ID.
		String[] tz = TimeZone.getAvailableIDs();
		Arrays.sort(tz, 0, tz.length);
		for (String timeZone : tz) {
			timeZoneCombo.add(timeZone);
		}

		desc = toolkit.createLabel(sincePane, "Time range");
		desc.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));

		// Items are added in RANGE_TYPES order, so a combo index equals the query's time range
		// type value; populate and RangeTypeListener both rely on this one-to-one mapping.
		rangeTypeCombo = new Combo(sincePane, SWT.READ_ONLY);
		rangeTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		rangeTypeCombo.addSelectionListener(new RangeTypeListener());
		rangeTypeCombo.setVisibleItemCount(15);

		for (int i = 0; i < QueryVO.RANGE_TYPES.length; i++) {
			rangeTypeCombo.add(QueryVO.RANGE_TYPES[i]);
		}

		// Hidden until the custom range type is chosen.
		fromTimeLink = toolkit.createHyperlink(sincePane, "From time", SWT.NONE);
		fromTimeLink.addHyperlinkListener(new FromTimeSelector());
		fromTimeLink.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		fromTimeLink.setVisible(false);

		// Its text is replaced with the query's from stamp every time the custom range controls
		// are shown.
		fromTimeLabel = toolkit.createLabel(sincePane, "bla bla");
		fromTimeLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		fromTimeLabel.setVisible(false);

		toTimeLink = toolkit.createHyperlink(sincePane, "Until time", SWT.NONE);
		toTimeLink.addHyperlinkListener(new UntilTimeSelector());
		toTimeLink.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		toTimeLink.setVisible(false);

		toTimeLabel = toolkit.createLabel(sincePane, "bla bla");
		toTimeLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		toTimeLabel.setVisible(false);

		// Spans all three columns so the error message has a full row.
		errorLabel = toolkit.createLabel(sincePane, "");
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		errorLabel.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
		errorLabel.setVisible(false);

		sincePane.setLayout(sinceLayout);
		sinceSection.setClient(sincePane);
		sinceSection.setEnabled(false);
		sinceSection.setExpanded(false);
		// After Ranges expands or collapses, the form is laid out again so the other sections move
		// to fit.
		sinceSection.addExpansionListener(new TimeSinceExpander());

		// Runs last, after every widget exists, because the actions it creates read queryViewer
		// and currentQuery when they run.
		contributeToActionBars();
	}

	/**
	 * Creates each action once per view. The toolbar gets the combo, a separator, then add, remove
	 * and rename; execute, save and export are reachable only through the combo's drop-down menu.
	 */
	private void contributeToActionBars() {

		IActionBars bars = getViewSite().getActionBars();
		executeQueryAction = new ExecuteQueryAction();
		saveQueryAction = new SaveQueryAction(false);
		saveXmlQueryAction = new SaveQueryAction(true);
		exportQueryAction = new ExportQueryAction();
		addQueryAction = new AddQueryAction();
		removeQueryAction = new RemoveQueryAction();
		renameQueryAction = new RenameQueryAction();

		// Must come after executeQueryAction is assigned: the ComboAction constructor calls
		// setLastAction with it and reads its image descriptor, which fails on null.
		comboAction = new ComboAction();
		bars.getToolBarManager().add(comboAction);
		// The "additions" group is the usual Eclipse slot where other contributions can be
		// inserted into this toolbar.
		bars.getToolBarManager().add(new Separator("additions"));
		bars.getToolBarManager().add(addQueryAction);
		bars.getToolBarManager().add(removeQueryAction);
		bars.getToolBarManager().add(renameQueryAction);
	}

	/**
	 * Creates a new Image from the plugin's descriptor for each call, even for the same path. SWT
	 * images hold native resources, so the dispose listener frees each one together with its
	 * label.
	 */
	private void setIcon(Label icon, String path) {
		final Image image = MainPlugin.getImageDescriptor(path).createImage();
		icon.setImage(image);
		icon.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				image.dispose();
			}
		});
	}

	/**
	 * Linear search of the combo items for the zone's ID; if no item matches, the combo keeps its
	 * previous selection.
	 */
	private void setTimeZoneSelection(TimeZone tz) {
		String[] items = timeZoneCombo.getItems();
		for (int i = 0; i < items.length; i++) {
			String string = items[i];
			if (string.equals(tz.getID())) {
				timeZoneCombo.select(i);
				return;
			}
		}
	}

	/**
	 * Copies every field of currentQuery into the widgets, so currentQuery must not be null. The
	 * setText calls on matchText and sizeText fire their modify listeners, which write the same
	 * values back: a size of 500 puts "500" in the field, and SizeListener parses it back to 500.
	 */
	private void populate() {
		// query
		listDomains.setText(makeAnotation(currentQuery.getDomains()));
		listHosts.setText(makeAnotation(currentQuery.getHosts()));
		listLoggers.setText(makeAnotation(currentQuery.getLoggers()));
		// Level.toLevel turns the stored integer into a level; setText on a read-only combo
		// selects the entry with that name.
		severityCombo.setText(Level.toLevel(currentQuery.getLevel()).toString());
		thrownCheck.setSelection(currentQuery.isOnlyThrown());

		if (currentQuery.getMatchMessage() != null) {
			matchText.setText(currentQuery.getMatchMessage());
		} else {
			matchText.setText("");
		}

		if (currentQuery.isDescendingOrder()) {
			orderLink.setText("Descending");
		} else {
			orderLink.setText("Acsending");
		}

		// -1 marks an unlimited size; the field is disabled so no number can be typed over
		// "unlimited".
		if (currentQuery.getSize() == -1) {
			sizeText.setText("unlimited");
			sizeText.setEnabled(false);
		} else {
			sizeText.setText(currentQuery.getSize() + "");
			sizeText.setEnabled(true);
		}
		setTimeZoneSelection(currentQuery.getTimeZone());

		// The stored type value is used directly as the combo index, which is why the combo items
		// follow RANGE_TYPES order.
		rangeTypeCombo.select(currentQuery.getTimeRangeType());
		// range type 10 is the custom from/until range
		showCustomRangeControls(currentQuery.getTimeRangeType() == 10);
		// The labels are updated even while hidden, so they are already current if the user later
		// switches to the custom range.
		fromTimeLabel.setText(currentQuery.getFromDateTimeStamp());
		toTimeLabel.setText(currentQuery.getToDateTimeStamp());
		// Only the custom range uses the from/until times.
		if (currentQuery.getTimeRangeType() == 10) {
			validateTimeRange();
		} else {
			errorLabel.setText("");
			errorLabel.setVisible(false);
		}
	}

	/**
	 * A null list and an empty list both give ANY; otherwise only the count is shown, so
	 * {"a","b","c"} becomes "3 items" no matter what the items are.
	 */
	private String makeAnotation(String[] list) {
		if (list == null) {
			return ANY;
		}
		if (list.length == 0) {
			return ANY;
		} else {
			return list.length + " items";
		}
	}

	/**
	 * Passing the focus request to the form.
	 */
	public void setFocus() {
		form.setFocus();
	}

	/**
	 * Unregisters from the model first, then disposes the toolkit and its resources, then lets
	 * ViewPart finish.
	 */
	public void dispose() {
		QueryModel.getInstance().removeContextListener(queryContextListener);
		toolkit.dispose();
		super.dispose();
	}

	/**
	 * Expands and enables the three lower sections together, or collapses and disables them; the
	 * query selection section is never affected.
	 */
	private void enableSections(boolean enabled) {
		sourceSection.setExpanded(enabled);
		sinceSection.setExpanded(enabled);
		detailsSection.setExpanded(enabled);

		sourceSection.setEnabled(enabled);
		sinceSection.setEnabled(enabled);
		detailsSection.setEnabled(enabled);
	}

	// =================================== Listeners

	class ComboAction extends Action implements IMenuCreator {
		private Menu fMenu;

		private Action lastAction;

		public ComboAction() {
			super("", IAction.AS_DROP_DOWN_MENU);
			setToolTipText("Execute query");
			setLastAction((Action) executeQueryAction);
			setMenuCreator(this);
			// Disabled until QuerySelectionListener sees exactly one selected query.
			setEnabled(false);
		}

		/**
		 * Also copies the action's image, so the button always shows the icon of the action it
		 * will run.
		 */
		public void setLastAction(Action action) {
			lastAction = action;
			setImageDescriptor(lastAction.getImageDescriptor());
		}

		public void dispose() {
		}

		/**
		 * Rebuilds the menu on each request and disposes the previous one first, so earlier menus
		 * do not keep native resources.
		 */
		public Menu getMenu(Control parent) {
			if (fMenu != null) {
				fMenu.dispose();
			}
			fMenu = new Menu(parent);
			addActionToMenu((Action) executeQueryAction);
			addActionToMenu((Action) saveQueryAction);
			addActionToMenu((Action) saveXmlQueryAction);
			addActionToMenu((Action) exportQueryAction);
			return fMenu;
		}

		/**
		 * Only the toolbar drop-down is supported; returning null gives no cascading submenu.
		 */
		public Menu getMenu(Menu parent) {
			return null;
		}

		public void run() {
			if (lastAction != null) {
				lastAction.run();
			}
		}

		protected void addActionToMenu(Action action) {
			ActionContributionItem item = new ActionContributionItem(action);
			// An index of -1 appends the item at the end, so menu order follows the call order in
			// getMenu.
			item.fill(fMenu, -1);
		}
	}

	/**
	 * Handles combo selection changes and the events built by the add and rename actions.
	 * currentQuery takes the first element, which is null for an empty selection; the actions and
	 * sections are enabled only when exactly one item is selected, and populate runs only in that
	 * case, so it never sees a null query.
	 */
	class QuerySelectionListener implements ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection ss = (IStructuredSelection) event.getSelection();
			currentQuery = (QueryVO) ss.getFirstElement();

			boolean enabled = true;
			if (ss.isEmpty() || ss.size() > 1) {
				enabled = false;
			}

			comboAction.setEnabled(enabled);
			saveQueryAction.setEnabled(enabled);
			saveXmlQueryAction.setEnabled(enabled);
			executeQueryAction.setEnabled(enabled);
			exportQueryAction.setEnabled(enabled);
			removeQueryAction.setEnabled(enabled);
			renameQueryAction.setEnabled(enabled);

			enableSections(enabled);
			if (!enabled) {
				return;
			}
			populate();
		}
	}

	class HostSelector implements IHyperlinkListener {
		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}

		/**
		 * Builds a ListModel from the repository's hosts and preselects the query's current hosts.
		 * On OK the selection is written back and the summary is refreshed; Cancel leaves the
		 * query unchanged. Any exception from the repository or the dialog is shown in an error
		 * box instead of reaching the caller.
		 */
		public void linkActivated(HyperlinkEvent e) {
			try {
				ListModel list = new ListModel(RepositoryModel.getInstance().getHosts());
				list.selectItems(currentQuery.getHosts());
				ListSelectionDialog dlg = new ListSelectionDialog(getSite(), "Hosts", "Select hosts", list);
				if (dlg.open() != Window.OK) {
					return;
				}
				currentQuery.setHosts(list.getSelectionAsString());
				listHosts.setText(makeAnotation(currentQuery.getHosts()));
			} catch (Exception ex) {
				MessageDialog.openError(null, "Error", "Failed to communicate with server" + ex.getMessage());
			}
		}
	}

	class DomainSelector implements IHyperlinkListener {
		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}

		/**
		 * Same flow as HostSelector, applied to the repository's domains and the query's domain
		 * list.
		 */
		public void linkActivated(HyperlinkEvent e) {
			ListModel list = new ListModel(RepositoryModel.getInstance().getDomains());
			list.selectItems(currentQuery.getDomains());
			ListSelectionDialog dlg = new ListSelectionDialog(getSite(), "Domains", "Select domains", list);
			if (dlg.open() != Window.OK) {
				return;
			}
			currentQuery.setDomains(list.getSelectionAsString());
			listDomains.setText(makeAnotation(currentQuery.getDomains()));
		}
	}

	class LoggerSelector implements IHyperlinkListener {
		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}

		/**
		 * Same flow as HostSelector, applied to the repository's loggers and the query's logger
		 * list.
		 */
		public void linkActivated(HyperlinkEvent e) {
			ListModel list = new ListModel(RepositoryModel.getInstance().getLoggers());
			list.selectItems(currentQuery.getLoggers());
			ListSelectionDialog dlg = new ListSelectionDialog(getSite(), "Loggers", "Select logger", list);
			if (dlg.open() != Window.OK) {
				return;
			}
			currentQuery.setLoggers(list.getSelectionAsString());
			listLoggers.setText(makeAnotation(currentQuery.getLoggers()));
		}
	}

	class SizeSelector implements IHyperlinkListener {
		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}

		/**
		 * Switches between unlimited and limited. From enabled it goes to -1 with a memory
		 * warning; from disabled it goes to 1000, not to the old value: 250, click, -1, click,
		 * 1000.
		 */
		public void linkActivated(HyperlinkEvent e) {
			if (sizeText.isEnabled()) {
				sizeText.setEnabled(false);
				// setSize(-1) must come before setText: the "unlimited" text triggers
				// SizeListener, whose parse fails, and its catch block sees -1 and leaves the text
				// alone.
				currentQuery.setSize(-1);
				sizeText.setText("unlimited");
				MessageDialog
						.openWarning(
								null,
								"Possible database scan",
								"You have requested unlimited number of result, this may exhaust application memory if number of result will be too high.");
			} else {
				sizeText.setEnabled(true);
				currentQuery.setSize(1000);
				sizeText.setText("1000");
			}
		}
	}

	class DefaultTimeZoneSelector implements IHyperlinkListener {
		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}

		/**
		 * Resets the query to the JVM default zone and selects it in the combo; for the custom
		 * range, showCustomRangeControls rereads both time stamps from the query after the change.
		 */
		public void linkActivated(HyperlinkEvent e) {
			currentQuery.setTimeZone(TimeZone.getDefault());
			setTimeZoneSelection(currentQuery.getTimeZone());
			if (rangeTypeCombo.getSelectionIndex() == 10) {
				showCustomRangeControls(true);
			}
		}
	}

	class TimeSinceExpander implements IExpansionListener {

		public void expansionStateChanging(ExpansionEvent e) {
		}

		/**
		 * Passing true twice marks the form changed and lays out every descendant, not only the
		 * form body's direct children.
		 */
		public void expansionStateChanged(ExpansionEvent e) {
			form.layout(true, true);
		}
	}

	class QueryContextListener implements IContextListener {
		/**
		 * Reloads the combo entries from the model whenever the model reports a change.
		 */
		public void contextChanged() {
			queryViewer.refresh();
		}
	}

	class UntilTimeSelector implements IHyperlinkListener {
		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}

		/**
		 * Opens the chooser at the mouse position, seeded with the query's until time and zone. On
		 * OK it stores the new time, updates the label and checks the range again; Cancel changes
		 * nothing.
		 */
		public void linkActivated(HyperlinkEvent e) {
			Point p = getSite().getShell().getDisplay().getCursorLocation();
			DateTimeChooser dlg = new DateTimeChooser(getSite(), currentQuery.getToTime(), currentQuery.getTimeZone(), p);
			if (dlg.open() != Window.OK) {
				return;
			}
			currentQuery.setToTime(dlg.getTime());
			toTimeLabel.setText(currentQuery.getToDateTimeStamp());
			validateTimeRange();
		}
	}

	/**
	 * One class covers text and XML saving; xmlFormat picks the menu text, the file extension and
	 * the job's output format.
	 */
	class SaveQueryAction extends Action implements ActionFactory.IWorkbenchAction {

		boolean xmlFormat;

		SaveQueryAction(boolean xmlFormat) {
			this.xmlFormat = xmlFormat;
			if (xmlFormat) {
				setText("Save results to XML file");
			} else {
				setText("Save results to log file");
			}
			setToolTipText("Save results to log file");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/saveas_edit.gif"));
			setId("com.braterio.logfaces.client.plugin.saveQuery");
			setActionDefinitionId("com.braterio.logfaces.client.plugin.saveQuery");
			setEnabled(false);
		}

		public void dispose() {
		}

		public void run() {
			// Needs a live server connection; without one it shows an error and does nothing else.
			if (LfsConnector.getInstance().getConnection() == null) {
				MessageDialog.openError(getSite().getShell(), "Not connected to server",
						"Please try again when connection regained");
				return;
			}

			ISelection s = queryViewer.getSelection();
			Object[] sa = ((IStructuredSelection) s).toArray();
			// Only a single selected query is saved; any other selection count returns silently.
			if (sa.length != 1) {
				return;
			}
			DirectoryDialog dlg = new DirectoryDialog(getSite().getShell());
			dlg.setText("Select directory");
			if (xmlFormat) {
				dlg.setMessage("The content will be saved into " + currentQuery.getName() + ".xml"
						+ "\nin the directory you select");
			} else {
				dlg.setMessage("The content will be saved into " + currentQuery.getName() + ".log"
						+ "\nin the directory you select");
			}
			String dir = dlg.open();
			if (dir == null) {
				return;
			}
			// The file name is the query name plus the extension, e.g. a query "Errors" in
			// directory /tmp gives /tmp/Errors.log, or /tmp/Errors.xml in XML mode.
			String path = dir + File.separator + currentQuery.getName() + (xmlFormat ? ".xml" : ".log");
			// The job gets currentQuery.clone() rather than the live object that the form's
			// listeners keep changing.
			SaveQueryJob sr = new SaveQueryJob(currentQuery.clone(), getSite().getShell(), path,
					xmlFormat ? SaveQueryJob.FORMAT.FORMAT_XML : SaveQueryJob.FORMAT.FORMAT_TEXT, false);
			// A user job shows progress to the user as it runs in the background.
			sr.setUser(true);
			sr.schedule();
		}
	}

	class ExportQueryAction extends Action implements ActionFactory.IWorkbenchAction {

		ExportQueryAction() {
			setText("Export results to binary file");
			setToolTipText("Export results to binary file");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_export.gif"));
			setId("com.braterio.logfaces.client.plugin.exportQuery");
			setActionDefinitionId("com.braterio.logfaces.client.plugin.exportQuery");
			setEnabled(false);
		}

		public void dispose() {
		}

		public void run() {
			if (LfsConnector.getInstance().getConnection() == null) {
				MessageDialog.openError(getSite().getShell(), "Not connected to server",
						"Please try again when connection regained");
				return;
			}

			ISelection s = queryViewer.getSelection();
			Object[] sa = ((IStructuredSelection) s).toArray();
			if (sa.length != 1) {
				return;
			}
			FileDialog dlg = new FileDialog(getSite().getShell());
			dlg.setText("Export data to..");
			dlg.setFilterExtensions(new String[] { "*.lfb", "*.*" });
			dlg.setFilterNames(new String[] { "logFaces export files (*.lfb)", "All files (*.*)" });
			// The dialog returns null on cancel, which ends the action.
			String path = dlg.open();
			if (path == null) {
				return;
			}
			// Appends the extension only when it is missing: "dump" becomes "dump.lfb", while
			// "dump.txt" becomes "dump.txt.lfb".
			if (!path.endsWith(".lfb")) {
				path += ".lfb";
			}
			SaveQueryJob sr = new SaveQueryJob(currentQuery.clone(), getSite().getShell(), path,
					SaveQueryJob.FORMAT.FORMAT_BINARY, false);
			sr.setUser(true);
			sr.schedule();
		}
	}

	class AddQueryAction extends Action implements ActionFactory.IWorkbenchAction {

		AddQueryAction() {
			setToolTipText("Add new database query");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
			setId("com.braterio.logfaces.client.plugin.addQuery");
			setActionDefinitionId("com.braterio.logfaces.client.plugin.addQuery");
		}

		public void dispose() {
		}

		/**
		 * Offers "Query-" plus the persistent counter as the default name. On OK it builds a
		 * QueryVO, adds it to the model and selects it in the combo. Selecting a combo item in
		 * code fires no SWT selection event, so the listener is called directly with a matching
		 * event to enable the actions and fill the form.
		 */
		public void run() {
			int counter = PersistentCounter.getInstance().getCounter();
			InputDialog dialog = new InputDialog(getSite().getShell(), "New query",
					"Please specify the name for the new query:", "Query-" + counter, null);
			if (dialog.open() != InputDialog.OK) {
				return;
			}
			// create new query
			currentQuery = new QueryVO(dialog.getValue());
			// 4 is an index into RANGE_TYPES, the entry that populate will select in the range
			// combo.
			currentQuery.setTimeRangeType(4);
			currentQuery.setLevel(Level.WARN_INT);
			QueryModel.getInstance().addQuery(currentQuery);
			int index = QueryModel.getInstance().getQueryIndex(currentQuery);
			queryViewer.getCombo().select(index);
			IStructuredSelection s = new StructuredSelection(new Object[] { currentQuery });
			SelectionChangedEvent event = new SelectionChangedEvent(queryViewer, s);
			querySelectionListener.selectionChanged(event);
		}
	}

	class RemoveQueryAction extends Action implements ActionFactory.IWorkbenchAction {

		RemoveQueryAction() {
			setToolTipText("Remove query");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/close.gif"));
			setId("com.braterio.logfaces.client.plugin.removeQuery");
			setActionDefinitionId("com.braterio.logfaces.client.plugin.removeQuery");
			setEnabled(false);
		}

		public void dispose() {
		}

		/**
		 * Asks for confirmation once, then removes each selected query from the model by name, so
		 * the model identifies queries by their names.
		 */
		public void run() {
			{
				ISelection s = queryViewer.getSelection();
				Object[] sa = ((IStructuredSelection) s).toArray();

				boolean ok = MessageDialog.openConfirm(null, "Confirm", "Remove the selected queries?\n\n(operation can't "
						+ "be recovered)");
				if (!ok) {
					return;
				}
				for (int i = 0; i < sa.length; i++) {
					QueryVO query = (QueryVO) sa[i];
					QueryModel.getInstance().removeQuery(query.getName());
				}
			}
		}
	}

	class RenameQueryAction extends Action implements ActionFactory.IWorkbenchAction {

		RenameQueryAction() {
			setToolTipText("Rename query");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_edit.gif"));
			setId("com.braterio.logfaces.client.plugin.removeQuery");
			setActionDefinitionId("com.braterio.logfaces.client.plugin.removeQuery");
			setEnabled(false);
		}

		public void dispose() {
		}

		/**
		 * Renames by removing the query under its old name, changing the name and adding it again,
		 * so the model's name lookup stays in step. Then, as in AddQueryAction, the query is
		 * selected in the combo and the listener is called directly because selecting in code
		 * fires no event.
		 */
		public void run() {
			ISelection s = queryViewer.getSelection();

			IStructuredSelection ss = (IStructuredSelection) s;
			if (ss == null || ss.size() != 1) {
				return;
			}
			InputDialog dialog = new InputDialog(getSite().getShell(), "Query name",
					"Please specify new name for this query:", currentQuery.getName(), null);
			if (dialog.open() != InputDialog.OK) {
				return;
			}

			// update query
			QueryVO query = QueryModel.getInstance().removeQuery(currentQuery.getName());
			query.setName(dialog.getValue());
			QueryModel.getInstance().addQuery(query);
			currentQuery = query;
			int index = QueryModel.getInstance().getQueryIndex(currentQuery);
			queryViewer.getCombo().select(index);
			IStructuredSelection sso = new StructuredSelection(new Object[] { currentQuery });
			SelectionChangedEvent event = new SelectionChangedEvent(queryViewer, sso);
			querySelectionListener.selectionChanged(event);
		}
	}

	class ExecuteQueryAction extends Action implements ActionFactory.IWorkbenchAction {

		ExecuteQueryAction() {
			setText("Display results");
			setToolTipText("Run query and display results");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/run_exc.gif"));
			setId("com.braterio.logfaces.client.plugin.execQuery");
			setActionDefinitionId("com.braterio.logfaces.client.plugin.execQuery");
			setEnabled(false);
		}

		public void dispose() {
		}

		/**
		 * After the connection check, schedules a FetchQueryJob as a user job for the first
		 * selected query in the view's workbench window.
		 */
		public void run() {
			if (LfsConnector.getInstance().getConnection() == null) {
				MessageDialog.openError(getSite().getShell(), "Not connected to server",
						"Please try again when connection regained");
				return;
			}

			ISelection s = queryViewer.getSelection();
			Object[] sa = ((IStructuredSelection) s).toArray();
			FetchQueryJob job = new FetchQueryJob(getSite().getWorkbenchWindow(), (QueryVO) sa[0], 100);
			job.setUser(true);
			job.schedule();
		}
	}

	class SeverityListener implements SelectionListener {

		/**
		 * Turns the combo text back into the log4j integer, e.g. "ERROR" gives 40000, which is
		 * stored as the query's level.
		 */
		public void widgetSelected(SelectionEvent e) {
			int severity = Level.toLevel(severityCombo.getText()).toInt();
			currentQuery.setLevel(severity);
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}

	}

	class ThrownListener implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			// Copies the checkbox state into the query's only-thrown flag.
			boolean b = thrownCheck.getSelection();
			currentQuery.setOnlyThrown(b);
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	class MatchTextListener implements ModifyListener {

		/**
		 * Stores the raw text on every change, so an empty field stores "" rather than null;
		 * populate maps a null message to "" when filling the field.
		 */
		public void modifyText(ModifyEvent e) {
			currentQuery.setMatchMessage(matchText.getText());
		}
	}

	class FetchOrderSelector implements IHyperlinkListener {
		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}

		/**
		 * Flips the query's sort direction and sets the link text to match the new state.
		 */
		public void linkActivated(HyperlinkEvent e) {
			if (currentQuery.isDescendingOrder()) {
				orderLink.setText("Acsending");
				currentQuery.setDescendingOrder(false);
			} else {
				orderLink.setText("Descending");
				currentQuery.setDescendingOrder(true);
			}
		}
	}

	class RangeTypeListener implements SelectionListener {
		/**
		 * The selection index becomes the range type. The custom type shows the from and until
		 * controls; any other type hides them and clears the error label.
		 */
		public void widgetSelected(SelectionEvent e) {
			currentQuery.setTimeRangeType(rangeTypeCombo.getSelectionIndex());
			if (rangeTypeCombo.getSelectionIndex() == 10) {
				showCustomRangeControls(true);
			} else {
				showCustomRangeControls(false);
				errorLabel.setText("");
				errorLabel.setVisible(false);
			}
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	class TimeZoneListener implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			// An index of -1 means nothing is selected, so the zone is left unchanged; otherwise
			// the zone is looked up by its ID.
			int i = timeZoneCombo.getSelectionIndex();
			if (i != -1) {
				currentQuery.setTimeZone(TimeZone.getTimeZone(timeZoneCombo.getItem(i)));
			}
			if (rangeTypeCombo.getSelectionIndex() == 10) {
				showCustomRangeControls(true);
			}
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	class FromTimeSelector implements IHyperlinkListener {
		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}

		/**
		 * Mirrors UntilTimeSelector for the from time: chooser at the cursor, store on OK, update
		 * the label, check the range again.
		 */
		public void linkActivated(HyperlinkEvent e) {
			Point p = getSite().getShell().getDisplay().getCursorLocation();
			DateTimeChooser dlg = new DateTimeChooser(getSite(), currentQuery.getFromTime(), currentQuery.getTimeZone(), p);
			if (dlg.open() != Window.OK) {
				return;
			}
			currentQuery.setFromTime(dlg.getTime());
			fromTimeLabel.setText(currentQuery.getFromDateTimeStamp());
			validateTimeRange();
		}
	}

	/**
	 * Shows or hides all four from/until widgets; only their visibility changes, so their grid
	 * cells keep their space. When showing, it reloads both labels from the query.
	 */
	private void showCustomRangeControls(boolean custom) {
		fromTimeLabel.setVisible(custom);
		toTimeLabel.setVisible(custom);
		fromTimeLink.setVisible(custom);
		toTimeLink.setVisible(custom);
		if (custom) {
			fromTimeLabel.setText(currentQuery.getFromDateTimeStamp());
			toTimeLabel.setText(currentQuery.getToDateTimeStamp());
		}
	}

	/**
	 * Equal times count as invalid too: from 1000 and until 1000 show "invalid time range"; from
	 * 999 and until 1000 hide it.
	 */
	private void validateTimeRange() {
		if (currentQuery.getFromTime() >= currentQuery.getToTime()) {
			errorLabel.setText("invalid time range");
			errorLabel.setVisible(true);
		} else {
			errorLabel.setText("");
			errorLabel.setVisible(false);
		}
	}

	/**
	 * Parses the field on every change, and any negative value becomes -1, meaning unlimited. Text
	 * that is not a number, such as "abc" or an empty field, puts a limited query's stored size
	 * back, e.g. "500"; that setText fires this listener again and parses cleanly. An unlimited
	 * query leaves the text alone, which keeps "unlimited" on screen.
	 */
	class SizeListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			try {
				int size = Integer.parseInt(sizeText.getText());
				if (size < 0) {
					size = -1;
				}
				currentQuery.setSize(size);
			} catch (NumberFormatException ex) {
				if (currentQuery.getSize() != -1) {
					sizeText.setText(Integer.toString(currentQuery.getSize()));
				}
			}
		}
	}

	/**
	 * Allows a keystroke only when its character is '-' or a digit from 0 to 9; any other
	 * character is refused.
	 */
	class NumericVerify implements VerifyListener {
		public void verifyText(VerifyEvent e) {
			e.doit = false;
			if (e.character == '-') {
				e.doit = true;
			}
			if (e.character == '0') {
				e.doit = true;
			}
			if (e.character == '1') {
				e.doit = true;
			}
			if (e.character == '2') {
				e.doit = true;
			}
			if (e.character == '3') {
				e.doit = true;
			}
			if (e.character == '4') {
				e.doit = true;
			}
			if (e.character == '5') {
				e.doit = true;
			}
			if (e.character == '6') {
				e.doit = true;
			}
			if (e.character == '7') {
				e.doit = true;
			}
			if (e.character == '8') {
				e.doit = true;
			}
			if (e.character == '9') {
				e.doit = true;
			}
		}
	}
}
