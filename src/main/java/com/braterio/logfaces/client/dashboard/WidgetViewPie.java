/*
 * Draws the widget model's pie dataset with JFreeChart inside an SWT ChartComposite and turns
 * clicks into drill-downs on a slice key. applyRenderer sets slice colors: logger-level and tag
 * categories use the level or tag colors, and other categories get a ColorPicker color per key. A
 * click on a slice drills directly. A click elsewhere on the chart goes to
 * ThisPieLabelDistributor, which remembers each label's vertical span from the last layout and
 * drills into every label whose span contains the click's y.
 */
package com.braterio.logfaces.client.dashboard;

import com.google.common.collect.Maps;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.utils.ColorPicker;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.stats.StatCategory;

import java.awt.Color;
import java.awt.Point;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.JFreeChartEntity;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PieLabelDistributor;
import org.jfree.chart.plot.PieLabelRecord;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.swt.ChartComposite;

public class WidgetViewPie extends WidgetShell {
	
	public WidgetViewPie(Widget widget) {
		super(widget, widget.getDashboard().getDesktop());
	}
	

	protected void createWidgetView() {
		// Arguments after the dataset: no legend, tooltips on, URLs on; the title is null.
		JFreeChart chart = ChartFactory.createPieChart(
				null,
				widget.getModel().makePieDataset(),
				false,
				true,
				true);
		chart.setBorderVisible(false);
		
		PiePlot plot = (PiePlot)chart.getPlot();
		plot.setNoDataMessage(String.format("No data for '%s' category", widget.getSliceInfo().getName()));
		// Zero-valued sections are not drawn, so they get neither a slice nor a label.
		plot.setIgnoreZeroValues(true);
		plot.setShadowPaint(null);
		plot.setBackgroundPaint(java.awt.Color.WHITE);
		plot.setOutlineStroke(null);
		// {0} is the section key, {1} its value and {2} its percentage.
		plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0} = {1} ({2})"));
		plot.setLabelLinksVisible(true);
		plot.setLabelBackgroundPaint(Utils.swt2awtColor(EventStyles.BG_LFS));
		// A custom distributor is needed so label positions can be hit-tested on click.
		plot.setLabelDistributor(new ThisPieLabelDistributor());
		applyRenderer( plot );
		// Preferred size 680x420, minimum drawing size 300x200, maximum 2600x2600, off-screen
		// buffer on, properties/save/print/zoom menu items off, tooltips on.
		ChartComposite chartComposite = new ChartComposite(
				getContentPane(), 
				SWT.BORDER, 
				chart, 680, 420, 300, 200, 2600, 2600,
				true, false, false, false, false, true );
		chartComposite.setBackground(EventStyles.BG_LFS);
		chartComposite.setRangeZoomable(false);
		chartComposite.setDomainZoomable(false);
		chartComposite.setMenu(null);
		chartComposite.addChartMouseListener(new ThisMouseListener());
		widgetView = chartComposite;
	}
	
	
	private void applyRenderer( PiePlot plot ) {
		ColorPicker picker = ColorPicker.getInstance();
		SliceInfo info = widget.getSliceInfo();
		
		// Paints are keyed by level name, so only slices whose keys equal a level's toString get
		// the darker level background.
		if ( info.getType() == StatCategory.attributes && info.getAttribute() == EventAttribute.loggerLevel ) {
			for ( LfsLevel level : LfsLevel.toList() ) {
				Color color = Utils.swt2awtColor( EventStyles.getInstance().getDarkerBackground(level.intLevel()) );
				plot.setSectionPaint( level.toString(), color );
			}
		} 
		else if ( info.getType() == StatCategory.tags ) {
			// Tag slices are matched by tag name; tags absent from the dataset just add unused
			// paints.
			for ( TagVO tag : TagsModel.getInstance().getTags() ) {
				Color color = Utils.swt2awtColor( tag.getColor() );
				plot.setSectionPaint( tag.getName(), color );
			}
		} 
		else {
			// Other categories color each current dataset key through the ColorPicker, keyed by
			// its string form.
			for ( Object key : plot.getDataset().getKeys() ) {
				plot.setSectionPaint( key.toString(), picker.pickAwt( key.toString() ) );
			}
		}
	}

	
	@SuppressWarnings("deprecation")
	class ThisPieLabelDistributor extends PieLabelDistributor {
		/**
		 * Label key to its record from the latest layout; entries are overwritten on each pass but
		 * never removed.
		 */
		Map<String,PieLabelRecord> sticky = Maps.newHashMap();
		
		public ThisPieLabelDistributor() {
			// The argument is the initial record capacity.
			super( 0 );
		}
		
		@Override
		public void distributeLabels(double minY, double height) {
			super.distributeLabels( minY, height );

			// remember where the label is situated on the screen
			for ( int i = 0; i < getItemCount(); i ++ ) {
				PieLabelRecord record = getPieLabelRecord(i);
				sticky.put( record.getKey().toString(), record );
			}
		}
		
		public void drill( Point pos ) {
			for ( String key: sticky.keySet() ) {
				PieLabelRecord record = sticky.get(key);
				// Only the y span is tested, e.g. a label spanning y 100 to 120 matches a click at
				// y 110 wherever it falls horizontally; every matching label drills.
				if ( pos.y >= record.getLowerY() && pos.y <= record.getUpperY() ) {
					widget.drill(null, key);
				}
			}
		}
	}
	
	
	class ThisMouseListener implements ChartMouseListener {
		public void chartMouseMoved(ChartMouseEvent event) {
		}
		
		@SuppressWarnings("deprecation")
		public void chartMouseClicked(ChartMouseEvent event) {
			ChartEntity entity = event.getEntity();
			// A slice hit carries its own key, so no label lookup is needed.
			if ( entity instanceof PieSectionEntity section ) {
				widget.drill(null, section.getSectionKey().toString());
			} else if ( entity instanceof JFreeChartEntity ) {
				Point point = event.getTrigger().getPoint();
				JFreeChartEntity chartEntity = (JFreeChartEntity)entity;
				PiePlot plot = (PiePlot)chartEntity.getChart().getPlot();
				// This cast depends on createWidgetView having installed ThisPieLabelDistributor
				// on the plot.
				ThisPieLabelDistributor distributor = (ThisPieLabelDistributor)plot.getLabelDistributor();
				distributor.drill(point);
			}
		}
	}
}
