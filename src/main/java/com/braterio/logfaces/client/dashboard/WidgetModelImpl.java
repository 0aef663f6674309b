/*
 * Stores the latest StatVO list and time window for one widget and builds chart datasets from them
 * on request. setData() records the result and then calls the widget's update() or failed() on the
 * SWT UI thread, so views are only touched from that thread. A null list means no result yet; an
 * empty list still counts as data, which is why callers also check the total count.
 */
package com.braterio.logfaces.client.dashboard;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.braterio.logfaces.client.gis.GIS;
import com.braterio.logfaces.client.gis.GisLocation;
import com.braterio.logfaces.client.options.EnumOption;
import com.braterio.logfaces.client.types.MaxContributors;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.eclipse.swt.widgets.Display;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.util.SortOrder;

public class WidgetModelImpl implements WidgetModel {

	private List<StatVO> model;
	private Widget widget;
	private long fromTime, toTime;
	
	public WidgetModelImpl(Widget widget) {

		this.widget = widget;
	}
	
	@Override
	public void setData(List<StatVO> stats, long fromTime, long toTime, boolean ok) {
		
		this.model = stats;
		
		this.fromTime = fromTime;		
		this.toTime = toTime;		
		
		// asyncExec runs the callback later on the UI thread; an error thrown by update() is
		// logged there instead of escaping the event loop.
		Display.getDefault().asyncExec(() -> {

			if (ok)
				try {
				widget.update();
				} catch (Throwable e) {
					LogManager.getLogger(WidgetModelImpl.class).error(e.getMessage(), e);
				}
			
			else
				widget.failed();
		});
	}

	@Override
	public PieDataset makePieDataset() {
		
		final DefaultPieDataset dataset = new DefaultPieDataset();

		if (!hasData())
			return dataset;

		for (StatVO vo : model) 
			dataset.setValue(vo.getProjection(), vo.getCount());
		
		// Sorting in descending order before trimming means the kept slices are the largest ones.
		dataset.sortByValues(SortOrder.DESCENDING);
		
		EnumOption<MaxContributors> option = widget.getOption("maxContributors", EnumOption.class);
		
		// Without the option, maxSize is -1 and nothing is trimmed. With maxSize 5 and 10
		// projections, keys 5 to 9 are removed, which leaves the five biggest.
		int maxSize = option != null ? option.getValue().toNumber() : -1;
		if (maxSize > 0 && maxSize < dataset.getItemCount()) {
			
			List<Comparable> keys = Lists.newArrayList(dataset.getKeys());
			keys.subList(maxSize, keys.size()).clear();
			
			for (Object key : dataset.getKeys()) 
				if (!keys.contains(key))
					dataset.remove((Comparable)key);			
			
			return dataset;
		}
			
		return dataset;
	}

	@Override
	public XYDataset makeTimeDataset() {
		
		final TimeTableXYDataset dataset = new TimeTableXYDataset();

		if (!hasData())
			return dataset;

		// Zero readings of one second, placed at the start and end, make the time axis cover the
		// whole requested window even when events fall only in its middle.
		SimpleTimePeriod period = new SimpleTimePeriod(fromTime, fromTime + 1000);
		dataset.add(period, 0, ""); // add an empty reading at the beginning
		
		for (StatVO vo: model) {
			period = new SimpleTimePeriod(vo.getT1(), vo.getT2());
			dataset.add(period, vo.getCount(), vo.getProjection());	
		}
		
		period = new SimpleTimePeriod(toTime - 1000, toTime);
		dataset.add(period, 0, ""); // add an empty reading at the end
		
		return dataset;
	}

	@Override
	public boolean hasData() {
		
		// Any non-null list counts as data, including an empty one.
		if (model != null)
			return true;

		return false;
	}

	@Override
	public int getTotalCounts() {
		
		if (model == null)
			return 0;
		
		int count = 0;

		// Counts are summed after being cast to int.
		for (StatVO vo : model) 
			count += (int)vo.getCount();
		
		return count;
	}
	 
	@Override
	public Set<String> getProjections() {
		
		// A TreeSet returns distinct projections in sorted order; its size is the number shown in
		// the title.
		Set<String> set = Sets.newTreeSet();

		if (model == null)
			return set;
			
		for (StatVO vo : model)
			set.add(vo.getProjection());

		return set;
	}

	@Override
	public Set<GisLocation> makeLocations() {
		
		Set<String> ips = Sets.newHashSet();
		
		// Each distinct projection is treated as an IP address and resolved through GIS.
		for (StatVO vo : model)
			ips.add(vo.getProjection());
		
		return GIS.getInstance().resolve(ips, false);
	}
}
