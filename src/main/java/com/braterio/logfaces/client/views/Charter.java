/*
 * Opens a standalone SWT window with five sample JFreeChart pie charts, and also holds builders
 * for a plain bar chart, a stacked bar chart and a pie chart, each with its own sample data. The
 * constructor creates the Display and Shell, adds the charts, and then runs the event loop, so it
 * returns only after the window is closed. The stacked-chart path shares the renderer field with
 * ThisMouseListener. createStackedChart must run before any click reaches that listener, because
 * the listener calls select on the field. All sample datasets draw from one seeded Random, so
 * their values depend on the order of calls.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.model.EventStyles;

import java.awt.Color;
import java.awt.Paint;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.event.RendererChangeEvent;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.chart.swt.ChartComposite;

public class Charter {
	private StackedRenderer renderer;
	/**
	 * Seed 0 gives the same sample counts on each run for the same sequence of calls, and the
	 * static field makes every instance share that sequence.
	 */
	private static final Random random = new Random(0);

	
	public Charter(){
		
		// The Display made here is disposed only after the event loop below ends.
		Display display = new Display();
		Shell shell = new Shell(display);

        RowLayout layout = new RowLayout();
        layout.type = SWT.HORIZONTAL;
        layout.fill = true;
        shell.setLayout(layout);
        
        // The bound is inclusive, so i runs 0 to 4 and five pie charts are created.
        for (int i = 0; i <= 4; i++)
        {
        	
			JFreeChart chart = createPieChart();
			// The chart draws at 680x420 and may be drawn up to 2600x2600. The trailing flags turn
			// on the off-screen buffer and tooltips and leave out the properties, save, print and
			// zoom menu options.
			ChartComposite chartComposite = new ChartComposite(shell,SWT.NONE,chart,	680,420,680,420, 2600,2600, true,false,false,false,false,true);
			// RowLayout gives each composite 300x200. That is below the 680x420 minimum drawing
			// size, so the chart is drawn at the minimum and scaled down.
			chartComposite.setLayoutData(new RowData(300, 200));
			chartComposite.setRangeZoomable(false);
			chartComposite.setMenu(null);
			chartComposite.setBackground(EventStyles.BG_LFS);				
        }
		
		shell.setSize(800, 600);
		
		
		
		shell.open();
		shell.layout(true);
		
		
		// Dispatch pending events and sleep when there are none, until the user closes the shell.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		display.dispose();

	}
	
	/**
	 * Creates a chart instance
	 * 
	 * @param data
	 *            dataset containing the data for the plot
	 */
	protected JFreeChart createChart(TimeSeriesCollection data) {
		// The arguments are: no x-axis label, a date axis, no legend, no tooltips and no URLs.
		JFreeChart chart = ChartFactory.createXYBarChart("Title", 
								null,true,"Event counts",data, PlotOrientation.VERTICAL,	false, false, false);
		chart.setBorderVisible(false);
		chart.setBorderPaint(null);
		
		// get a reference to the plot for further customisation...
		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setBackgroundPaint(Color.white);

		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.lightGray);

		// Replaces the factory renderer so bars use BarsRenderer's fixed colour and have no
		// outline or shadow.
		plot.setRenderer(new BarsRenderer());
		
		return chart;
	}

	/**
	 * Assembles the plot by hand. The renderer field is reassigned on each call, so the mouse
	 * listener always selects in the most recently built stacked chart.
	 */
	private JFreeChart createStackedChart(TableXYDataset dataset){
	    
	     DateAxis dateAxis = new DateAxis();
	     // MIDDLE places each date tick at the centre of its hourly period, under the middle of
	     // the bar.
	     dateAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
		 NumberAxis numberAxis  = new NumberAxis("Event counts");
		 renderer = new StackedRenderer();
		 XYPlot plot = new XYPlot(dataset,dateAxis,numberAxis,renderer);
		 
		 
			plot.setBackgroundPaint(Color.white);
			plot.setDomainGridlinePaint(Color.lightGray);
			plot.setDomainGridlinesVisible(true);
			plot.setRangeGridlinesVisible(true);
			plot.setRangeGridlinePaint(Color.lightGray);
			JFreeChart chart = new JFreeChart(null, plot);
			chart.setBackgroundPaint(Color.white);
			chart.setBorderVisible(false);
			chart.setBorderPaint(null);			
			return chart;
	}

	protected JFreeChart createPieChart(){
		DefaultPieDataset pieDataset = new DefaultPieDataset();
		pieDataset.setValue("a", 30);
		pieDataset.setValue("s", 40);
		pieDataset.setValue("d", 50);
		pieDataset.setValue("v", 60);
		pieDataset.setValue("h", 333);
		JFreeChart chart = ChartFactory.createPieChart("Exceptions", // chart
																	// title
				pieDataset,
				// data
				false, // include legend
				true, true);
		
		chart.setBorderVisible(false);

		final PiePlot plot = (PiePlot) chart.getPlot();
		float foreground = 0.8f;
		plot.setNoDataMessage("No data");
		// Slices whose value is zero are skipped instead of drawn as empty wedges.
		plot.setIgnoreZeroValues(true);
		plot.setOutlineVisible(false);
		plot.setForegroundAlpha(0.8f);
		plot.setBackgroundPaint(null);
		plot.setOutlineStroke(null);
		
		// {0} is the key, {1} the value and {2} the share. For "h" the total is 30+40+50+60+333 =
		// 513, so the tooltip reads "h = 333 (65%)".
		plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0} = {1} ({2})"));
		
		plot.setLabelLinksVisible(false);
		// With no label generator the slices get no labels; details are left to the tooltips.
		plot.setLabelGenerator(null);
		plot.setSimpleLabels(true);
		
		return chart;
	}
	/**
	 * Three rows with four columns each, every value 30. The column keys are shared across rows,
	 * so the dataset has twelve columns, and each row fills only its own four while the rest stay
	 * empty.
	 */
	private CategoryDataset createPieDataset(){
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		dataset.addValue(30, "Exceptions", "e1");
		dataset.addValue(30, "Exceptions", "e2");
		dataset.addValue(30, "Exceptions", "e3");
		dataset.addValue(30, "Exceptions", "e4");
		
		dataset.addValue(30, "Hosts", "h1");
		dataset.addValue(30, "Hosts", "h2");
		dataset.addValue(30, "Hosts", "h3");
		dataset.addValue(30, "Hosts", "h4");
		
		dataset.addValue(30, "Domains", "a1");
		dataset.addValue(30, "Domains", "a2");
		dataset.addValue(30, "Domains", "a3");
		dataset.addValue(30, "Domains", "a4");
		
		return dataset;
	}
	


	class BarsRenderer extends XYBarRenderer {

		public BarsRenderer() {
			setDrawBarOutline(false);
			setBarPainter(new StandardXYBarPainter());
			setShadowVisible(false);
			setSeriesPaint(0, Color.blue);
			setMargin(0.2);

		}

		/**
		 * Ignores series and item, so every bar is blue.
		 */
		public Paint getItemPaint(int row, int column) {
			return Color.blue;
		}

	}


	class  StackedRenderer extends StackedXYBarRenderer {
		/**
		 * -1 marks "nothing selected". Real indices start at 0, so no item matches until select is
		 * called.
		 */
		int selectedRow = -1;
		int selectedCol = -1;
		/**
		 * One pale colour per series, indexed by series row. The row must be 0 to 5, which fits
		 * the six series A to F of the stacked sample dataset.
		 */
		private Color [] colors = new Color []{
				new Color(230,240,255),
				new Color(240,255,240),
				new Color(255,255,255),
				new Color(255,255,240),
				new Color(255,240,240),
				new Color(240,240,240)				
		};

		
		public StackedRenderer() {
			setDrawBarOutline(true);
			setBarPainter(new StandardXYBarPainter());
			setShadowVisible(false);
			setSeriesPaint(0, Color.blue);
			setMargin(0.2);
		}
		
		/**
		 * Firing the change event makes the plot listening to this renderer redraw with the new
		 * highlight.
		 */
		public void select(int row,int col){
			selectedRow = row; 
			selectedCol = col;
			notifyListeners(new RendererChangeEvent(this));
		}
		
		/**
		 * The one selected cell is drawn pink; every other cell gets the colour of its series.
		 */
		public Paint getItemPaint(int row, int col) {
			if (row == selectedRow && col == selectedCol)
				return Color.pink;
			
			return colors[row];
		}



	}
	
    /**
     * Creates a sample {@link TimeSeriesCollection} object.
     * 
     * @return The dataset.
     */
    public TimeSeriesCollection createDataset() 
    {
        // Twenty-four hourly values from 0 to 19 on one fixed day, a single series.
        TimeSeries hitsByHourData = new TimeSeries("Hits", Hour.class);
        Day day = new Day(1, 1, 2004);
        for (int i = 0; i < 24; i++) 
        {
        	hitsByHourData.add(new Hour(i, day), random.nextInt(20));
        }
        return new TimeSeriesCollection(hitsByHourData);
    }

    /**
     * Creates a sample {@link TableXYDataset} object.
     * 
     * @return The dataset.
     */
    private TableXYDataset createStackedDataset() 
    {
    	final TimeTableXYDataset dataset = new TimeTableXYDataset();
        // new Day() is the current day, so the x-axis follows the date on which the chart is
        // built.
        Day day = new Day();
        for (int i = 0; i < 24; i++) 
        {
        	Hour hour = new Hour(i, day);
        	// Six series per hour, each 0 to 19, so a stacked bar reaches at most 6 × 19 = 114.
        	dataset.add(hour, random.nextInt(20), "A");
        	dataset.add(hour, random.nextInt(20), "B");
        	dataset.add(hour, random.nextInt(20), "C");
        	dataset.add(hour, random.nextInt(20), "D");
        	dataset.add(hour, random.nextInt(20), "E");
        	dataset.add(hour, random.nextInt(20), "F");
        }
        return dataset;
    }
    

    /**
     * Turns a click on a bar into a selection in the shared stacked renderer. A click on anything
     * else clears the selection.
     */
    class ThisMouseListener implements ChartMouseListener {
    	ThisMouseListener()
    	{
    		
    	}
		public void chartMouseMoved(ChartMouseEvent event) {
	    }

	    /**
	     * 
	     * @see org.jfree.chart.ChartMouseListener#chartMouseClicked
	     *      (org.jfree.chart.ChartMouseEvent)
	     */
	    public void chartMouseClicked(ChartMouseEvent event) {

	        ChartEntity entity = event.getEntity();
	        if (entity != null && entity instanceof XYItemEntity) 
	        {
	            XYItemEntity e = (XYItemEntity) entity;
	            // The series index and item index become the row and column that getItemPaint
	            // compares for the pink highlight.
	            renderer.select(e.getSeriesIndex(),e.getItem());
	        } else 
	        {
	        	renderer.select(-1,-1);
	        }
	    }


	    
	}

	
	public static void main(String[] args) {
		new Charter();
	}
	
}
