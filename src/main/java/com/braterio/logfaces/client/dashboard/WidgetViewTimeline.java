/*
 * Plots the widget model's time dataset as stacked bars, one stack per time period, on a date axis
 * and an integer count axis, and turns bar clicks into drill-downs. LevelRenderer colors each
 * series through the ColorPicker and darkens the one bar currently under the mouse.
 * ThisMouseListener updates that selection on every move or click. On a click it drills into the
 * bar's own period with the first button, and into the dataset's whole span with any other button.
 * ThisTooltipsGenerator formats each bar's day, times, series and count from the same dataset
 * field.
 */
package com.braterio.logfaces.client.dashboard;

import com.braterio.logfaces.client.utils.ColorPicker;
import com.braterio.logfaces.server.stats.StatCategory;

import java.awt.Color;
import java.awt.Paint;
import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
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
import org.jfree.data.RangeType;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.chart.swt.ChartComposite;

public class WidgetViewTimeline extends WidgetShell {
	private ColorPicker colorPicker = ColorPicker.getInstance();
	/**
	 * Assigned in createWidgetView; the renderer, listener and tooltip generator all read it, so
	 * they rely on that method having run.
	 */
	private TimeTableXYDataset dataset;
	private LevelRenderer renderer;
	private SimpleDateFormat tipdf = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat daydf = new SimpleDateFormat("dd MMMM");
	
	public WidgetViewTimeline(Widget widget) {
		super(widget, widget.getDashboard().getDesktop());
	}
	
	
	protected void createWidgetView() {
		DateAxis dateaxis = new DateAxis();
		dateaxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
		
		// The integral category gets an empty axis label; all others are labelled as event counts.
		NumberAxis numberaxis = new NumberAxis(widget.getSliceInfo().getType() == StatCategory.integral ? "" : "Number of events");
		// The axis range is kept to positive values.
		numberaxis.setRangeType(RangeType.POSITIVE);
		// Integer tick units keep the count axis free of fractional ticks.
		numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		// The cast requires the model to return a TimeTableXYDataset, which the renderer and
		// tooltips index by row and item.
		dataset = (TimeTableXYDataset) widget.getModel().makeTimeDataset();		
		renderer = new LevelRenderer();
		XYPlot plot = new XYPlot(dataset, dateaxis, numberaxis, renderer);
		plot.setBackgroundPaint(java.awt.Color.white);
		plot.setDomainGridlinePaint(java.awt.Color.lightGray);
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(java.awt.Color.lightGray);
		
		// The final true asks for a legend, but LevelRenderer hides its series from it.
		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		chart.setBackgroundPaint(java.awt.Color.white);
		chart.setBorderVisible(false);
		chart.setBorderPaint(null);
		ChartComposite chartComposite = new ChartComposite(
				getContentPane(),
				SWT.NONE, 
				chart, 680, 420, 300, 200, 2600, 2600,
				true, false, false, false, false, true );
		chartComposite.setRangeZoomable(false);
		chartComposite.setDomainZoomable(false);
		chartComposite.setMenu(null);
		chartComposite.addChartMouseListener(new ThisMouseListener());
		widgetView = chartComposite;
	}

	
	class LevelRenderer extends StackedXYBarRenderer {
		/**
		 * -1 in both fields means no bar is selected.
		 */
		int selectedRow = -1;
		int selectedCol = -1;
		
		public LevelRenderer() {
			setBaseToolTipGenerator(new ThisTooltipsGenerator());
			setBaseSeriesVisibleInLegend(false);
			setDrawBarOutline(true);
			
			StandardXYBarPainter painter = new StandardXYBarPainter();
	        setBarPainter(painter);
			
			setShadowVisible(false);
			// Zero margin lets each bar fill its whole time period.
			setMargin(0);
		}
		
		public void select( int row, int col) {
			this.selectedRow = row;
			this.selectedCol = col;
			// Firing a renderer change makes the chart repaint with the new highlight.
			notifyListeners( new RendererChangeEvent(this) );
		}
		
		@Override
		public Paint getItemPaint(int row, int col) {
			// Colors are picked by series key, so one series gets the same ColorPicker color in
			// every period.
			String series = dataset.getSeriesKey(row).toString();
			java.awt.Color color = colorPicker.pickAwt(series);
			// Only the exact bar is darkened, e.g. select(2, 5) changes item 5 of series 2 and
			// leaves the rest of series 2 as is.
			if (row == selectedRow && col == selectedCol ) {
				return color.darker();
			} else {
				return color;
			}			
		}
		
		@Override
		public Paint getItemOutlinePaint(int row, int col) {
			if (row == selectedRow && col == selectedCol ) {
				return java.awt.Color.gray;
			} else {
				return java.awt.Color.darkGray;
			}			
		}
		
		@Override
		public Paint getSeriesOutlinePaint(int row) {
			if (row == selectedRow ) {
				return java.awt.Color.gray;
			} else {
				return java.awt.Color.gray;
			}
		}
	}
	
	
	class ThisMouseListener implements ChartMouseListener {
		private XYItemEntity trackSelection( ChartMouseEvent event ) {
			ChartEntity entity = event.getEntity();
			// A move or click off any bar clears the selection through the else branch.
			if ( entity != null && entity instanceof XYItemEntity ) {
				XYItemEntity item = (XYItemEntity) entity;
				renderer.select( item.getSeriesIndex(), item.getItem() );
				return item;
			} else {
				renderer.select(-1, -1);
			}
			return null;
		}
		
		public void chartMouseMoved(ChartMouseEvent event) {
			trackSelection( event );
		}
		
		public void chartMouseClicked(ChartMouseEvent event) {
			XYItemEntity item = trackSelection( event );
			if ( item != null ) {
				// Button 1 keeps the clicked bar's period; any other button widens it from the
				// start of the first period to the end of the last.
				boolean fullRange = 1 != event.getTrigger().getButton();
				
				TimeTableXYDataset ds = (TimeTableXYDataset) item.getDataset();
				TimePeriod period = ds.getTimePeriod( item.getItem() );
				if ( fullRange ) {
					int nofItems = dataset.getItemCount();
					period = new SimpleTimePeriod( dataset.getTimePeriod(0).getStart(), 
							dataset.getTimePeriod( nofItems -1 ).getEnd() );
				}
				// The series key comes from the clicked item's own dataset and series index.
				String series = ds.getSeriesKey(item.getSeriesIndex()).toString();
				
				widget.drill( period, series );
			}
		}

	}

	class ThisTooltipsGenerator extends CustomXYToolTipGenerator {
		public String getToolTipText(int series, int item) {
			try {
				TimePeriod period = dataset.getTimePeriod(item);
				// The first line shows the day, then the start and end times; the second line
				// shows the series key with the count in parentheses.
				return String.format("%s %s - %s%n%s (%d)", 
						daydf.format( period.getStart() ),
						tipdf.format( period.getStart() ), 
						tipdf.format( period.getEnd() ), 
						dataset.getSeriesKey(series),
						dataset.getY(series, item).longValue());

			} catch (Exception e) {
				// Any failure while building the text, such as a missing value, gives an empty
				// tooltip instead of an exception.
				return "";
			}
		}
	}
}
