package com.braterio.logfaces.server.access;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.ConfigManager;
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
public class AccessControl implements Lifecycle {
    private static AccessControl instance;

    private boolean initialized;
    private ConfigManager config;
    private Map rules;

    /**
     * Created on first use. start must run before createFilter or the group methods.
     */
    public static AccessControl getInstance() {
        if (instance == null) {
            instance = new AccessControl();
        }

        return instance;
    }

    @Override
    public void start() {
        if (initialized) {
            return;
        }

        this.config = ConfigManager.getInstance();
        // Keys are lower-case role names; every lookup here lower-cases the given name.
        this.rules = this.config.getRoleFilters();

        initialized = true;
    }

    @Override
    public void stop() {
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
    public AccessFilter createFilter(Authentication authentication) {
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

    public AccessFilter getFilter(Authentication authentication) {
        return createFilter(authentication);
    }

    public Map<String, CriteriaFilter> getFilters() {
        return rules;
    }

    public Map getRoleFilters() {
        return getFilters();
    }

    public boolean hasGroup(String name) {
        return rules.containsKey(name.toLowerCase());
    }

    public CriteriaFilter getFilter(String name) {
        return (CriteriaFilter) rules.get(name.toLowerCase());
    }

    public void setGroupCriteria(String name, CriteriaFilter filter) {
        rules.put(name.toLowerCase(), filter);
    }

    public void removeGroup(String name) {
        rules.remove(name.toLowerCase());
    }

    public void clearGroups() {
        rules.clear();
    }

    /**
     * Follows the current key order. An out-of-range index returns "" instead of throwing.
     */
    public String getGroupName(int index) {
        List list = Lists.newArrayList(rules.keySet());

        return index >= 0 && index < list.size() ? (String) list.get(index) : "";
    }

    public List<String> getGroups(AccessFilter access) {
        List<String> retList = Lists.newArrayList();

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
