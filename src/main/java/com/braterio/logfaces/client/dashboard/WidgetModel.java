/*
 * Exposes a widget's statistics and turns them into datasets for pie charts, time lines and
 * geolocation maps, together with the counts and distinct projections that title and display logic
 * rely on.
 */
package com.braterio.logfaces.client.dashboard;

import com.braterio.logfaces.client.gis.GisLocation;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.List;
import java.util.Set;

import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;

public interface WidgetModel {

	boolean hasData();
	
	void setData(List<StatVO> stats, long fromTime, long toTime, boolean ok);
	
	int getTotalCounts();
	 
	Set<String> getProjections();

	PieDataset makePieDataset();
	
	XYDataset makeTimeDataset();
	
	Set<GisLocation> makeLocations();
}
