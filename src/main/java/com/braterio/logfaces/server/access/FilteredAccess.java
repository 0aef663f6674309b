/*
 * Limits what a user may see by testing events, database objects, BigQuery rows and repository
 * entries against a criteria filter. Database objects and BigQuery rows are first converted to
 * logging events, so one filter applies to all of them. A second filter, derived in refresh from
 * the domain and logger name attributes, decides which repository entries are visible. After any
 * change to the filter, refresh must run so that both filters are rebuilt and prepared; the
 * constructor and setFilter both call it.
 */
package com.braterio.logfaces.server.access;

import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * This is a limited access implementation. It uses a criteria filter for validating access.
 */
public class FilteredAccess implements AccessFilter {

    private Authentication authentication;
    private CriteriaFilter filter;
    private CriteriaFilter domainLoggerFilter;
    private LogEventConverter converter;

    /**
     * Access filter using a copy of the given criteria for validation.
     */
    public FilteredAccess(Authentication authentication, CriteriaFilter filter) {
        this.authentication = authentication;
        // The filter is cloned so that later changes to the caller's filter do not alter this
        // access; setFilter, by contrast, stores the given instance directly.
        this.filter = filter.clone();
        this.converter = new LogEventConverter();

        refresh();
    }

    @Override
    public void refresh() {
        // Cloned from the full filter and passed to isolate with the domain and logger attribute
        // names. When no rules are left it becomes null, and isEntryAllowed then skips the domain
        // and logger check.
        domainLoggerFilter = filter.clone();
        domainLoggerFilter.isolate(Lists.newArrayList(EventAttribute.domainName.name(),
                EventAttribute.loggerName.name()));

        if (domainLoggerFilter.getRules().isEmpty()) {
            domainLoggerFilter = null;
        }

        filter.prepare();

        if (domainLoggerFilter != null) {
            domainLoggerFilter.prepare();
        }
    }

    @Override
    public String toString() {
        if (authentication == null) {
            return "unknown";
        }

        // Compose user string.
        List texts = Lists.newArrayList();

        // The result looks like "[name], authorities: a, b".
        for (GrantedAuthority authority : (Collection<GrantedAuthority>) authentication.getAuthorities()) {
            texts.add(authority.getAuthority());
        }

        return String.format("[%s], authorities: %s", authentication.getName(), StringUtils.join(texts, ", "));
    }

    @Override
    public boolean isUnrestricted() {
        return false;
    }

    @Override
    public boolean isEventAllowed(LogEvent ev) {
        return filter.qualify(ev);
    }

    @Override
    public boolean isDbObjectAllowed(DBObject dbo) {
        LoggingEventVO loggingEvent = converter.dbObjectToLoggingEvent(dbo);

        return filter.qualify(loggingEvent);
    }

    @Override
    public boolean isFieldValuesAllowed(FieldValueList fvl) {
        LoggingEventVO loggingEvent = converter.toLoggingEvent(fvl);

        return filter.qualify(loggingEvent);
    }

    @Override
    public boolean isEntryAllowed(RepositoryEntryVO entry) {
        // An empty filter denies every entry, including exception entries, before any other check.
        if (filter.isEmpty()) {
            return false;
        }

        if (entry.isException()) {
            return true;
        }

        // Only domain and logger name are copied into a bare event, so an entry is judged by those
        // two attributes alone.
        if (domainLoggerFilter != null) {
            LoggingEventVO loggingEvent = new LoggingEventVO();
            loggingEvent.setDomainName(entry.getDomainName());
            loggingEvent.setLoggerName(entry.getLoggerName());

            return domainLoggerFilter.qualify(loggingEvent);
        }

        return true;
    }

    @Override
    public void filterEntries(List entries) {
        // Iterating over a set copy lets entries be removed from the list without disturbing the
        // loop.
        HashSet set = Sets.newHashSet(entries);

        for (RepositoryEntryVO o : (HashSet<RepositoryEntryVO>) set) {
            if (!isEntryAllowed(o)) {
                entries.remove(o);
            }
        }
    }

    @Override
    public Authentication getAuthentication() {
        return authentication;
    }

    @Override
    public Collection getAttributeNames() {
        return filter.getAttrNames();
    }

    @Override
    public String getUsername2() {
        try {
            // A principal that is not UserDetails, or a null authentication, falls into the catch
            // and yields "unknown"; getPassword2 yields null in the same case.
            return ((UserDetails) authentication.getPrincipal()).getUsername();
        } catch (Exception e) {
            return "unknown";
        }
    }

    @Override
    public String getPassword2() {
        try {
            return ((UserDetails) authentication.getPrincipal()).getPassword();
        } catch (Exception e) {
            return null;
        }
    }

    public CriteriaFilter getFilter() {
        return filter;
    }

    public void setFilter(CriteriaFilter filter) {
        this.filter = filter;
        refresh();
    }
}
