/*
 * Shows, for one chosen day, how many log events fell into each time slot as a stacked bar chart,
 * and opens the matching events when a bar is clicked. Every control in the left panel shares one
 * InputSelector, which reads the current choices, disables the controls, shows a waiting note and
 * schedules a QueryDistributionJob. The job reports back through handleDistributionData, which
 * re-enables the controls and puts a new chart where the note was. Clicks on the chart go through
 * ThisMouseListener to executeQuery, which turns the clicked slot and series into a criteria query
 * run by FetchQueryJob. The view listens to RepositoryModel for application and host list changes,
 * registering when its controls are built and unregistering in dispose.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.FetchQueryJob;
import com.braterio.logfaces.client.jobs.QueryDataFetcher;
import com.braterio.logfaces.client.jobs.QueryDistributionJob;
import com.braterio.logfaces.client.model.IContextListener;
import com.braterio.logfaces.client.model.LevelStyles;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.log4j.LfsLevels;
import com.braterio.logfaces.server.stats.StatCategory;
import com.braterio.logfaces.server.vo.StatVO;

import java.awt.Color;
import java.awt.Paint;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.event.RendererChangeEvent;
import org.jfree.chart.labels.CustomXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.chart.swt.ChartComposite;

public class StatsView extends ViewPart implements DistributionDataListener, IContextListener 
{
	public static final String ID = "com.braterio.logfaces.client.statsView";
	/**
	 * Kept so that notes and charts can be rebuilt later into the same two-column grid;
	 * NoteComposite also uses it as its parent.
	 */
	private Composite parent;
	/**
	 * Replaced by each createChart call; the mouse listener highlights bars through whichever
	 * renderer is current.
	 */
	private ThisRenderer renderer;
	/**
	 * Reused by every request: InputSelector overwrites the date fields and resets the time to
	 * midnight each time.
	 */
	private Calendar calendar = Calendar.getInstance();
	private DateTime dateControl;
	private Combo catCombo;
	private Combo appCombo;
	private Combo hostCombo;
	private Combo rateCombo;
	private Composite chartPanel;
	/**
	 * Replaced by createDataset on every chart build; the renderer and the tooltip generator read
	 * series keys and periods from this field, not from the chart, so it must belong to the chart
	 * on screen.
	 */
	private TimeTableXYDataset dataset;
	private InputSelector selector;
	private NoteComposite note;
	/**
	 * Formats tooltip slot bounds as hours and minutes only.
	 */
	private SimpleDateFormat tipdf = new SimpleDateFormat("HH:mm");

	/*---------------------------------------------------------------------
	 * Public
	 *-------------------------------------------------------------------*/
	@Override
	public void createPartControl(final Composite parent) 
	{
		this.parent = parent;
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		parent.setLayout(layout);
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
		
		// The control panel fills the first grid column; the note or the chart is always the
		// second child.
		Composite controlPanel = createControlPanel(parent);
		controlPanel.setLayoutData(gd);
		// Paired with the removal in dispose, so the model stops calling back into disposed
		// widgets.
		RepositoryModel.getInstance().addContextListener(this);
	    // Until the first chart arrives, this note fills the second column.
	    showNote("This tool displays hourly distribution of log statements on a daily basis.\n" +
	    		"Once the chart is produced, you can click on its bars to drill into actual log statements.\n\n" +
	    		"To begin, select distribution category, data origin and day of interest.\n" +
	    		"Note that wider selections may take longer to process for a busy day.");
	    IToolBarManager tManager = getViewSite().getActionBars()
                .getToolBarManager();
	    // The toolbar button re-runs the selector with the current choices.
	    tManager.add(new RefreshAction());
	}

	@Override
	public void dispose()
	{
		RepositoryModel.getInstance().removeContextListener(this);
		super.dispose();
	}

	@Override
	public void contextChanged() 
	{
		// The model may call this off the UI thread, so all widget work is posted to the display
		// thread.
		Display.getDefault().asyncExec(new Runnable() //ASYNC!
		{
			@Override
			public void run() 
			{
				// Names, not indexes, are restored after the lists are rebuilt, so a selection
				// follows its entry even if the name lists change.
				String appName = appCombo.getText();
				String hostName = hostCombo.getText();
				// remove selection action to avoid triggering actions on update
				appCombo.removeSelectionListener(selector);
				hostCombo.removeSelectionListener(selector);
				
				appCombo.removeAll();
				hostCombo.removeAll();
				appCombo.add("All applications");
				for(String app : RepositoryModel.getInstance().getDomainNames()){
					appCombo.add(app);
				}
				// indexOf returns -1 when the previous name is no longer listed, and Math.max
				// turns that into 0. For example, a removed application "app2" falls back to "All
				// applications".
				appCombo.select(Math.max(appCombo.indexOf(appName), 0));
				
				hostCombo.add("All hosts");
				for(String host : RepositoryModel.getInstance().getHostNames()){
					hostCombo.add(host);
				}
				hostCombo.select(Math.max(hostCombo.indexOf(hostName), 0));
				
				// restore selection action
				appCombo.addSelectionListener(selector);
				hostCombo.addSelectionListener(selector);
			}
		});
	}
	
	
	/**
	 * Disposes whichever of the note or the chart is showing, so only one widget ever occupies the
	 * second column, then relays out the parent.
	 */
	private void showNote(String text)
	{
		if (note != null && !note.isDisposed()) {
			note.dispose();
		}
		if (chartPanel != null && !chartPanel.isDisposed()) {
			chartPanel.dispose();
		}
		note = new NoteComposite(text);
		note.setLayoutData(new GridData(2, 2, true, true, 1, 1));
		parent.layout(true);
	}

	public void setFocus() {
		
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void handleDistributionData(final List<StatVO> stats)
	{
		// The distribution job calls this when its data is ready; the widget work is posted to the
		// UI thread.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// The view may have been closed while the job ran; in that case the result is
				// dropped.
				if (parent.isDisposed() || catCombo.isDisposed()) {
					return;
				}
				// These are the controls that InputSelector disabled when it started the request.
				catCombo.setEnabled(true);
				dateControl.setEnabled(true);
				hostCombo.setEnabled(true);
				appCombo.setEnabled(true);
				rateCombo.setEnabled(true);
				if (note != null && !note.isDisposed()) {
					note.dispose();
				}
				if (chartPanel != null && !chartPanel.isDisposed()) {
					chartPanel.dispose();
				}
				// A null or empty result leaves the controls enabled and shows a plain note
				// instead of an empty chart.
				if(stats == null || stats.size() == 0) {
					showNote("no data available");
					return;
				}
				// Rebuilds the dataset and the renderer before the new chart is laid out.
				chartPanel = createChartPanel(parent, stats);
				GridData gd = new GridData(GridData.FILL_BOTH);
				chartPanel.setLayoutData(gd);
				parent.layout(true);
			}
		});
	}

	/*---------------------------------------------------------------------
	 * Private
	 *-------------------------------------------------------------------*/
	@SuppressWarnings("synthetic-access")
	private Composite createControlPanel(Composite parent) 
	{
		// Created first because every control below registers this same listener.
		selector = new InputSelector();
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		Composite controlPanel = new Composite(parent, SWT.NONE);
		controlPanel.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 100;

		this.catCombo = new Combo(controlPanel, SWT.READ_ONLY); 
		this.catCombo.setLayoutData(gd);
		this.catCombo.add("Thrown exceptions");
		this.catCombo.add("Potential problems");
		this.catCombo.add("Informative levels");
		this.catCombo.add("Entire log (slower)");
		// The category starts with no selection. InputSelector returns early until one is picked,
		// so changing the application, host, rate or date alone starts no request. Index 0 means
		// exceptions, and indexes 1 to 3 map through getLevel.
		this.catCombo.select(-1);
		this.catCombo.addSelectionListener(this.selector);

		this.appCombo = new Combo(controlPanel, SWT.READ_ONLY); 
		this.appCombo.setLayoutData(gd);
		appCombo.add("All applications");
		for(String app : RepositoryModel.getInstance().getDomainNames()){
			this.appCombo.add(app);
		}
		// Index 0, "All", means no filter: InputSelector passes null and executeQuery adds no
		// condition.
		this.appCombo.select(0);
		this.appCombo.addSelectionListener(this.selector);
		
		this.hostCombo = new Combo(controlPanel, SWT.READ_ONLY); 
		this.hostCombo.setLayoutData(gd);
		hostCombo.add("All hosts");
		for(String host : RepositoryModel.getInstance().getHostNames()){
			this.hostCombo.add(host);
		}
		hostCombo.select(0);
		this.hostCombo.addSelectionListener(this.selector);
		
		this.rateCombo = new Combo(controlPanel, SWT.READ_ONLY);
		this.rateCombo.setLayoutData(gd);
		this.rateCombo.add("1 hour sampling rate");
		this.rateCombo.add("30 min sampling rate");
		this.rateCombo.add("15 min sampling rate");
		this.rateCombo.select(0);
		this.rateCombo.addSelectionListener(this.selector);
		
		this.dateControl = new DateTime(controlPanel, SWT.BORDER | SWT.CALENDAR);
		this.dateControl.setLayoutData(new GridData());
		this.dateControl.addSelectionListener(this.selector);
		return controlPanel;
	}

	private Composite createChartPanel(Composite parent, final List<StatVO> stats)
	{
		createDataset(stats);
		JFreeChart chart = createChart();
		// Created under the view's parent, so it takes the second grid column that showNote
		// cleared.
		ChartComposite chartComposite = new ChartComposite(parent, SWT.NONE, chart, 680, 420,
                300, 200, 2600, 2600, true, false, false, false,
                false, true);
		// With zooming turned off and no popup menu, mouse input on the chart is handled only by
		// ThisMouseListener.
		chartComposite.setRangeZoomable(false);
		chartComposite.setDomainZoomable(false);
		chartComposite.setMenu(null);
		chartComposite.addChartMouseListener(new ThisMouseListener());
        return chartComposite;
	}
	
	private JFreeChart createChart() 
	{
        DateAxis dateaxis = new DateAxis();
        // Tick marks sit in the middle of each period, under the centre of each bar.
        dateaxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
        NumberAxis numberaxis = new NumberAxis("Log events count");
        // The renderer reads catCombo while it is built, so the bar colours follow the category
        // chosen at build time.
        renderer = new ThisRenderer();
		XYPlot plot = new XYPlot(dataset, dateaxis, numberaxis, renderer);
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.lightGray);
		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		chart.setBorderPaint(null);
		return chart;
    }
	
	/**
	 * Each StatVO becomes one cell: its T1 to T2 period, its count, and its projection as the
	 * series key. These keys must match the keys of the renderer's colour map, which are level
	 * names or the exception category name.
	 */
	private void createDataset(final List<StatVO> stats) 
	{
		long count = 0;
		this.dataset = new TimeTableXYDataset();
		for(StatVO vo : stats){
			TimePeriod period = new SimpleTimePeriod(vo.getT1(), vo.getT2());
			count += vo.getCount();
			dataset.add(period, vo.getCount(), vo.getProjection());
		}
		System.out.println("count=" + count); 
	}
	

	private void executeQuery(TimePeriod period, String series)
	{
		SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy (HH:mm:ss.SSS)");
		System.out.println(String.format("%s - %s [%s]", format.format(period.getStart()), format.format(period.getEnd()), series));
		// The clicked series name is turned back into a Level; it is used only when a level
		// category is selected.
		Level level = LfsLevels.toLevel(series);
		QueryVO query = new QueryVO();
		query.setTimeRangeType(11);
		query.setFromTime(period.getStart().getTime());
		query.setToTime(period.getEnd().getTime());
		query.setSize(-1);
		query.setName("Distribution");
		CriteriaFilter criteria = new JexlCriteria();
		Rule rule = criteria.addRule();
		// The exceptions category, index 0, filters on the thrown flag. The other categories
		// filter on the exact level of the clicked series; for example, a WARN bar under
		// "Potential problems" adds loggerLevel is WARN.toInt().
		if(this.catCombo.getSelectionIndex() > 0){
			rule.addCondition(EventAttribute.loggerLevel, Operation.is, level.toInt());
		}
		if(this.catCombo.getSelectionIndex() == 0){
			rule.addCondition(EventAttribute.thrown, Operation.is, Boolean.TRUE);
		}
		// Application and host conditions are added to the same rule only when a specific entry is
		// chosen, so all conditions must hold together.
		if(this.appCombo.getSelectionIndex() > 0){
			rule.addCondition(EventAttribute.domainName, Operation.is, this.appCombo.getText());
		}
		if(this.hostCombo.getSelectionIndex() > 0){
			rule.addCondition(EventAttribute.hostName, Operation.is, this.hostCombo.getText());
		}
		query.setCriteria(criteria);
		QueryDataFetcher fetcher = new QueryDataFetcher(query, 100);
		FetchQueryJob job = new FetchQueryJob(getSite().getWorkbenchWindow(), fetcher);
		job.setUser(true);
		job.schedule();
	}


	/*---------------------------------------------------------------------
	 * Inner classes
	 *-------------------------------------------------------------------*/
	class ThisRenderer extends StackedXYBarRenderer 
	{
		/**
		 * A value of -1 means no bar is highlighted.
		 */
		int selectedRow = -1;
		int selectedCol = -1;
		private Map<String, Color> colors = new HashMap<String, Color>();
		
		public ThisRenderer()
		{
			this.setBaseToolTipGenerator(new ThisTooltipsGenerator());
			this.setBaseSeriesVisibleInLegend(false);
			this.setDrawBarOutline(true);
			StandardXYBarPainter painter = new StandardXYBarPainter();
			this.setBarPainter(painter);
			this.setShadowVisible(false);
			this.setMargin(0);
			// Level categories get one colour per level, taken from the darker background of
			// LevelStyles; the exceptions category gets a single colour keyed by the exception
			// category name.
			if(catCombo.getSelectionIndex() > 0){
				this.setBaseSeriesVisibleInLegend(false);
				LevelStyles styles = LevelStyles.getInstance();
				for(Level level : LfsLevels.toList()){
					 org.eclipse.swt.graphics.Color c = styles.getDarkerBackground(level.toInt());
					 // SWT colours are copied into AWT colours because JFreeChart paints with AWT.
					 Color color = new Color(c.getRed(), c.getGreen(), c.getBlue());
					 this.colors.put(level.toString(), color);
				}
			}
			else {
				org.eclipse.swt.graphics.Color c = LevelStyles.RULER_ERROR;
				this.colors.put(StatCategory.exception.name(), new Color(c.getRed(), c.getGreen(), c.getBlue()));
			}
		}
		
		/**
		 * Called on every mouse move. The change event makes the plot redraw, so the highlight
		 * shows right away.
		 */
		public void select(int row, int col){
			this.selectedRow = row;
			this.selectedCol = col;
			this.notifyListeners(new RendererChangeEvent(this));
		}
		
		/**
		 * Returns the paint to use for an item.
		 */
		public Paint getItemPaint(int row, int col) 
		{
			// Row is the series index and col is the item index; the hovered cell is drawn darker
			// than its series colour.
			String series = dataset.getSeriesKey(row).toString();
			if(row == this.selectedRow && col == this.selectedCol){
				return this.colors.get(series).darker();
			}
			// A series with no colour of its own falls back to whatever is stored under "ERROR".
			if(this.colors.get(series) == null){
				return this.colors.get("ERROR");
			}
			return this.colors.get(series);
		}
		
		/**
		 * Returns the paint to use for the outline of an item.
		 */
		public Paint getItemOutlinePaint(int row, int col) {
			// Only the hovered bar gets a lighter outline; all others are dark gray.
			if(row == this.selectedRow && col == this.selectedCol){
				return Color.gray;
			}
            return Color.darkGray;
        }
		
		/**
		 * Returns the paint to use for outlining a series.
		 */
		public Paint getSeriesOutlinePaint(int row) {
			if(row == this.selectedRow){
				return Color.gray;
			}
            return Color.gray;
        }
	}
	
	class ThisTooltipsGenerator extends CustomXYToolTipGenerator
	{
		public String getToolTipText(int series, int item) 
		{
			// Produces text such as "09:00 - 10:00 ERROR [42]": the slot bounds, the series key
			// and the count.
			TimePeriod period = dataset.getTimePeriod(item);
			return String.format("%s - %s %s [%d]", tipdf.format(period.getStart()), tipdf.format(period.getEnd()), dataset.getSeriesKey(series), dataset.getY(series, item).longValue());
		}
	}
	
	/**
	 *  - hilite mouse over
	 *  - queries on click
	 */
	class ThisMouseListener implements ChartMouseListener
	{
		/**
		 * Any entity that is not a bar, or none at all, clears the highlight and returns null; a
		 * bar is highlighted and returned.
		 */
		private XYItemEntity trackSelection(ChartMouseEvent event) 
		{
			ChartEntity entity = event.getEntity();
			if (entity == null || !(entity instanceof XYItemEntity)) {
				renderer.select(-1, -1);
				return null;
			}
			XYItemEntity item = (XYItemEntity) entity;
			renderer.select(item.getSeriesIndex(), item.getItem());
			return item;
		}

		public void chartMouseMoved(ChartMouseEvent event) 
		{
			trackSelection(event);
		}

		public void chartMouseClicked(ChartMouseEvent event)
		{
			XYItemEntity item = trackSelection(event);
			if(item == null){
				return;
			}
			// Reads the period and series from the entity's own dataset.
			TimeTableXYDataset ds = (TimeTableXYDataset) item.getDataset();
			TimePeriod period = ds.getTimePeriod(item.getItem());
			String series = ds.getSeriesKey(item.getSeriesIndex()).toString();
			executeQuery(period, series);
		}
	}
	
	/**
	 *  - recalculates selection
	 *
	 */
	class InputSelector extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent e) 
		{
			// With no category chosen there is nothing to query; this also makes RefreshAction a
			// no-op before the first selection.
			if(catCombo.getSelectionIndex() == -1){
				return;
			}
			showNote("fetching... please stand by");
			// SWT DateTime months are zero-based like Calendar's, so they are copied directly. The
			// time is reset so the request starts at midnight of the chosen day.
			calendar.set(Calendar.YEAR, dateControl.getYear());
			calendar.set(Calendar.MONTH, dateControl.getMonth());
			calendar.set(Calendar.DAY_OF_MONTH, dateControl.getDay());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			// The controls stay disabled until handleDistributionData runs, so no second request
			// can start from them while one is pending.
			dateControl.setEnabled(false);
			catCombo.setEnabled(false);
			hostCombo.setEnabled(false);
			appCombo.setEnabled(false);
			rateCombo.setEnabled(false);
					
			// Category 0 requests exception statistics and any other category requests level
			// statistics. The application and host are null for the "All" entries.
			QueryDistributionJob job = new QueryDistributionJob(calendar.getTime(),
					                                            catCombo.getSelectionIndex() == 0 ? StatCategory.exception : StatCategory.level,
					                                            appCombo.getSelectionIndex() > 0 ? appCombo.getText() : null, 
					                                            hostCombo.getSelectionIndex() > 0 ? hostCombo.getText() : null,
					                                            getLevel(),
					                                            getRate(),
					                                            StatsView.this);
			job.setUser(true);
			job.schedule();
		}
	}
	
	/**
	 * Maps the category index to a Level: 1 is WARN and 2 is INFO; index 3 ("Entire log") and any
	 * other index give TRACE.
	 */
	private Level getLevel()
	{
		if(catCombo.getSelectionIndex() == 1){
			return Level.WARN;
		}
		if(catCombo.getSelectionIndex() == 2){
			return Level.INFO;
		}
		return Level.TRACE;
	}
	
	/**
	 * Returns the slot width in milliseconds. For example, index 1 gives 30*60*1000 = 1,800,000,
	 * and index 0 or any other index gives one hour, 3,600,000.
	 */
	private long getRate()
	{
		if(rateCombo.getSelectionIndex() == 1){
			return 30*60*1000;
		}
		if(rateCombo.getSelectionIndex() == 2){
			return 15*60*1000;
		}
		return 60*60*1000;
	}
	
	class NoteComposite extends Composite
	{
		@SuppressWarnings("synthetic-access")
		public NoteComposite(String note)
		{
			// Built directly under the view's parent, so the note takes the second grid column.
			super(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			this.setLayout(layout);
			
			Label label = new Label(this, SWT.NONE);
			FontData fontData[] = label.getFont().getFontData();
			// Only the copied FontData entries are changed, to the arial face at height 10; the
			// label's original font is left as it was.
			for (int i=0; i<fontData.length; i++) fontData[i].setName("arial");
			for (int i=0; i<fontData.length; i++) fontData[i].setHeight(10);
			final Font newFont = new Font (Display.getCurrent(), fontData);
			label.setFont(newFont);
			label.setText(note);
			
			label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL, GridData.FILL_VERTICAL, true, true, 1, 1));
			// The font created here belongs to this note and is disposed together with the label,
			// which is disposed when the note is.
			label.addDisposeListener(new DisposeListener(){
				public void widgetDisposed(DisposeEvent e) {
					newFont.dispose();
				}
			});
		}
	}
	
	
	class RefreshAction extends Action
	{
		public RefreshAction() 
		{
			setToolTipText("Refresh current distributions"); 
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_update.gif"));
			setId("com.braterio.logfaces.client.plugin.showSource");
			setActionDefinitionId("com.braterio.logfaces.client.plugin.showSource");
		}
		
		@Override
        public void run() 
        {
            // widgetSelected never reads its event, so passing null simply re-runs the request
            // with the current choices.
            selector.widgetSelected(null);
        }
	}
}
