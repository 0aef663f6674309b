/*
 * Holds one perspective's view settings: a set of include and exclude filter entries, a set of
 * ignored code locations, a set of ignored host names, a sorted map of MDC key/value pairs and an
 * exact-severity flag. The filter methods look up, list and replace entries, and they split them
 * into two lists by each entry's excluder flag. The ignore sets and the MDC map are handed out
 * directly by their getters, so callers edit the same objects this instance holds. clone builds a
 * copy whose collections can be edited without touching this one.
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

public class PerspectiveSettingsVO implements Serializable
{
	private static final long serialVersionUID = 0;
	private Set<FilterEntryVO> filters = new HashSet();
	private Set<LocationInfo> ignoreList;
	private Set<String> hostIgnoreList;
	private Map<String, String> mdc = new TreeMap();
	private boolean useExactSeverity;

	public PerspectiveSettingsVO()
	{
		super();
		
		// Both ignore sets have no setter and start empty here, so the add, remove and clone loops
		// never meet a null set.
		this.ignoreList = new HashSet<LocationInfo>();
		this.hostIgnoreList = new HashSet<String>();
	}

	@Override
	public PerspectiveSettingsVO clone()
	{
		PerspectiveSettingsVO ret = new PerspectiveSettingsVO();
		ret.useExactSeverity = useExactSeverity;

		// Filter entries are cloned, locations are shared, host strings are copied and MDC pairs
		// go into the new instance's fresh TreeMap, so adding or removing items in the copy leaves
		// this instance's collections unchanged.
		for(FilterEntryVO filter: filters){
			ret.filters.add(filter.clone());
		}
		for(LocationInfo li: ignoreList){
			ret.ignoreList.add(li);
		}
		for(String host: hostIgnoreList){
			ret.hostIgnoreList.add(new String(host));
		}
		for(String mdc: this.mdc.keySet()){
			ret.mdc.put(mdc, this.mdc.get(mdc));
		}
		return ret;
	}

	/**
	 * @return null if no filter found
	 */
	public FilterEntryVO getFilter(boolean include, String application, String logger)
	{
		for(Iterator<FilterEntryVO> it = filters.iterator(); it.hasNext();){
			FilterEntryVO filter = (FilterEntryVO)it.next();
			// An entry belongs to the requested list when its excluder flag is the opposite of
			// include: include=true picks non-excluders and include=false picks excluders. The
			// first such entry with equal application and logger is returned, and HashSet order
			// decides which one that is if several match.
			if(filter.isExcluder() != include){
				if(filter.getApplication().equals(application) && filter.getLogger().equals(logger)){
					return filter;
				}
			}
		}
		return null;
	}

	/**
	 * @return null if no filter found
	 */
	public FilterEntryVO getFilter(String id)
	{
		if(id != null){
			for(FilterEntryVO filter: filters){
				if(filter.getId().equals(id)){
					return filter;
				}
			}
		}
		return null;
	}

	public void removeFilter(String id)
	{
		if(id != null){
			for(FilterEntryVO filter: filters){
				if(id.equals(filter.getId())){
					filters.remove(filter);
					// Leaving the loop right after the removal is required, because advancing the
					// for-each iterator over a HashSet that has just been modified throws
					// ConcurrentModificationException.
					break;
				}
			}
		}
	}

	/**
	 * @return an array representation of all (excluded and included) filters
	 */
	public FilterEntryVO[] getFilters()
	{
		List<FilterEntryVO> ret = new ArrayList<FilterEntryVO>();
		// Includers come first in the returned array, then excluders.
		ret.addAll(Arrays.asList(getFilters(true)));
		ret.addAll(Arrays.asList(getFilters(false)));
		return ret.toArray(new FilterEntryVO[ret.size()]);
	}

	/**
	 * @param include true will return an array of included filters (includer list). false will return array of excluded filters (excluder list).
	 * @return an array representation of the matching filters
	 */
	public FilterEntryVO[] getFilters(boolean include)
	{
		List<FilterEntryVO> ret = new ArrayList<FilterEntryVO>();
		for(Iterator<FilterEntryVO> it = filters.iterator(); it.hasNext();){
			FilterEntryVO filter = (FilterEntryVO)it.next();
			if(filter.isExcluder() != include){
				ret.add(filter);
			}
		}
		return (FilterEntryVO[])ret.toArray(new FilterEntryVO[ret.size()]);
	}

	public void updateFilter(FilterEntryVO filter)
	{
		// Removing by id first replaces an older entry with the same id, even when that entry is
		// not equal to the new one under equals.
		removeFilter(filter.getId());
		filters.add(filter);
	}

	public void setFilter(FilterEntryVO filter)
	{
		// HashSet.add keeps an element that is already present and equal, so the old entry is
		// removed first to make the new object the one stored.
		filters.remove(filter);
		filters.add(filter);
	}

	public void removeFilter(FilterEntryVO filter)
	{
		filters.remove(filter);
	}

	public void removeAllFilters()
	{
		filters.clear();
	}

	public Map<String, String> getMdc()
	{
		// Returns the live map, so edits through it change these settings.
		return mdc;
	}

	/**
	 * Replaces the mdc mapping with the specified one.
	 */
	public void setMdc(Map<String, String> mdc)
	{
		// The given map is stored as is, so later changes by the caller show up here; clone still
		// copies its pairs into a new TreeMap.
		this.mdc = mdc;
	}

	public void setMdcItem(String key, String value)
	{
		this.mdc.put(key, value);
	}

	public void removeMdcItem(String key)
	{
		this.mdc.remove(key);
	}

	public Set<LocationInfo> getIgnoreList()
	{
		// Returns the live set, which is shared with callers.
		return ignoreList;
	}

	public Set<String> getHostIgnoreList()
	{
		return hostIgnoreList;
	}

	public void setIgnoreItem(LocationInfo item)
	{
		//unique set
		for(LocationInfo li: ignoreList){
			// An equal location already present ends the method without adding anything.
			if(li.equals(item)){
				return;
			}
		}
		//add if not found
		ignoreList.add(item);
	}

	public void setHostIgnoreItem(String host)
	{
		hostIgnoreList.add(host);
	}

	public void removeIgnoreItem(LocationInfo item)
	{
		ignoreList.remove(item);
	}

	public void removeHostIgnoreItem(String host)
	{
		hostIgnoreList.remove(host);
	}

	public void clearIgnoreList()
	{
		ignoreList.clear();
	}

	public void clearHostIgnoreList()
	{
		hostIgnoreList.clear();
	}

	public boolean isUseExactSeverity()
	{
		return useExactSeverity;
	}

	public void setUseExactSeverity(boolean useExactSeverity)
	{
		this.useExactSeverity = useExactSeverity;
	}
}
