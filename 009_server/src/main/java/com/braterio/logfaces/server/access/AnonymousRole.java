package com.braterio.logfaces.server.access;

import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;

/**
 * Role of anonymous users, holding an anonymous authentication and granting
 * access to all log data.
 */
public class AnonymousRole implements d {

	private Authentication authentication;

	/**
	 * No filtering applied, every log entity passes.
	 * 
	 * @param logData
	 * @return always true
	 */
	public boolean authorize(LoggingEventVO logData) {
		return true;
	}

	/**
	 * Filter process skipped, access allowed for all data
	 * 
	 * @param data
	 */
	public void authorize(List data) {
	}

	public AnonymousRole() {
		List<GrantedAuthority> gas = new ArrayList<GrantedAuthority>();
		gas.add(new GrantedAuthorityImpl("anonymous"));
		// The token key and its single authority are both "anonymous", and a fresh Object serves
		// as the principal.
		this.authentication = new AnonymousAuthenticationToken("anonymous", new Object(), gas);
	}

	public void authrorize(Map logs) {
	}

	public Authentication getAuthentication() {
		return authentication;
	}

	/**
	 * A new empty set on every call, so this role reports no filters and changes to the result are
	 * not kept.
	 */
	public Collection getAccessFilters() {
		return new HashSet();
	}

	public void init() {
	}

	public String toString() {
		return "anonymous";
	}
}
