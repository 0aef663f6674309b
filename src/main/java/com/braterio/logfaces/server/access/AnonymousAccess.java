/*
 * Grants full access when authorization is off. Every allow check returns true, filterEntries
 * leaves the list untouched, no attribute names are reported, and the user name is "anonymous".
 * The only state is the Authentication returned by getAuthentication, which is either built in the
 * no-argument constructor or passed in.
 */
package com.braterio.logfaces.server.access;

import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * This is a full access implementation used when authorization is disabled.
 */
public class AnonymousAccess implements AccessFilter {
    private static final String ANONYMOUS_NAME = "anonymous";

    private Authentication authentication;

    /**
     * Builds an anonymous token whose key is "anonymous" and whose principal is a fresh Object.
     * The single authority keeps the authority list non-empty, which AnonymousAuthenticationToken
     * requires.
     */
    public AnonymousAccess() {
        List authorities = new ArrayList();

        authorities.add(new SimpleGrantedAuthority(ANONYMOUS_NAME));
        authentication = new AnonymousAuthenticationToken(ANONYMOUS_NAME, new Object(), authorities);
    }

    /**
     * Stores the given authentication as is; it may be of any kind and is what getAuthentication
     * returns.
     */
    public AnonymousAccess(Authentication authentication) {
        List authorities = new ArrayList();

        authorities.add(new SimpleGrantedAuthority(ANONYMOUS_NAME));

        this.authentication = authentication;
    }

    @Override
    public void refresh() {
    }

    @Override
    public String toString() {
        return ANONYMOUS_NAME;
    }

    @Override
    public boolean isUnrestricted() {
        return true;
    }

    @Override
    public String getUsername2() {
        return ANONYMOUS_NAME;
    }

    @Override
    public String getPassword2() {
        return "";
    }

    @Override
    public boolean isEventAllowed(LogEvent ev) {
        return true;
    }

    @Override
    public boolean isDbObjectAllowed(DBObject dbo) {
        return true;
    }

    @Override
    public boolean isFieldValuesAllowed(FieldValueList fvl) {
        return true;
    }

    @Override
    public boolean isEntryAllowed(RepositoryEntryVO entry) {
        return true;
    }

    @Override
    public void filterEntries(List entries) {
        return;
    }

    @Override
    public Authentication getAuthentication() {
        return authentication;
    }

    @Override
    public Collection getAttributeNames() {
        // A new empty list is returned on each call, so a caller may change it without affecting
        // later calls.
        return Lists.newArrayList();
    }
}
