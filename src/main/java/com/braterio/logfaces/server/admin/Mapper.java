package com.braterio.logfaces.server.admin;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;

/**
 * Maps an LDAP entry found while the security tab tries LDAP settings to its common name, logging
 * what the directory returns under the controller's logger.
 */
class Mapper implements AttributesMapper<String> {

	private final SecurityTabController owner;

	Mapper(SecurityTabController owner) {
		this.owner = owner;
	}

	@Override
	public String mapFromAttributes(Attributes attrs) throws NamingException {
		Attribute cn = attrs.get("cn");
		String name = cn != null ? (String) cn.get() : null;
		owner.log.debug("directory entry: {}", name);
		return name;
	}
}
