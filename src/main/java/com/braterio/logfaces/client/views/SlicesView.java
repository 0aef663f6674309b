/*
 * Shows the log table of the active editor as a pie chart, one section per category value, with
 * the category picked from a tool-bar drop-down. Workbench part events and editor opening at
 * creation pick the `LogDataModel`; `setModel` swaps the model listener and queues a redraw on the
 * UI thread. `displayChart` and `displayNote` both clear the parent first, so it holds either the
 * chart or the note text. Model, preference and menu events all funnel into `displayChart`, which
 * rebuilds dataset, chart and composite from the shared `slice`. A click on a section narrows
 * `slice` to that key and schedules a `SliceJob`. The chosen category is stored in dialog settings
 * on dispose and read back at creation.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.dashboard.SliceInfo;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.jobs.SliceJob;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.client.model.data.LogModelEvent;
import com.braterio.logfaces.client.model.data.LogModelListener;
import com.braterio.logfaces.client.utils.ColorPicker;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.widgets.LabelContribution;
import com.braterio.logfaces.client.widgets.NoteComposite;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.stats.StatCategory;

import java.awt.Color;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.chart.swt.ChartComposite;
import org.jfree.util.SortOrder;

/**
 * Display slice of log in 'slices'.
 * 
 */
public class SlicesView extends ViewPart implements Persistent, IPartListener, LogModelListener,
           IEclipsePreferences.IPreferenceChangeListener {

	//================================================================
	//                            MEMBERS
	//================================================================

	public 					static final String ID = "com.braterio.logfaces.client" + ".slicesView";
	/**
	 * Logs only failures of the deferred redraw queued in `setModel`.
	 */
	private final static Logger log = LogManager.getLogger(SlicesView.class); 
	
	/**
	 * Rebuilt on every redraw from `model.slice(slice)`; it is kept only while a model is present.
	 */
	private DefaultPieDataset 	dataset;
	private LogDataModel		model;

	private Composite parent;
	private NoteComposite note;
	private Composite chartPanel;
	private ComboAction comboAction;
	private LabelContribution label;
	private IToolBarManager toolbar;
	/**
	 * Time of the last drawn chart in milliseconds, used by `modelUpdated` to throttle redraws
	 * while events keep arriving.
	 */
	private long lastUpdate;
	/**
	 * Both flags gate `updateLabel`, which can be reached from the `ComboAction` constructor
	 * before the label exists on the tool bar, and after disposal.
	 */
	private boolean disposed;
	private boolean initialized;
	/**
	 * Current slice category, shared by the chart, the label, the drop-down and the click handler;
	 * a click sets its series to the clicked key.
	 */
	private SliceInfo slice;
	private String noteText = 
	"This tool slices data of currently displayed table into categories.\n"+
	"Once the chart is produced, you can click on its slices to drill into actual log statements.\n"+
	 "Use selector on local tool bar to switch categories.";
	private IEclipsePreferences prefs;

	//================================================================
	//                             METHODS
	//================================================================

	public SlicesView() {
		prefs = Application.getPrefs();
	}
	
	/**
	 * Order matters here: `load` must set `slice` before `ComboAction` is built, because its
	 * constructor reads `slice` for the default category.
	 */
	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		load(null);

	    toolbar = getViewSite().getActionBars().getToolBarManager();
	    
	    label = new LabelContribution();
	    toolbar.add(label);
	    toolbar.add(new Separator());

	    comboAction = new ComboAction();
	    ActionContributionItem contribution = new ActionContributionItem(comboAction);
	    toolbar.add(contribution);

	    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	    // Registered before the initial model lookup so later editor switches reach
	    // `partActivated` and `partClosed`; `dispose` removes both listeners.
	    window.getPartService().addPartListener(this);
	    prefs.addPreferenceChangeListener(this);

	    // Two columns; the note is centred and the chart fills, and only one of them is present at
	    // a time.
	    parent.setLayout(new GridLayout(2, false));
	    
	    displayNote(noteText);
	    
	    // Picks up a log editor that was already active when the view opened, since no activation
	    // event will arrive for it.
	    IWorkbenchPage page = window.getActivePage();
	    if (page != null) {
	    	IEditorPart editor = page.getActiveEditor();
	    	if (editor != null && editor instanceof LogView) {
	    		setModel(((LogView)editor).getModel());
	    	}
	    }
		
	    // From here on `updateLabel` may write to the tool-bar label.
	    initialized = true;
	}

	@Override
	public void setFocus() {
	}
	
	@Override
	public void dispose() {
		// Saving on dispose is what keeps the chosen category across restarts.
		save(null);
		disposed = true;
		if (model != null) {
			model.removeListener(this);
		}
		IWorkbenchWindow window = getSite().getWorkbenchWindow();
		window.getPartService().removePartListener(this);
	    prefs.removePreferenceChangeListener(this);

	    super.dispose();
	}

	/**
	 * Update info.
	 */
	private void updateLabel() { 
		// Skipped while the view is still being built or after disposal.
		if (!disposed && initialized) {
			label.setText(String.format("%s   ", slice.getName()));
			toolbar.update(true);
		}
	}

	/**
	 * Create pie chart.
	 */
	private Composite createChartPanel(Composite parent) {
		createDataset();
		JFreeChart chart = createChart();
		// Preferred size 680x420, drawn between 300x200 and 2600x2600, buffered, with properties,
		// save, print and zoom items off and tooltips on.
		ChartComposite chartComposite = new ChartComposite(parent, SWT.NONE, chart, 680, 420, 300, 200, 2600, 2600, true, false, false, false, false, true);
		chartComposite.setBackground(EventStyles.BG_LFS);
		chartComposite.setRangeZoomable(false);
		chartComposite.setDomainZoomable(false);
		//-- disable chart's menu
		chartComposite.setMenu(null);
		chartComposite.addChartMouseListener(new ThisMouseListener());
		GridData gd = new GridData(GridData.FILL_BOTH);
		chartComposite.setLayoutData(gd);
		return chartComposite;
	}

	/**
	 * Create dataset.
	 */
	private void createDataset() {
		// Without a model the dataset is left as it was.
		if (model == null)
			return;
		
		dataset = new DefaultPieDataset();
		Map<String, Integer> map = model.slice(slice);
		for (String key: map.keySet()) {
			dataset.setValue(key, map.get(key));
		}
		// Descending order puts the largest categories first in the pie.
		dataset.sortByValues(SortOrder.DESCENDING);
	}

	/**
	 * Create chart.
	 */
	private JFreeChart createChart() {
		// No title, no legend, tooltips and URLs on.
		JFreeChart chart = ChartFactory.createPieChart(null, dataset, false, true, true);
		chart.setBorderVisible(false);
		PiePlot plot = (PiePlot)chart.getPlot();
		plot.setNoDataMessage(String.format("No data for '%s' category", slice.getName()));
		// Categories counted as zero get no section or label.
		plot.setIgnoreZeroValues(true);
		plot.setShadowPaint(null);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setOutlineStroke(null);
		// Key, count and percentage, e.g. `ERROR = 12 (30%)`.
		plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0} = {1} ({2})"));
		plot.setLabelLinksVisible(true);
		plot.setLabelBackgroundPaint(Utils.swt2awtColor(EventStyles.BG_LFS));
		applyRenderer(plot);
		return chart;
	}
	
	/**
	 * Apply renderers for pie plot.
	 */
	private void applyRenderer(PiePlot plot) {
		// Colours are set by section key, not by position, so a category keeps its colour when the
		// ordering by count changes.
		ColorPicker picker = ColorPicker.getInstance();
		// Tag slices use each tag's configured colour and level slices use the darker level
		// background; this is why `preferenceChange` redraws on tag or level changes.
		if (slice.isOfTags()) {
			for (TagVO tag: TagsModel.getInstance().getTags()) {
				Color color = Utils.swt2awtColor(tag.getColor());
				plot.setSectionPaint(tag.getName(), color);
			}
		}
		else if (slice.getAttribute() == EventAttribute.loggerLevel) {
			for (LfsLevel level: LfsLevel.toList()) {
				Color color = Utils.swt2awtColor(EventStyles.getInstance().getDarkerBackground(level.intLevel()));
				plot.setSectionPaint(level.toString(), color);
			}
		}
		else {
			// Other attributes get a colour chosen by the picker for each key's string.
			for (Object key: plot.getDataset().getKeys()) {
				plot.setSectionPaint(key.toString(), picker.pickAwt(key.toString()));
			}
		}
	}

	/**
	 * Disposes whichever of note or chart is showing and clears both references, so a later call
	 * finds nothing to dispose.
	 */
	private void cleanup() {
		if (note != null && !note.isDisposed())
			note.dispose();
		if (chartPanel != null && !chartPanel.isDisposed()) {
			chartPanel.dispose();
		}
		note = null;
		chartPanel = null;
	}

	/**
	 * Display note text instead of chart.
	 */
	private void displayNote(String text) {
		cleanup();	
		note = new NoteComposite(parent, text);
		// Centred in its cell, with the cell taking the spare space in both directions.
		note.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true, 1, 1));
		parent.layout(true);
	}

	/**
	 * Create and display chart.
	 */
	private void displayChart() {
		// A deferred or listener-driven redraw can arrive after the view's controls are gone.
		if (parent.isDisposed()) {
			return;
		}
		cleanup();
		chartPanel = createChartPanel(parent);
		chartPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent.layout(true);
		updateLabel();
		// Stamped after the redraw; `modelUpdated` compares against it.
		lastUpdate = System.currentTimeMillis();
	}

	/**
	 * Set log model from active {@link LogView}.
	 */
	private void setModel(LogDataModel newmodel) {
		//-- two models are the same - no need to refresh
		if (model == newmodel)
			return;
		
		// No log editor: disable category switching, show the help note and stop listening to the
		// old model.
		if (newmodel == null) {
			comboAction.setEnabled(false);
			displayNote(noteText);
			if (model != null) {
				model.removeListener(this);
			}
			model = null;
			return;
		}
		
		comboAction.setEnabled(true);
		if (model != null) {
			model.removeListener(this);
		}
		model = newmodel;
		// The old listener is removed first so only the current model can trigger redraws.
		model.addListener(this);
		
		// The redraw is queued to the UI thread rather than run here; any exception is logged
		// instead of thrown into the event loop.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					displayChart();
				}
				catch (Throwable ex) {
					log.error(ex.getMessage(), ex);
				}
			}
		});
	}

	@Override
	public void modelUpdated(LogModelEvent event) {
		if (model == null)
			return;
		
	    switch (event) {
	    // Small tables redraw on every addition; larger ones at most every 10 s, e.g. with 1000
	    // rows and a redraw 4 s ago nothing happens, at 12 s it redraws.
	    case ADDED:
	    	//-- refresh chart every 10 sec
			if (model.getSize() < 50 || System.currentTimeMillis() - lastUpdate > 10 * 1000) {
				displayChart();
			}
	    	break;
	    // Filtering and finalizing change the row set as a whole, so they always redraw.
	    case FILTERED:
	    case FINALIZED:
    		displayChart();
    		break;
	    // Retagging changes only tag counts, so other categories skip the redraw.
	    case RETAG:
	    	//-- this may affect tags slicing
			if (slice.isOfTags()) {
	    		displayChart();
			}
	    	break;
	    }
	}

	/**
	 * Only log editors replace the model; activating any other part leaves the chart as it is.
	 */
	@Override
	public void partActivated(IWorkbenchPart part) {
		if (part instanceof LogView) {
		    setModel(((LogView)part).getModel());
		}
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
	    //-- mark info panel as empty, since there will be 
	    //   no more active table
	    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	    // The closed part may have been the model's editor, so the model is re-taken from the new
	    // active editor, or cleared when none is a `LogView`.
	    IWorkbenchPage page = window.getActivePage();
	    if (page == null) 
	    	return;
	    
    	IEditorPart editor = page.getActiveEditor();
    	if (editor != null && editor instanceof LogView) {
		    setModel(((LogView)editor).getModel());
    	}
    	else {
			setModel(null);
    	}
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {
	}

	@Override
	public void partOpened(IWorkbenchPart part) {
	}

	
    /**
     * Class handling clicks in chart: 
     */
    class ThisMouseListener implements ChartMouseListener {
        
    	@Override
        public void chartMouseMoved(ChartMouseEvent event) {
        }
        
        /**
         * Drill into log statements of the clicked slice.
         */
    	@Override
		public void chartMouseClicked(ChartMouseEvent event) {
        	// Clicks on anything but a pie section are ignored.
        	ChartEntity entity = event.getEntity();
        	if (entity instanceof PieSectionEntity) {
        		PieSectionEntity section = (PieSectionEntity)entity;
        		// The section key becomes the series, and through `column2criteria` the filter
        		// value for the drill-down.
        		slice.setSeries(section.getSectionKey().toString());
        		String title = String.format("%s (%s)", slice.getName(), slice.getSeries());
        		CriteriaFilter criteria = Utils.column2criteria(slice, null);
        		// No job is scheduled when the slice yields no filter rules.
        		if (!criteria.getRules().isEmpty()) {
        			criteria.prepare();
        			SliceJob job = new SliceJob(title, model, criteria);
        			//-- schedule job
        			job.setUser(true);
        			job.schedule();
        		}
        	}
		}
    }
	
	
    /**
     * This is a special action that supports switching 
     * of slice categories. 
     */
	class ComboAction extends Action implements IMenuCreator {

		/**
		 * The drop-down menu, rebuilt on each open; `getMenu` and `dispose` free the previous one.
		 */
		private Menu fMenu;
		private CategoryAction lastAction;
		
		public ComboAction() {
		    setText("Slice by...");
		    setToolTipText("Click to refresh or select different slice");
		    // Starts from the category loaded from settings so icon and text match the chart first
		    // shown.
		    setLastAction(new CategoryAction(slice, this));
		    setMenuCreator(this);
		    setEnabled(false);
		}

		/**
		 * Mirrors the chosen category's icon and text on the tool-bar button and refreshes the
		 * label.
		 */
		public void setLastAction(CategoryAction action) {
			lastAction = action;
		    setImageDescriptor(lastAction.getImageDescriptor());
		    setText(lastAction.getText());
		    updateLabel();
		}

		@Override
		public void dispose() {
			if (fMenu != null) {
			    fMenu.dispose();
			    fMenu = null;
			}
		}

		/**
		 * A new `CategoryAction` is made for every category on each opening.
		 */
		@Override
		public Menu getMenu(Control parent) {
			if (fMenu != null) {
			    fMenu.dispose();			
			}
			fMenu = new Menu(parent);
		    // Starting at `attributes` means no separator comes before the first group when it is
		    // of that type; after that each change of type adds one.
		    StatCategory type = StatCategory.attributes;
			for (SliceInfo si: SliceInfo.getAll(false)) {
			    if (type != si.getType()) {
			        new Separator("additions").fill(fMenu, -1);
			        type = si.getType();
			    }
				Action action = new CategoryAction(si, this);
				ActionContributionItem item = new ActionContributionItem(action);
				item.fill(fMenu, -1);
			}
			return fMenu;
		}

		@Override
		public Menu getMenu(Menu parent) {
			return null;
		}

		@Override
		public void runWithEvent(Event e) {
		    //-- if sub-actions are used, follow the default action
		    Widget item = e.widget;
		    // The event is taken to come from the tool item that shows this action.
		    ToolItem ti = (ToolItem)item;
		    Menu m = getMenu(ti.getParent());
		    if (m != null) {
		        Rectangle rect = ti.getBounds();
		        // Tool-item bounds are relative to the tool bar, so they are converted to display
		        // coordinates before placing the menu.
		        Point point = ti.getParent().toDisplay(new Point(rect.x, rect.y));
		        // Adding the tool bar's height drops the menu just below the bar.
		        m.setLocation(point.x, point.y + ti.getParent().getBounds().height);
		        m.setVisible(true);
		    }
		    else {
		        run();
		    }
		}
		
		/**
		 * Re-running the last category redraws the chart, which is the refresh the tooltip
		 * promises.
		 */
		@Override
		public void run() {
		    //-- do the default action 
			if (lastAction != null) {
				lastAction.run();
				setLastAction(lastAction);
			}
		}

	    /**
	     * Add action to menu.
	     */
	    protected void addActionToMenu(Action action) {
	        // Appends to the current menu.
	        ActionContributionItem item = new ActionContributionItem(action);
	        item.fill(fMenu, -1);
	    }

	}

	
	/**
	 * Single slice category.
	 */
	class CategoryAction extends Action {
		
		/**
		 * Owner drop-down, told to show this category when it is run.
		 */
		ComboAction parent;
		SliceInfo si;

		public CategoryAction(SliceInfo si, ComboAction parent) {
			this.si = si;
			this.parent = parent;
			setId(getClass().getName());
			setText(si.getName());
			setToolTipText("slice by " + si.getName());
			setImageDescriptor(ImageHolder.getInstance().getImageDescriptor(si));
		}

		/**
		 * The drop-down is updated before `slice` is changed, so its `updateLabel` still shows the
		 * previous name and the final `updateLabel` shows the new one.
		 */
		@Override
		public void run() {
			parent.setLastAction(this);
			slice = si;
			displayChart();
			updateLabel();
		}

	}


	//========================================================================
	//                           PERSISTENCE
	//========================================================================

	@Override
	public void load(IMemento memento) {
	    // The memento is not used; the category lives in this view's dialog settings under three
	    // keys.
	    IDialogSettings settings = Application.getDialogSettings(SlicesView.class.getSimpleName(), true);
		// A missing key makes `valueOf(null)` throw and an unknown name throws too; either way the
		// first category from `SliceInfo.getAll(false)` is used.
		try {
			slice = new SliceInfo(StatCategory.valueOf(settings.get("slice.type")), 
					EventAttribute.valueOf(settings.get("slice.attr")), 
					settings.get("slice.name"));
		}
		catch (Exception ex) {
			//-- default
			slice = SliceInfo.getAll(false).get(0);
		}
	}

	/**
	 * Writes the same three keys `load` reads, as enum names plus the display name.
	 */
	@Override
	public void save(IMemento memento) {
	    IDialogSettings settings = Application.getDialogSettings(SlicesView.class.getSimpleName(), true);
	    settings.put("slice.type", slice.getType().name());
	    settings.put("slice.name", slice.getName());
	    settings.put("slice.attr", slice.getAttribute().name());
	}


	@Override
	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
		String key = event.getKey();
		// These two preferences feed the section colours in `applyRenderer`, so a change redraws
		// the chart when a model is present.
		if (model != null && ("lfs_levels".equals(key) || "lfs_tags".equals(key))) {
			//-- apply new renderer
			displayChart();
		}
	}

}
