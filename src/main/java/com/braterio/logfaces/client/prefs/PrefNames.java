/*
 * Preference keys for domain, package and host filters, each string equal to its name.
 */
package com.braterio.logfaces.client.prefs;

public interface PrefNames 
{
    public static final String REPO_DOMAIN_FILTER  = "REPO_DOMAIN_FILTER";
    public static final String REPO_PACKAGE_FILTER = "REPO_PACKAGE_FILTER";
    public static final String HOST_FILTER         = "HOST_FILTER";
}
