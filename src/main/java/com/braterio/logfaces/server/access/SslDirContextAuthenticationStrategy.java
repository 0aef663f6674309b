/*
 * Performs simple LDAP authentication that also names the application's SSL socket factory in the
 * JNDI environment before the base class adds the user's credentials. LdapContextSource installs
 * it for "ldaps" URLs.
 */
package com.braterio.logfaces.server.access;

import com.braterio.logfaces.server.util.LfsSSLSocketFactory;

import java.util.Hashtable;

import org.springframework.ldap.core.support.SimpleDirContextAuthenticationStrategy;

/**
 * Authentication strategy that sets the custom SSL socket factory
 */
class SslDirContextAuthenticationStrategy extends SimpleDirContextAuthenticationStrategy {
    final LdapContextSource contextSource;

    SslDirContextAuthenticationStrategy(LdapContextSource source) {
        this.contextSource = source;
    }

    @Override
    public void setupEnvironment(Hashtable env, String userDn, String password) {
        env.put("java.naming.ldap.factory.socket", LfsSSLSocketFactory.class.getName());

        super.setupEnvironment(env, userDn, password);
    }
}
