/*
 * Creates LDAP context sources that, for an "ldaps" URL, connect through the application's SSL
 * socket factory. The single-URL constructor picks the SSL strategy, and the overridden setter
 * records whichever strategy is set. getAuthenticatedEnv uses that record to add the socket
 * factory class to the environment of each authenticated context.
 */
package com.braterio.logfaces.server.access;

import com.braterio.logfaces.server.util.LfsSSLSocketFactory;

import java.util.Hashtable;
import java.util.List;

import org.springframework.ldap.core.support.DirContextAuthenticationStrategy;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;

/**
 * Ldap context source that uses the custom SSL socket factory for ldaps URLs.
 */
public class LdapContextSource extends DefaultSpringSecurityContextSource {
    private DirContextAuthenticationStrategy authenticationStrategy;

    public LdapContextSource(String providerUrl) {
        super(providerUrl);

        if (providerUrl.startsWith("ldaps")) {
            setAuthenticationStrategy(new SslDirContextAuthenticationStrategy(this));
        }
    }

    /**
     * No SSL strategy is chosen here, whatever the scheme of the URLs.
     */
    public LdapContextSource(List providerUrls, String rootDn) {
        super(providerUrls, rootDn);
    }

    @Override
    public void setAuthenticationStrategy(DirContextAuthenticationStrategy authenticationStrategy) {
        super.setAuthenticationStrategy(authenticationStrategy);

        // Kept locally so that getAuthenticatedEnv can test the strategy's type.
        this.authenticationStrategy = authenticationStrategy;
    }

    @Override
    protected Hashtable getAuthenticatedEnv(String userDn, String password) {
        Hashtable env = super.getAuthenticatedEnv(userDn, password);

        if (authenticationStrategy instanceof SslDirContextAuthenticationStrategy) {
            env.put("java.naming.ldap.factory.socket", LfsSSLSocketFactory.class.getName());
        }

        return env;
    }

}
