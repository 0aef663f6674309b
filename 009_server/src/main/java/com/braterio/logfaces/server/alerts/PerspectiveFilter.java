/*
 * Decides whether a logging event belongs to a perspective by applying, in order, a location
 * ignore list, MDC substring filters, exclude rules and include rules taken from a
 * PerspectiveSettingsVO. setSettings replaces the settings and rebuilds the rule sets, and accepts
 * reads them. Both methods are synchronized on the instance, so an event is never checked against
 * a half-rebuilt set. Until setSettings is called every set is empty, and accepts then rejects
 * each event because no include rule can match.
 */
package com.braterio.logfaces.server.alerts;

import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.spi.LocationInfo;

/**
 * Filter for perspectives based on filter entries, mdc, ignore list and logger.
 */

@SuppressWarnings("unchecked")
public class PerspectiveFilter {
    // perspective settings
    private PerspectiveSettingsVO settings = new PerspectiveSettingsVO();
    private Set includeRules;
    private Set excludeRules;
    private Set ignoreList;
    private Map mdcFilters;

    public PerspectiveFilter() {
        this.includeRules = new HashSet();
        this.excludeRules = new HashSet();
        this.ignoreList = new HashSet();
        this.mdcFilters = new TreeMap();
    }

    /**
     * Called from setSettings while its lock is held. Include entries become EntryFilter objects
     * and exclude entries become FilterRule objects, and both get the exact-severity option. The
     * MDC map and ignore list are replaced by whatever the settings return.
     */
    private void rebuildRules() {
        includeRules.clear();
        excludeRules.clear();
        mdcFilters.clear();

        FilterEntryVO entries[] = settings.getFilters(true);
        for (int i = 0; i < entries.length; i++)
            includeRules.add(new EntryFilter(entries[i], settings.isUseExactSeverity()));
        entries = settings.getFilters(false);
        for (int i = 0; i < entries.length; i++)
            excludeRules.add(new FilterRule(entries[i], settings.isUseExactSeverity()));
        mdcFilters = settings.getMdc();
        ignoreList = settings.getIgnoreList();
    }

    public synchronized boolean accepts(LoggingEventVO event) {
        LocationInfo li = event.makeLocationInformation();
        // reject events coming from locations in the ignore list
        if (ignoreList.size() > 0 && li != null) {
            Iterator it = ignoreList.iterator();
            while (it.hasNext()) {
                LocationInfo ili = (LocationInfo) it.next();
                if (ili.equals(li))
                    return false;
            }
        }
        // MDC filtering
        if (mdcFilters.size() > 0) {
            Set keys = mdcFilters.keySet();
            Iterator i = keys.iterator();
            while (i.hasNext()) {
                String mdcKey = (String) i.next();
                String mdcValue = (String) mdcFilters.get(mdcKey);
                String value = event.getMdcValue(mdcKey);
                // An empty expected value switches the check off for its key. Otherwise the
                // event's MDC value must be present and contain the expected text. With user
                // mapped to adm, sysadmin passes, while guest or a missing value rejects the
                // event.
                if (mdcValue.length() != 0 && value == null)
                    return false;
                else if (mdcValue.length() != 0 && value.indexOf(mdcValue) == -1)
                    return false;
            }
        }
        // exclude rules are checked first (rule breaker)
        Iterator i = excludeRules.iterator();
        while (i.hasNext()) {
           Filter filter = (Filter) i.next();
           if (!filter.matches(event))
               return false;
        }
        // accept if any include rule matches
        i = includeRules.iterator();
        while (i.hasNext()) {
           Filter filter = (Filter) i.next();
           if (filter.matches(event))
               return true;
       }
       return false;
    }

    public PerspectiveSettingsVO getSettings() {
        return settings;
    }

    public synchronized void setSettings(PerspectiveSettingsVO perspectiveSettings) {
        this.settings = perspectiveSettings;
        rebuildRules();
    }
}
