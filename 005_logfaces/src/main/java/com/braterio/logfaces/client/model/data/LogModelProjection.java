/*
 * Builds a per-time-slot count of the model's view events, split by the values of one chosen
 * category. create() takes the first and last view events' timestamps as the span, gets a slot
 * width from the requested range, and fills results with one sorted map per slot holding a zero
 * stat for each option value. Each event is then passed to project(), which reads the field picked
 * by the category index and increments the matching slot's stat. create() must run before
 * project() or getProjection(), since it sets fromTime, rate and results.
 */
package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.client.Columns;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.types.TimeRange;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevels;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

public class LogModelProjection {

	private long fromTime, toTime, rate;
	private TimeRange requestedRate;
	private int category;
	private LogDataModel model;

	private List<Map<String, StatVO>> results = new ArrayList<Map<String, StatVO>>();

	public LogModelProjection(LogDataModel model, int category, TimeRange requestedRate) {
		this.category = category;
		this.requestedRate = requestedRate;
		this.model = model;
	}

	public List<StatVO> create() {

		List<LogEvent> data = model.getViewData();
		if (data.isEmpty()) {
			return new ArrayList<StatVO>();
		}
		fromTime = data.get(0).getLoggerTimeStamp();
		toTime = data.get(data.size() - 1).getLoggerTimeStamp();
		String[] categories = model.getOptions(category);
		rate = requestedRate.getRangeAdjusted(toTime - fromTime, 100);

		// Slots start at fromTime and step by rate up to toTime inclusive, e.g. fromTime 0, toTime
		// 250, rate 100 gives slots at 0, 100 and 200, the last one covering 200 to 300.
		for (long time = fromTime; time <= toTime; time += rate) {
			Map<String, StatVO> map = new TreeMap<String, StatVO>();
			for (String category : categories) {
				StatVO stat = new StatVO();
				stat.setT1(time);
				stat.setT2(time + rate);
				stat.setProjection(category);
				map.put(category, stat);
			}
			results.add(map);
		}
		for (LogEvent event : data) {
			project(event);
		}
		return getProjection();
	}

	public void project(LogEvent e) {
		String value = null;
		if (e instanceof LoggingEventVO) {
			LoggingEventVO event = (LoggingEventVO) e;
			switch (category) {
			case 0:
				value = Level.toLevel(event.getLoggerLevel()).toString();
				break;
			case 1:
				value = (String) event.getProperties().get("tags");
				break;
			case 5:
				value = event.getDomainName();
				break;
			case 6:
				value = ComponentsModel.getInstance().getComponent(event);
				// A blank component becomes null, so the event is not counted.
				value = (StringUtils.hasText(value) ? value : null);
				break;
			case 4:
				value = event.getHostName();
				break;
			case 7:
				value = event.getLoggerName();
				break;
			case 8:
				value = event.getThreadName();
				break;
			case 10:
				value = event.getExceptionClass();
				break;
			default:
				// Any other category index reads the event property named by Columns.column2mdc
				// for that index.
				value = event.getProperty(Columns.column2mdc(category));
			}
			StatVO bucket = getBucket(event.getLoggerTimeStamp(), value);
			// A null bucket means the timestamp fell outside the slots or the value is blank or
			// not an option, and the event is skipped.
			if (null != bucket) {
				bucket.increment();
			}
		}
	}

	public List<StatVO> getProjection() {

		List<StatVO> ret = new ArrayList<StatVO>();
		for (Map<String, StatVO> map : results) {
			// Make sure the ret is sorted by severity...
			if (category == 0) {
				// Level stats are emitted in LfsLevels.toList() order rather than the map's
				// alphabetical key order, and option keys that match no listed level are left out.
				for (Level level : LfsLevels.toList()) {
					StatVO stat = map.get(level.toString());
					if (null != stat)
						ret.add(stat);
				}
			} else {
				// Other categories come out in the TreeMap's ascending key order.
				for (String category : map.keySet()) {
					StatVO stat = map.get(category);
					if (null != stat)
						ret.add(stat);
				}
			}
		}
		return ret;
	}

	private StatVO getBucket(long time, String value) {

		// Integer division picks the slot, e.g. time 250, fromTime 0, rate 100 gives index 2.
		long index = (time - fromTime) / rate;
		if (index >= 0 && index < results.size() && StringUtils.hasText(value)) {
			Map<String, StatVO> map = results.get((int) index);
			StatVO stat = (StatVO) map.get(value);
			return stat;
		}
		return null;
	}
}
