/*
 * Shows the singleton counters model as a horizontal JFreeChart bar chart inside an Eclipse view,
 * embedded through an SWT ChartComposite. createPartControl builds the chart and toolbar,
 * activates the dashboard client, then subscribes to model callbacks and the event bus; dispose
 * undoes both subscriptions. Callbacks and bus events are posted to the UI thread with
 * Display.asyncExec and dropped once the chart widget is disposed. Value updates change the shared
 * dataset in place, a context change rebuilds the whole chart, and setup, connect or disconnect
 * refill the dataset from the model's current counters. Hovering highlights a bar, and a left
 * click schedules a job fetching that counter's data.
 */
package com.braterio.logfaces.client.views;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.CountersSetupDialog;
import com.braterio.logfaces.client.jobs.CounterDataFetcher;
import com.braterio.logfaces.client.jobs.FetchQueryJob;
import com.braterio.logfaces.client.model.CounterModel;
import com.braterio.logfaces.client.model.CounterModelListener;
import com.braterio.logfaces.client.model.CountersModel;
import com.braterio.logfaces.client.net.DashboardClient;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.event.RendererChangeEvent;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.chart.swt.ChartComposite;

/**
 * Horizontal bar chart with one bar per dashboard counter: a single series, with each counter's
 * name as the category key. Counters with the same name share one bar. Tooltips and clicks map a
 * column's name back to the model's counter whose value that bar shows.
 */
public class CountersView extends ViewPart implements CounterModelListener{

	private static Logger log=LogManager.getLogger(CountersView.class);
	
	public static final String ID="com.braterio.logfaces.client.countersView";

	/**
	 * Row key shared by every value, so the dataset has one row and each column key is a counter
	 * name.
	 */
	private static final String SERIES="lfs dashboard";

	private ThisRenderer renderer;
	/**
	 * Read only by counterForColumn; the other methods go through CountersModel.getInstance()
	 * directly.
	 */
	private CountersModel model=CountersModel.getInstance();

	/**
	 * Used by the chart, tooltip lookup and click lookup; createDataset replaces this object,
	 * while resetDataset and dashboardUpdated change it in place.
	 */
	private DefaultCategoryDataset dataset;

	private ChartComposite chartComposite;

	private Action[] actions;

	@Override
	public void createPartControl(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		parent.setLayout(layout);		

		JFreeChart chart = createChart(createDataset());
		// Preferred size 680x420, drawing size kept between 300x200 and 2600x2600, buffered, with
		// only tooltips enabled among the trailing options.
		chartComposite = new ChartComposite(parent, SWT.NONE, chart, 680, 420, 300, 200, 2600, 2600, true, false, false, false, false, true);
		chartComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		chartComposite.setRangeZoomable(false);
		chartComposite.setMenu(null);
		chartComposite.addChartMouseListener(new ThisMouseListener());
	
		actions=new Action[]{
				new SetupAction(), 
				new ResetAction()
		};
		IToolBarManager tManager=getViewSite().getActionBars().getToolBarManager();
		tManager.add(actions[0]);
		tManager.add(actions[1]);
		
		// If activate throws, the listener and bus registration below are skipped as well, so the
		// view gets no model updates or connection events.
		try{
			DashboardClient.getInstance().activate();
			CountersModel.getInstance().addListener(this);
			LfsEventBus.getInstance().register(this);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		
	}

	@Override
	public void dispose() {
		// Pairs with the registrations in createPartControl so neither the model nor the bus keeps
		// calling a closed view.
		CountersModel.getInstance().removeListener(this);
		LfsEventBus.getInstance().unregister(this);
		super.dispose();
	}
	
	@Override
	public void setFocus() {
	}

	private JFreeChart createChart(final CategoryDataset dataset) {
		JFreeChart chart = ChartFactory.createBarChart(    
			"",                                        // chart title  
			"",                                       // domain axis label  
			"", // range axis label  
			dataset,                                  // data  
			PlotOrientation.HORIZONTAL,               // orient  
			false,                                     // include legend
			false,
			false
		);
		// Each call makes a new renderer, so a chart rebuilt by contextChanged starts with no
		// highlighted bar.
		this.renderer=new ThisRenderer();
		chart.setBorderVisible(false);
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.lightGray);
		
		plot.setRenderer(renderer);
		return chart;
	}	
	
	class ThisRenderer extends BarRenderer{
		
		GradientPaint normal=new GradientPaint(0, 0, new Color(21,89,180), 0, 0, new Color(0, 0, 64));
		GradientPaint selected=new GradientPaint(0, 0, new Color(23,53,93), 0, 0, new Color(0, 0, 64));

		/**
		 * -1 matches no real row or column, meaning nothing is highlighted.
		 */
		int selectedRow=-1;
		int selectedCol=-1;

		public ThisRenderer() {
			setBaseToolTipGenerator(new ThisTooltipsGenerator());
			setDrawBarOutline(false);
			setBarPainter(new StandardBarPainter());
			setShadowVisible(false);
		}
		
		public void setSelected(int row, int col){
			selectedRow=row;
			selectedCol=col;
			// Firing a change event makes the plot repaint so the highlight follows the mouse.
			notifyListeners(new RendererChangeEvent(this));
		}
		
		@Override
		public Paint getItemPaint(int row, int column){
			if((row==selectedRow) && (column==selectedCol)){
				return selected;
			}
			return normal;
		} 
	}
	
