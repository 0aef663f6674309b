/*
 * Keeps one view's settings: a set of FilterEntryVO rules, a list of code locations to ignore, and
 * a key-value MDC map that is a TreeMap unless replaced through setMdc. Filters are matched by
 * FilterEntryVO equality, which covers application, logger, severity and excluder.
 */
package com.braterio.logfaces.server.vo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.spi.LocationInfo;

public class PerspectiveSettingsVO implements Serializable {

	private static final long serialVersionUID = 0;

	private Set filters = new HashSet();
	private Set ignoreList;
	private Map mdc = new TreeMap();

	public PerspectiveSettingsVO() {
		ignoreList = new HashSet();
	}

	public FilterEntryVO getFilter(boolean excluder, String application, String logger) {
		Iterator iter = filters.iterator();
		FilterEntryVO fe;
		while (iter.hasNext()) {
			fe = (FilterEntryVO) iter.next();
			if (fe.isExcluder() != excluder && fe.getApplication().equals(application) && fe.getLogger().equals(logger)) {
				return fe;
			}
		}
		return null;
	}

	/**
	 * Returns a fresh array, so changing the array leaves the set alone, though the entries
	 * themselves are shared.
	 */
	public FilterEntryVO[] getFilters() {
		return (FilterEntryVO[]) filters.toArray(new FilterEntryVO[filters.size()]);
	}
	public FilterEntryVO[] getFilters(boolean excluder) {
		Set matchFilters = new HashSet();
		Iterator iter = filters.iterator();
		FilterEntryVO fe;
		while (iter.hasNext()) {
			fe = (FilterEntryVO) iter.next();
			if (fe.isExcluder() != excluder) {
				matchFilters.add(fe);
			}
		}
		return (FilterEntryVO[])matchFilters.toArray(new FilterEntryVO[matchFilters.size()]);
	}

	/**
	 * Removing first makes the new instance replace an equal entry, because HashSet.add keeps the
	 * existing element. An entry that differs only in severity or excluder is not equal, so the
	 * old one stays alongside it.
	 */
	public void setFilter(FilterEntryVO newFilter) {
		filters.remove(newFilter);
		filters.add(newFilter);
	}

	public void removeFilter(FilterEntryVO toRemove) {
		filters.remove(toRemove);
	}

	/**
	 * Returns the live map, so a caller's changes affect these settings.
	 */
	public Map getMdc() {
		return mdc;
	}

	public void setMdc(Map mdc) {
		this.mdc = mdc;
	}

	public void setMdcItem(String key, String value) {
		mdc.put(key, value);
	}

	public void removeMdcItem(String key) {
		mdc.remove(key);
	}

	public Set getIgnoreList() {
		return ignoreList;
	}

	public void setIgnoreItem(LocationInfo locationInfo) {
		// Scans with equals before adding, so a location equal to one already listed is not added
		// twice.
		Iterator iter = ignoreList.iterator();
		LocationInfo local;
		while (iter.hasNext()) {
			local = (LocationInfo) iter.next();
			if (local.equals(locationInfo))
				return;
		}
		ignoreList.add(locationInfo);
	}

	public void removeIgnoreItem(LocationInfo ignore) {
		ignoreList.remove(ignore);
	}

	public void clearIgnoreList() {
		ignoreList.clear();
	}
}
