package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum HostLookup {
	standard, ip, dns;

	/**
	 * Lists the modes in declaration order.
	 */
	public static List lookupNames() {
		return Lists.newArrayList(standard.toString(), ip.toString(), dns.toString());
	}
}
