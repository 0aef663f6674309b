/*
 * Contract for a dashboard widget. Dashboard drives open, close, refresh and clone, and re-points
 * each copy with setDashboard. WidgetDialog reads and writes name, type, slice, criteria and
 * options, and Persistent supplies memento load and save.
 */
package com.braterio.logfaces.client.dashboard;

import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.options.Option;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.util.Map;

import org.eclipse.swt.graphics.Rectangle;
import org.jfree.data.time.TimePeriod;

public interface Widget extends Persistent {
	Dashboard getDashboard();
	void setDashboard(Dashboard dashboard);
	void setName(String name);
	String getName();
	CriteriaFilter getCriteria();
	void setCriteria(CriteriaFilter criteria);
	WidgetType getType();
	void setType(WidgetType type);
	SliceInfo getSliceInfo();
	void setSliceInfo(SliceInfo sliceInfo);
	WidgetView getView();
	WidgetModel getModel();
	void open();
	void close();
	void remove();
	void refresh();
	void update();
	void failed();
	void setup();
	void drill(TimePeriod period, String series);
	void fetch();
	Rectangle getBounds();
	Map<String, Object> buildQuery();
	/**
	 * Dashboard.clone expects a separate widget here and then calls setDashboard on it.
	 */
	Widget clone();
	Map<String, Option> getOptions();
	<T extends Option> T getOption(String name, Class<T> clazz);
}
