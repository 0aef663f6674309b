/*
 * Decides whether one log event passes two checks in order: an optional access gate, then the
 * criteria filter's rules. An event is rejected when the gate refuses it, or when no criteria
 * filter with at least one rule is set; only after both pass does the filter's qualify call
 * decide. Setting a non-null filter prepares it before its first use.
 */
package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

/**
 * Determines whether a given event passes the access gate and the criteria filter.
 */
public class EventFilter {

    private CriteriaFilter criteriaFilter;
    private AccessFilter accessGate;

    synchronized public boolean accepts(LogEvent event) {
        if (accessGate != null && !accessGate.accepts(event))
            return false;
        if (!hasRules())
            return false;
        return criteriaFilter.qualify(event);
    }

    public AccessFilter getAccessGate() {
        return accessGate;
    }

    public void setAccessGate(AccessFilter accessGate) {
        this.accessGate = accessGate;
    }

    synchronized public CriteriaFilter getCriteriaFilter() {
        return criteriaFilter;
    }

    synchronized public void setCriteriaFilter(CriteriaFilter criteriaFilter) {
        this.criteriaFilter = criteriaFilter;
        if (criteriaFilter != null)
            criteriaFilter.prepare();
    }

    public boolean hasRules() {
        if (criteriaFilter == null) return false;
        return criteriaFilter.getRules().size() > 0;
    }
}
