/*
 * Holds a list of filter entries and tells each registered FilterModelListener about every change
 * right after the list is updated. Entries given to a constructor are added silently, while
 * addFilter, addFilters, removeFilter, updateFilter and clear each notify all listeners. Removal
 * and update locate entries through FilterEntryVO equality, and getFilters hands back a snapshot
 * array rather than the live list.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.FilterEntryVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.PlatformObject;

public class FilterModel extends PlatformObject {
    private List<FilterEntryVO> filters = new ArrayList<FilterEntryVO>();
    private List<FilterModelListener> listeners = new ArrayList<FilterModelListener>();

    public FilterModel() {
        super();
    }

    public FilterModel(FilterEntryVO[] data) {
        this();
        filters.addAll(Arrays.asList(data));
    }

    public FilterModel(Collection<FilterEntryVO> data) {
        this();
        filters.addAll(data);
    }

    public void addListener(FilterModelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FilterModelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds entries one at a time, so listeners receive one filterAdded call per element.
     */
    public void addFilters(FilterEntryVO[] data) {
        for (FilterEntryVO filter : data) {
            addFilter(filter);
        }

    }

    public void addFilter(FilterEntryVO filter) {
        filters.add(filter);
        for (FilterModelListener listener : listeners) {
            listener.filterAdded(filter);
        }
    }

    public void removeFilter(FilterEntryVO filter) {
        // Listeners are told of the removal even when no equal entry was in the list.
        filters.remove(filter);
        for (FilterModelListener listener : listeners) {
            listener.filterRemoved(filter);
        }
    }

    public void updateFilter(FilterEntryVO filter) {
        // Removing and re-adding replaces an equal entry with the given object and moves it to the
        // end of the list.
        filters.remove(filter);
        filters.add(filter);
        for (FilterModelListener listener : listeners) {
            listener.filterUpdated(filter);
        }
    }

    public void clear() {
        filters.clear();
        for (FilterModelListener listener : listeners) {
            listener.cleared();
        }
    }

    public FilterEntryVO[] getFilters() {

        return filters.toArray(new FilterEntryVO[filters.size()]);
    }
}
