package com.braterio.logfaces.server.admin;

import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;

/**
 * Maps an LDAP entry to its common name.
 */
class AuthenticationUpdateControllerMapper implements AttributesMapper {
	public Object mapFromAttributes(Attributes attrs) throws javax.naming.NamingException {
		// Attributes.get returns null for a missing attribute, so an entry without cn throws
		// NullPointerException. The user search requires cn; the group search does not.
		return (String) attrs.get("cn").get();
	}
}
