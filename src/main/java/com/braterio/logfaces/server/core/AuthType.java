/*
 * Authentication modes; the is-methods test which one applies, and isEnabled means any mode but
 * none.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum AuthType {
	none, simple, ldap;

	public boolean isSimple() {
		return equals(simple);
	}

	public boolean isLdap() {
		return equals(ldap);
	}

	public boolean isNone() {
		return equals(none);
	}

	/**
	 * No authentication: every client gets in without a login.
	 */
	public boolean isAnonymous() {
		return isNone();
	}

	public boolean isEnabled() {
		return !isNone();
	}

	/**
	 * Lists the mode names in declaration order: none, simple, ldap.
	 */
	public static List options() {
		List l = Lists.newArrayList();
		AuthType fmt[] = AuthType.values();
		for (AuthType f : fmt) {
			l.add(f.name());
		}
		return l;
	}
}