	class ThisTooltipsGenerator extends StandardCategoryToolTipGenerator{
        @Override
        public String generateToolTip(final CategoryDataset dataset, final int row, final int column){
        	// The value comes from the dataset and the name from the model, giving for example
        	// "errors: 42"; an empty tooltip is shown when no counter has this column's name.
        	CounterModel counter=counterForColumn(dataset, column);
        	if(counter==null) return "";
        	return String.format("%s: %d",counter.getName(),dataset.getValue(row,column).longValue());
        }
	}
	
	
	class ThisMouseListener implements ChartMouseListener{
		private CategoryItemEntity trackSelection(final ChartMouseEvent event) {
			ChartEntity entity = event.getEntity();
			// Anything other than a bar, such as an axis or empty plot area, clears the highlight.
			if ( entity!=null && entity instanceof CategoryItemEntity ){
				CategoryItemEntity item = (CategoryItemEntity) entity;
				renderer.setSelected(item.getSeries(),item.getCategoryIndex());
				return item;
			} else {
				renderer.setSelected(-1, -1);
			}
			return null;				
		}
		
		@Override
		public void chartMouseMoved(ChartMouseEvent event) {
			trackSelection(event);			
		}
		
		@Override
		public void chartMouseClicked(ChartMouseEvent event) {
			CategoryItemEntity item = trackSelection(event);
			// Only a left click that landed on a bar starts a fetch; other buttons just update the
			// highlight.
			if( (MouseEvent.BUTTON1 == event.getTrigger().getButton()) && (item!=null)){
				CounterModel counter=counterForColumn(dataset, item.getCategoryIndex());
				if(counter!=null){
					fetchCounterData(counter.getID());
				}
			}
		}

	}
	
	/**
	 * Scans every counter and returns null when none matches. With two counters named "errors"
	 * valued 3 then 7, the shared bar shows 7 and this returns the second counter.
	 */
	private CounterModel counterForColumn(final CategoryDataset data, final int column){
		Comparable<?> key=data.getColumnKey(column);
		CounterModel found=null;
		// The last counter with this name is the one whose value the shared bar shows.
		for(CounterModel counter:model.getCounters()){
			if(key.equals(counter.getName())){
				found=counter;
			}
		}
		return found;
	}

	/**
	 * Takes the counter's ID, not its column; setUser(true) marks the job as started by the user.
	 * Any failure while creating or scheduling is only printed.
	 */
	private void fetchCounterData(final int counterNum){
		try {
			CounterDataFetcher fetcher=new CounterDataFetcher(counterNum);
			FetchQueryJob job=new FetchQueryJob(fetcher);  
			job.setUser(true);              
			job.schedule();  
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	
	private CategoryDataset createDataset() {
		// Assigning the field here keeps the tooltip and click lookups on the dataset the current
		// chart draws.
		dataset = new DefaultCategoryDataset();      
		List<CounterModel> counters=CountersModel.getInstance().getCounters();
		for(CounterModel counter:counters){
			dataset.addValue(counter.getValue(), SERIES, counter.getName());
		}
		return dataset;      
	}	

	
	private void resetDataset(){
		// Clearing before refilling drops bars for counters no longer in the model, which setValue
		// in dashboardUpdated never does.
		dataset.clear();
		List<CounterModel> counters=CountersModel.getInstance().getCounters();
		for(CounterModel counter:counters){
			dataset.addValue(counter.getValue(), SERIES, counter.getName());
		}
	}

	@Override
	public void dashboardUpdated() {
		Display.getDefault().asyncExec(new Runnable(){
			@Override
			public void run() {
				// The runnable can run after the view has closed, when the widget may already be
				// disposed.
				if(chartComposite.isDisposed()){
					return;
				}
				List<CounterModel> counters=CountersModel.getInstance().getCounters();
				for(CounterModel counter:counters){
					// setValue adds or overwrites by name; when names repeat, the last counter's
					// value wins.
					dataset.setValue(counter.getValue(), SERIES, counter.getName());
				}
			}
		});
	}

	@Override
	public void contextChanged() {
		Display.getDefault().asyncExec(new Runnable(){
			@Override
			public void run() {
				if(chartComposite.isDisposed()){
					return;
				}
				// Rebuilds chart, renderer and dataset from scratch rather than patching values.
				JFreeChart chart=createChart(createDataset());
				chartComposite.setChart(chart);
				chartComposite.update();
			}
		});
	}
	
	class SetupAction extends Action {
		public SetupAction() {
			setToolTipText("Setup counters");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/preferences.gif"));
			setId(getClass().getName());
		}
			public void run() {
			CountersSetupDialog dialog=new CountersSetupDialog(getViewSite());
			// Cancelling leaves the chart and the client as they were.
			if(dialog.open()!=Dialog.OK){
				return;
			}
			resetDataset();
			chartComposite.update();
			// Client setup is pushed only after the dataset already reflects the new counter list.
			DashboardClient.getInstance().setup();
		}
	}

	class ResetAction extends Action {
		public ResetAction() {
			setToolTipText("Reset all counters");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_clear.gif"));
			setId(getClass().getName());
		}
		public void run() {
			try {
				// Failures are printed and otherwise ignored; the chart changes only when the
				// model reports updated values.
				DashboardClient.getInstance().resetAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Guava event-bus handler, active between the register call in createPartControl and
	 * unregister in dispose.
	 */
	@Subscribe
	public void handleLfcEvent(final LfcEvent event){
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				if(chartComposite.isDisposed()){
					return;
				}				
				// Both event types refill the dataset; only CONNECTED also pushes the counter
				// setup to the client.
				if(event.is(LfcEvent.TYPE.CONNECTED)){
					resetDataset();
					chartComposite.update();
					DashboardClient.getInstance().setup();
				}
				if(event.is(LfcEvent.TYPE.DISCONNECTED)){
					resetDataset();
					chartComposite.update();
				}
			}
		});
	}
}
