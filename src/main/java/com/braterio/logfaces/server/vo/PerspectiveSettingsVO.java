/*
 * Holds one perspective's settings: a set of filter entries, a set of ignored LocationInfo
 * entries, a set of ignored host names, a map from mdc keys to layouts, and the useExactSeverity
 * flag. Filters are looked up either by id or by application, logger and an excluder flag.
 * updateFilter and setFilter replace entries by removing before adding. The getters for the mdc
 * map and both ignore sets return the live collections, so callers' changes alter this object.
 * clone copies the collections: filters element by element through their own clone, while
 * LocationInfo entries and mdc values are shared.
 */
package com.braterio.logfaces.server.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.spi.LocationInfo;

/**
 * <p>Holds the settings of a perspective</p>
 */
public class PerspectiveSettingsVO implements Serializable {
    private static final long serialVersionUID = 0L;

    /**
     * Raw set of FilterEntryVO. Lookups by id or by application and logger scan it linearly, in
     * HashSet order.
     */
    private Set filters = new HashSet();
    private Set ignoreList;
    private Set hostIgnoreList;
    /**
     * A TreeMap keeps the keys sorted, but setMdc can replace it with any Map. clone always copies
     * into a new TreeMap.
     */
    private Map mdc = new TreeMap();
    private boolean useExactSeverity;

    public PerspectiveSettingsVO() {
        ignoreList = new HashSet();
        hostIgnoreList = new HashSet();
    }

    public PerspectiveSettingsVO clone() {
        PerspectiveSettingsVO result = new PerspectiveSettingsVO();

        result.useExactSeverity = useExactSeverity;

        // Each filter is copied through its own clone(), so editing a filter in the copy leaves
        // this perspective untouched.
        for (Iterator i = filters.iterator(); i.hasNext();) {
            FilterEntryVO filter = (FilterEntryVO) i.next();
            result.filters.add(filter.clone());
        }

        // The same LocationInfo references are added, not copies.
        for (Iterator i = ignoreList.iterator(); i.hasNext();) {
            LocationInfo element = (LocationInfo) i.next();
            result.ignoreList.add(element);
        }
        for (Iterator i = hostIgnoreList.iterator(); i.hasNext();) {
            String element = (String) i.next();
            result.hostIgnoreList.add(new String(element));
        }
        // Values are copied by reference into the result's fresh TreeMap.
        for (Iterator i = mdc.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            result.mdc.put(key, mdc.get(key));
        }
        return result;
    }

    /**
     * <p>Returns the filter matching the given application and logger or <code>null</code>.</p>
     *
     * @param excluder
     * @param application
     * @param logger
     * @return A filter entry or <code>null</code>.
     */
    public FilterEntryVO getFilter(boolean excluder, String application, String logger) {
        // Matches when isExcluder() differs from the argument and the application and logger are
        // equal. The first match in HashSet iteration order wins, so with several matches the one
        // returned is not fixed. Each filter's application and logger must be non-null.
        for (Iterator i = filters.iterator(); i.hasNext();) {
            FilterEntryVO filter = (FilterEntryVO) i.next();
            if (filter.isExcluder() != excluder && filter.getApplication().equals(application) && filter.getLogger().equals(logger)) {
                return filter;
            }
        }
        return null;
    }

    public FilterEntryVO getFilter(String id) {
        // A null id returns null without scanning.
        if (id != null) {
            for (Iterator i = filters.iterator(); i.hasNext();) {
                FilterEntryVO filter = (FilterEntryVO) i.next();
                if (filter.getId().equals(id)) {
                    return filter;
                }
            }
        }
        return null;
    }

    public void removeFilter(String id) {
        if (id != null) {
            for (Iterator i = filters.iterator(); i.hasNext();) {
                FilterEntryVO filter = (FilterEntryVO) i.next();
                // Returning right after the remove means the iterator is never advanced over the
                // modified set. Only the first filter with that id is removed.
                if (id.equals(filter.getId())) {
                    filters.remove(filter);
                    return;
                }
            }
        }
    }

    /**
     * <p>Returns a snapshot of the filters in this perspective.</p>
     *
     * @return An array of filter entries.
     */
    public FilterEntryVO[] getFilters() {
        // getFilters(true) collects filters whose isExcluder() is false and getFilters(false)
        // those whose isExcluder() is true. The array therefore lists non-excluders first, then
        // excluders.
        List result = new ArrayList();
        result.addAll(Arrays.asList(getFilters(true)));
        result.addAll(Arrays.asList(getFilters(false)));
        return (FilterEntryVO[]) result.toArray(new FilterEntryVO[result.size()]);
    }

    /**
     * Selects filters whose isExcluder() differs from the argument, not those equal to it.
     */
    public FilterEntryVO[] getFilters(boolean excluder) {
        List result = new ArrayList();
        for (Iterator i = filters.iterator(); i.hasNext();) {
            FilterEntryVO filter = (FilterEntryVO) i.next();
            if (filter.isExcluder() != excluder) {
                result.add(filter);
            }
        }
        return (FilterEntryVO[]) result.toArray(new FilterEntryVO[result.size()]);
    }

    /**
     * <p>Deletes the filter with the same id and adds the given one.</p>
     *
     * @param filter The new instance
     */
    public void updateFilter(FilterEntryVO filter) {
        // The filter must be non-null, since its id is read first. Any stored filter with that id
        // is dropped before the new instance is added.
        removeFilter(filter.getId());
        filters.add(filter);
    }

    public void setFilter(FilterEntryVO filter) {
        // HashSet.add keeps an existing equal element, so removing first makes the given instance
        // the one stored. Equality is decided by FilterEntryVO's equals and hashCode.
        filters.remove(filter);
        filters.add(filter);
    }

    /**
     * <p>Removes the given filter entry.</p>
     *
     * @param filter To remove.
     */
    public void removeFilter(FilterEntryVO filter) {
        filters.remove(filter);
    }

    public void removeAllFilters() {
        filters.clear();
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map getMdc() {
        return mdc;
    }

    public void setMdc(Map mdc) {
        this.mdc = mdc;
    }

    public void setMdcItem(String key, String layout) {
        mdc.put(key, layout);
    }

    public void removeMdcItem(String key) {
        mdc.remove(key);
    }

    public Set getIgnoreList() {
        return ignoreList;
    }

    public Set getHostIgnoreList() {
        return hostIgnoreList;
    }

    public void setIgnoreItem(LocationInfo loc) {
        // Scans with equals before adding, so an entry equal to a stored one is skipped even when
        // the two hash codes differ.
        for (Iterator i = ignoreList.iterator(); i.hasNext();) {
            LocationInfo element = (LocationInfo) i.next();
            if (element.equals(loc)) {
                return;
            }
        }
        ignoreList.add(loc);
    }

    public void setHostIgnoreItem(String hostName) {
        // Host names are compared with String.equals, so differing case gives separate entries.
        hostIgnoreList.add(hostName);
    }

    public void removeIgnoreItem(LocationInfo loc) {
        ignoreList.remove(loc);
    }

    public void removeHostIgnoreItem(String hostName) {
        hostIgnoreList.remove(hostName);
    }

    public void clearIgnoreList() {
        ignoreList.clear();
    }

    public void clearHostIgnoreList() {
        hostIgnoreList.clear();
    }

    public boolean isUseExactSeverity() {
        return useExactSeverity;
    }

    public void setUseExactSeverity(boolean useExactSeverity) {
        this.useExactSeverity = useExactSeverity;
    }
}
