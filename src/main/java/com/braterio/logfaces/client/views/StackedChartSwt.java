/*
 * Runs as a stand-alone program that opens an SWT window with a stacked hourly bar chart over
 * seeded random data, where clicking a bar highlights it. The constructor creates its own
 * `Display` and `Shell`, builds the dataset and chart, and then runs the event loop, so it returns
 * only after the window is closed. The chart's mouse listener and the renderer share the selected
 * row and column, and a selection change notifies the renderer's listeners so the chart repaints.
 */
package com.braterio.logfaces.client.views;

import java.awt.Color;
import java.awt.Paint;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.event.RendererChangeEvent;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.chart.swt.ChartComposite;

public class StackedChartSwt {


    /**
     * Kept in a field so the mouse listener can pass selections to it.
     */
    private StackedRenderer renderer; 
    /**
     * One fill colour per series in series order, so the six entries match series A to F.
     */
    private Color[] colors = new Color[]{
    	new Color(230, 240, 255),
    	new Color(240, 255, 240),
    	new Color(255, 255, 255),
    	new Color(255, 255, 240),
    	new Color(255, 240, 240),
    	new Color(240, 240, 240)
    };
    
    
    public StackedChartSwt() {
    	
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        
        JFreeChart chart = createStackedChart(createStackedDataset());
		// Same size limits as the slices view, with tooltips off.
		ChartComposite ui = new ChartComposite(shell, SWT.NONE, chart, 680, 420, 300, 200, 2600, 2600, true, false, false, false, false, false);
		ui.setLayoutData(new GridData(GridData.FILL_BOTH));
		ui.setRangeZoomable(false);
    	ui.setMenu(null);
    	
    	ui.addChartMouseListener(new ThisMouseListener());
        
        shell.setSize(815, 600);
    	shell.open();

        // Blocks until the shell is closed, then frees the display.
        while(!shell.isDisposed ()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        display.dispose();
    }
	
	/**
	 * create chart
	 */
	private JFreeChart createStackedChart(TableXYDataset dataset) {
		DateAxis dateAxis = new DateAxis();
		// Centres tick marks in each hour period, under the bars.
		dateAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
		NumberAxis numberAxis = new NumberAxis("Event counts");
    	renderer = new StackedRenderer();
		XYPlot plot = new XYPlot(dataset, dateAxis, numberAxis, renderer);
		
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setDomainGridlinesVisible(true);
	    plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.lightGray);
		
		// A null title and the `true` flag give a chart with a legend only.
		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		chart.setBorderPaint(null);
		return chart;
	}

	/**
	 * Stacked renderer. 
	 */
	class StackedRenderer extends StackedXYBarRenderer {

		/**
		 * -1 means no bar is selected, since no series or item index is negative.
		 */
		int selectedRow = -1;
		int selectedCol = -1;
		
		public StackedRenderer() {
			super();
			setDrawBarOutline(true);
			setBarPainter(new StandardXYBarPainter());
			setShadowVisible(false);
			// Trims each bar by a fraction 0.2 of its width, leaving gaps between hours.
			setMargin(0.2);
		}

		/**
		 * Select bar.
		 */
		public void select(int row, int col) {
			selectedRow = row;
			selectedCol = col;
			// The change event makes the chart repaint with the new highlight.
			notifyListeners(new RendererChangeEvent(this));
		}

		@Override
		public Paint getItemPaint(int row, int col) {
			// The selected bar is drawn pink; every other bar takes its series colour.
			if (row == selectedRow && col == selectedCol)
				return Color.pink;
			return colors[row]; 
		}
	}
	
	
    /**
     * Class handling clicks in chart: 
     */
    class ThisMouseListener implements ChartMouseListener {
        
    	@Override
        public void chartMouseMoved(ChartMouseEvent event) {
        }
        
        /**
         * Select the clicked bar, or clear selection.
         */
    	@Override
		public void chartMouseClicked(ChartMouseEvent event) {
        	ChartEntity entity = event.getEntity();
        	// Clicks on a bar select it by series and item index; clicks elsewhere clear the
        	// selection.
        	if (entity != null && entity instanceof XYItemEntity) {
        		XYItemEntity item = (XYItemEntity)entity;
        		renderer.select(item.getSeriesIndex(), item.getItem());
        	}
        	else
        		renderer.select(-1, -1);
        }
    }
	
	/**
	 * create stacked dataset
	 */
	private TableXYDataset createStackedDataset() {
        // Fixed seed 0, so each run shows the same counts.
        Random random = new Random(0);
		TimeTableXYDataset ds = new TimeTableXYDataset();
		Day day = new Day();
		// Twenty-four hours of the current day, each with a count of 0 to 19 for each of six
		// series.
		for (int i = 0; i < 24; i++) {
			Hour hour = new Hour(i, day);
			ds.add(hour, random.nextInt(20), "A");
			ds.add(hour, random.nextInt(20), "B");
			ds.add(hour, random.nextInt(20), "C");
			ds.add(hour, random.nextInt(20), "D");
			ds.add(hour, random.nextInt(20), "E");
			ds.add(hour, random.nextInt(20), "F");
		}
		return ds;
	}

    public static void main(String[] args) {
    	new StackedChartSwt();
    }
    
}
