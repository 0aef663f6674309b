package com.braterio.logfaces.server.access;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.AuthType;
import com.braterio.logfaces.server.util.Password;

import org.apache.commons.lang3.StringUtils;

/**
 * Verifies provided admin credentials against the realm manager
 */
public class CredentialVerifier {
    private static CredentialVerifier instance;

    private CredentialVerifier() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CredentialVerifier getInstance() {
        if (instance == null) {
            instance = new CredentialVerifier();
        }

        return instance;
    }

    public boolean checkEncodedCredentials(String encoded) {
        String plain = Password.deobfuscate(encoded);

        if (plain == null || plain.isEmpty()) {
            return false;
        }

        // A limit of 2 splits at the first colon only, so "admin:a:b" gives user "admin" and
        // password "a:b"; text without a colon fails.
        String[] parts = plain.split(":", 2);

        if (parts == null || parts.length != 2) {
            return false;
        }

        return checkCredentials(parts[0], parts[1]);
    }

    public boolean checkCredentials(String username, String password) {
        try {
            if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                return false;
            }

            // Admin delegation selects LDAP login, otherwise simple login is used; a non-null
            // login result means success.
            boolean isLdap = ConfigManager.getInstance().isAdminDelegate();

            // The login takes the password encoded, as clients send it.
            return AccessGroups.getInstance().loginWithType(isLdap ? AuthType.ldap : AuthType.simple, username,
                    Password.encode(password)) != null;
        } catch (Exception e) {
            // Any failure during lookup or login counts as rejected credentials rather than
            // propagating.
            return false;
        }
    }

}
