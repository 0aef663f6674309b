/*
 * Builds a standalone bar chart panel: a FillLayout composite holding a JFreeChart ChartComposite
 * that draws a horizontal bar chart of a fixed, hard-coded sample dataset, with every bar painted
 * pink. Nothing updates the data after construction, so the chart shows the same fifteen values
 * for the panel's whole life.
 */
package com.braterio.logfaces.client.views;

import java.awt.Color;
import java.awt.Paint;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.chart.swt.ChartComposite;

public class DashboardChartComposite extends Composite {

	public DashboardChartComposite(Composite parent, IWorkbenchPartSite site) {
		// Takes the parent's own style bits for this composite.
		super(parent, parent.getStyle());
		
		// FillLayout makes the single chart child fill the whole composite.
		setLayout(new FillLayout());
		JFreeChart chart = createChart(createDataset());
		new ChartComposite(this, SWT.NONE, chart, true, false, false, false, false);
	}
	
	
	private JFreeChart createChart(CategoryDataset dataset) {
		// Horizontal bars, no legend, factory tooltips on, no URLs.
		JFreeChart chart = ChartFactory.createBarChart("", "", "", dataset,
				PlotOrientation.HORIZONTAL, false, true, false);
		chart.setBorderVisible(false);
		chart.setBorderPaint(null);
		CategoryPlot plot = chart.getCategoryPlot();
		
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.lightGray);
		

		// Swapped in for the factory's renderer, so the outline, shadow and paint settings below
		// apply instead of the defaults.
		CustomRenderer renderer = new CustomRenderer();

		plot.setRenderer(renderer);
		
		return chart;
	}
	
	class CustomRenderer extends BarRenderer {

        public CustomRenderer() {
        	setDrawBarOutline(false);
        	setBarPainter(new StandardBarPainter());
        	setShadowVisible(false);
        }

        /**
         * Selection has no visible effect here, because getItemPaint ignores row and column.
         */
        public void setSelected(int row, int col) {
        }
        
        public Paint getItemPaint(int row, int column) {
            return Color.pink;
        }
	}

	private CategoryDataset createDataset() {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		
		// One series for all bars, so each label below becomes one category and one bar; adding a
		// label twice would overwrite its value rather than add a bar.
		String series1 = "Report 1";
		
        dataset.addValue(8.0, series1, "Warnings");        
        dataset.addValue(7.0, series1, "Potential problems");
        dataset.addValue(27.0, series1, "Database related issues"); 
        dataset.addValue(39.0, series1, "Front end problems"); 
        dataset.addValue(33.0, series1, "Engine issues");
        dataset.addValue(4.0, series1, "Thrown exceptions");
        dataset.addValue(18.0, series1, "Incidents in suite #7");
        dataset.addValue(11.0, series1, "Incidents in suite #8");
        dataset.addValue(21.0, series1, "Cancelations");
        dataset.addValue(16.0, series1, "System restarts");
        dataset.addValue(26.0, series1, "User logins");
        dataset.addValue(51.0, series1, "Kiosk communication errors");
        dataset.addValue(45.0, series1, "PITA related issues in suite #55");
        dataset.addValue(29.0, series1, "Problems in OR-73");
        dataset.addValue(11.0, series1, "Number of reschedulings in suite #76");

		return dataset;
	}
}
