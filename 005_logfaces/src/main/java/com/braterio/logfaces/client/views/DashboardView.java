/*
 * Shows the shared counter list as a horizontal bar chart in a workbench view, one bar per counter
 * keyed by its name, with buttons beside it to rerun setup and to reset all counters. Counter and
 * connection callbacks arrive through listeners registered at the end of createPartControl and
 * removed in dispose; each callback posts its work with asyncExec and first checks that the chart
 * widget still exists. Hovering highlights the bar under the pointer through the renderer's
 * selection, and a left click on a bar schedules a job that fetches that counter's items by its
 * ID.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.dialogs.DashboardDialog;
import com.braterio.logfaces.client.jobs.CounterDataFetcher;
import com.braterio.logfaces.client.jobs.FetchQueryJob;
import com.braterio.logfaces.client.model.CounterModel;
import com.braterio.logfaces.client.model.CounterModelListener;
import com.braterio.logfaces.client.model.CountersModel;
import com.braterio.logfaces.client.net.ConnectionListener;
import com.braterio.logfaces.client.net.DashboardClient;
import com.braterio.logfaces.client.net.LfsConnector;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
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

public class DashboardView extends ViewPart implements ConnectionListener, CounterModelListener {
	
	public static final String ID = "com.braterio.logfaces.client.dashboardView";
	
	/**
	 * Single row key for every bar, so the dataset has one series and each counter is a column.
	 */
	private static final String SERIES = "lfs dashboard";
	
	/**
	 * Replaced by each createChart call, so the mouse listener highlights bars on the chart
	 * currently shown.
	 */
	private ThisRenderer renderer;
	private ImageHolder images = ImageHolder.getInstance();
	private CountersModel model = CountersModel.getInstance();
	private DefaultCategoryDataset dataset;
	private ChartComposite chartComposite;
	private Button drillButton;

	@Override
	public void createPartControl(Composite parent) {
		
		GridLayout layout = new GridLayout();
		// Two columns: the buttons stack in the first, and the chart, spanning three rows, fills
		// the second.
		layout.numColumns = 2;
		parent.setLayout(layout);
		
		// Edit button
		GridData gd = new GridData();
		gd.widthHint = 80;
		Button editButton = new Button(parent, SWT.NONE);
		editButton.setLayoutData(gd);
		editButton.setText("Setup");
		editButton.setImage(images.getImage("icons/eclipse3_edit.gif"));
		editButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				DashboardDialog dialog = new DashboardDialog(getViewSite());
				// Cancelling the dialog leaves the chart and the client setup untouched.
				if(dialog.open() != Dialog.OK) return;
				
				// Clearing and refilling from the model drops bars for counters removed in the
				// dialog; setValue alone would keep them.
				resetDataset();
				chartComposite.update();

				DashboardClient.getInstance().setup();
				// the drill button is never created, so it may be missing
				if(drillButton != null) {
					drillButton.setEnabled(CountersModel.getInstance().getCounters().size() > 0);
				}
			}
			
		});
		
		
		// chart
		
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.verticalSpan = 3;
		gd.horizontalSpan = 1;

		JFreeChart chart = createChart(createDataset());
		// Preferred size 680x420, drawn between 300x200 and 2600x2600, buffered, with the
		// properties, save, print and zoom menu entries off and tooltips on.
		chartComposite = new ChartComposite(parent, SWT.NONE, chart, 680, 420, 300, 200, 2600, 2600, true, false, false, false, false, true);
		chartComposite.setLayoutData(gd);
		chartComposite.setRangeZoomable(false);
		chartComposite.setMenu(null);
		chartComposite.addChartMouseListener(new ThisMouseListener());

		// Refresh button
		gd = new GridData();
		gd.verticalAlignment = GridData.BEGINNING;
		gd.widthHint = 80;
		Button refreshButton = new Button(parent, SWT.NONE);
		refreshButton.setText("Reset");
		refreshButton.setLayoutData(gd);
		refreshButton.setImage(images.getImage("/icons/eclipse3_update.gif"));
		refreshButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				try {
					DashboardClient.getInstance().resetAll();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Listeners are added only after activate returns; if activate throws, the view never
		// receives counter or connection callbacks.
		try {
			DashboardClient.getInstance().activate();
			CountersModel.getInstance().addListener(this);
			LfsConnector.getInstance().addListener(this);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dispose() {
		// Unregistering before super.dispose stops new callbacks; runners already queued with
		// asyncExec still check isDisposed themselves.
		CountersModel.getInstance().removeListener(this);
		LfsConnector.getInstance().removeListener(this);
		super.dispose();
	}

	@Override
	public void setFocus() {
	}
	
	
	private JFreeChart createChart(CategoryDataset dataset) {

		JFreeChart chart = ChartFactory.createBarChart("", "", "", dataset,
				PlotOrientation.HORIZONTAL, false, false, false);
		
        renderer = new ThisRenderer();
		
        chart.setBorderVisible(false);

		CategoryPlot plot = chart.getCategoryPlot();
		
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.lightGray);

		plot.setRenderer(renderer);
		
		return chart;
	}
	
	// Simple tooltips, row/col selection & custom paints
	class ThisRenderer extends BarRenderer {

		GradientPaint normal = new GradientPaint(0f, 0f, new Color(21, 89, 180),
				0f, 0f, new Color(0, 0, 64));

		GradientPaint selected = new GradientPaint(0f, 0f, new Color(23, 53, 93),
				0f, 0f, new Color(0, 0, 64));
		
		/**
		 * -1 matches no bar, since row and column indices start at 0, so this pair is the
		 * no-selection state.
		 */
		int selectedRow = -1;
		int selectedCol = -1;
		
        public ThisRenderer() {
        	setBaseToolTipGenerator(new ThisTooltipsGenerator());
        	setDrawBarOutline(false);
        	setBarPainter(new StandardBarPainter());
        	setShadowVisible(false);
        }

        public void setSelected(int row, int col) {
        	selectedRow = row;
        	selectedCol = col;
        	// Firing a renderer change makes the plot redraw, so the new highlight appears at
        	// once.
        	notifyListeners(new RendererChangeEvent(this));
        }
        
        public Paint getItemPaint(int row, int column) {
        	if(row == selectedRow && column == selectedCol ) return selected;
            return normal;
        }
	}
	
	// Simple tooltips
	class ThisTooltipsGenerator extends StandardCategoryToolTipGenerator {

		@Override
		public String generateToolTip(CategoryDataset dataset, int row, int column) {
			// The column index doubles as the counter's position in the model, which holds while
			// columns were added in model order and names are distinct, since the dataset keys
			// columns by name.
			CounterModel counter = model.getCounterByIndex(column);
			if(counter == null) return "";
			
			// The value is truncated to a whole number: a counter named Errors holding 12.7 shows
			// as "Errors: 12".
			return String.format("%s: %d", counter.getName(), dataset.getValue(row, column).longValue());
		}
	}
	

	// simple mouse tracking
	class ThisMouseListener implements ChartMouseListener {

		private CategoryItemEntity trackSelection(ChartMouseEvent event) {
			
			ChartEntity entity = event.getEntity();
			// Anything other than a bar, including empty plot area, clears the highlight.
			if(entity != null && entity instanceof CategoryItemEntity) {
				CategoryItemEntity item = (CategoryItemEntity)entity;
				
				renderer.setSelected(item.getSeries(), item.getCategoryIndex());
				return item;
			}
			else {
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
			
			// left button pressed on selected element
			if(MouseEvent.BUTTON1 == event.getTrigger().getButton() && item != null) {
				// The bar's category index is mapped back to a counter as in the tooltip
				// generator, and the counter's ID, not the index, is passed on.
				CounterModel counter = model.getCounterByIndex(item.getCategoryIndex());
				if(counter != null) {
					fetchCounterData(counter.getID());
				}
			}
		}
	}
	
	// Fetch items related to the given counter 
	private void fetchCounterData(int counterNum) {
		try {

			CounterDataFetcher fetcher = new CounterDataFetcher(counterNum);

			FetchQueryJob job = new FetchQueryJob(getSite().getWorkbenchWindow(), fetcher);
			// Marked as user-initiated, which the workbench uses to show the job's progress.
			job.setUser(true);
			job.schedule();

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	private CategoryDataset createDataset() {
		
		// Assigns the field as well, so resetDataset and the listener callbacks edit the dataset
		// behind the chart being built.
		dataset = new DefaultCategoryDataset();

		List<CounterModel> counters = CountersModel.getInstance().getCounters();
		
		for(CounterModel counter:counters) {
	        dataset.addValue(counter.getValue(), SERIES, counter.getName());
		}
		
		return dataset;
	}
	
	private void resetDataset() {
		// Clearing first removes columns of counters that no longer exist; re-adding in model
		// order keeps column indices aligned with getCounterByIndex.
		dataset.clear();

		List<CounterModel> counters = CountersModel.getInstance().getCounters();
		for(CounterModel counter:counters) {
	        dataset.addValue(counter.getValue(), SERIES, counter.getName());
		}
	}


	@Override
	public void dashboardUpdated() {
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				if(chartComposite.isDisposed()) return;
				
				List<CounterModel> counters = CountersModel.getInstance().getCounters();
				for(CounterModel counter:counters) {
					// setValue updates a bar in place or appends a column for a new name, but does
					// not remove one; removals need resetDataset or a context change.
					dataset.setValue(counter.getValue(), SERIES, counter.getName());
				}			
			}
		});

	}


	@Override
	public void contextChanged() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if(chartComposite.isDisposed()) return;

				// A context change replaces the whole chart, which also installs a fresh renderer
				// with no selection.
				JFreeChart chart = createChart(createDataset());
				chartComposite.setChart(chart);
				chartComposite.update();
			}
		});
	}


	@Override
	public void connected() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if(chartComposite.isDisposed()) return;
				
				resetDataset();
				chartComposite.update();

				DashboardClient.getInstance().setup();
				if(drillButton != null) {
					drillButton.setEnabled(CountersModel.getInstance().getCounters().size() > 0);
				}
			}
		});
	}
	

	@Override
	public void disconnected() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if(chartComposite.isDisposed()) return;

				resetDataset();
				chartComposite.update();
			}
		});
	}
}
