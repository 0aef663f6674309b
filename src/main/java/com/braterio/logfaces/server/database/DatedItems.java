/*
 * Groups objects by the calendar day of their millisecond timestamps, in the default time zone.
 * Days are kept in ascending date order by the tree map, and the items of a day in insertion
 * order. A running count and the last added item are kept alongside.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

public class DatedItems {
	private Map<LocalDate, List> byDate = Maps.newTreeMap();
	private Object last;
	private int count;

	public Object getLast() {
		return this.last;
	}

	public Set<LocalDate> getDates() {
		return this.byDate.keySet();
	}

	public void add(long timestamp, Object o) {
		LocalDate ld = new LocalDate(timestamp);
		List dayItemsList = this.byDate.get(ld);
		if (dayItemsList == null) {
			dayItemsList = Lists.newArrayList();
			this.byDate.put(ld, dayItemsList);
		}
		dayItemsList.add(o);
		this.last = o;
		this.count += 1;
	}

	public List getItems(LocalDate localDate) {
		List list = this.byDate.get(localDate);
		if (list == null) {
			list = Lists.newArrayList();
		}
		return list;
	}

	public List getAll() {
		List set = Lists.newArrayList();
		for (List list : this.byDate.values()) {
			set.addAll(list);
		}
		return set;
	}

	public void clear() {
		this.byDate.clear();
		this.count = 0;
	}

	public void clearDate(LocalDate localDate) {
		List list = this.byDate.get(localDate);
		if (list != null) {
			// The count drops by that day's size, but the date stays as a key with an empty list,
			// so getDates still lists it.
			this.count -= list.size();
			list.clear();
		}
	}

	public int size() {
		return this.count;
	}

	public boolean isEmpty() {
		return this.count == 0;
	}
}
