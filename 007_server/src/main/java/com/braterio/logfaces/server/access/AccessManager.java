package com.braterio.logfaces.server.access;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * This class is responsible for converting current authentication instance into matching access filter.
 */
public class AccessManager implements Lifecycle {
    private static AccessManager instance;

    private boolean initialized;
    private ServerConfig config;
    private Map rules;

    /**
     * Created on first use. start3 must run before createAccess or the rule methods.
     */
    public static AccessManager getInstance() {
        if (instance == null) {
            instance = new AccessManager();
        }

        return instance;
    }

    @Override
    public void start3() {
        if (initialized) {
            return;
        }

        this.config = ServerConfig.getInstance();
        // Keys are lower-case role names; every lookup here lower-cases the given name.
        this.rules = this.config.getRoleCriteria();

        initialized = true;
    }

    @Override
    public void stop3() {
        initialized = false;
    }

    @Override
    public void restart() {

    }

    @Override
    public boolean isActive() {
        return initialized;
    }

    /**
     * Order matters. Not started always throws, even with authorization off. With authorization
     * off, even a null authentication gets anonymous access. A null authentication is rejected
     * only when authorization is on.
     */
    public Authorization createAccess(Authentication authentication) {
        if (!initialized) {
            throw new IllegalAccessError("not initialized");
        } else if (!config.isAuthorization()) {
            return new AnonymousAccess(authentication);
        } else if (authentication == null) {
            throw new IllegalAccessError("not authorized");
        }

        CriteriaFilter result = new JexlCriteria();

        // Rules of every matching role are merged into one filter. A user with no configured roles
        // gets an empty filter, and FilteredAccess then denies every repository entry.
        for (GrantedAuthority authority : (Collection<GrantedAuthority>) authentication.getAuthorities()) {
            CriteriaFilter rule = (CriteriaFilter) rules.get(authority.getAuthority().toLowerCase());

            if (rule != null) {
                result.addRules(rule.getRules());
            }
        }

        return new FilteredAccess(authentication, result);
    }

    public Map getRulesMap() {
        return rules;
    }

    public boolean hasRules(String name) {
        return rules.containsKey(name.toLowerCase());
    }

    public CriteriaFilter getRules(String name) {
        return (CriteriaFilter) rules.get(name.toLowerCase());
    }

    public void putRules(String name, CriteriaFilter filter) {
        rules.put(name.toLowerCase(), filter);
    }

    public void removeRules(String name) {
        rules.remove(name.toLowerCase());
    }

    public void clearRules() {
        rules.clear();
    }

    /**
     * Follows the current key order. An out-of-range index returns "" instead of throwing.
     */
    public String getRuleName(int index) {
        List list = Lists.newArrayList(rules.keySet());

        return index >= 0 && index < list.size() ? (String) list.get(index) : "";
    }

    public List getMatchingAuthorities(Authorization access) {
        List retList = Lists.newArrayList();

        // Collect the authorities (roles) that have rules configured.
        for (GrantedAuthority authority : (Collection<GrantedAuthority>) access.getAuthentication().getAuthorities()) {
            String roleName = authority.getAuthority();

            if (rules.containsKey(roleName.toLowerCase())) {
                // The original case of the role name is kept in the result.
                retList.add(roleName);
            }
        }

        return retList;
    }
}
