/*
 * Limits what an authenticated user sees of the log data to what its access filters allow. init
 * reads the flag from c.a().z() and, when it is set, builds one b per string that c.a().g()
 * returns for each granted authority. Both authorize methods keep an entry when any filter's
 * a(domainName, loggerName) returns true. init, both authorize methods and getAccessFilters are
 * synchronized, so a repeated init never overlaps a filtering pass.
 */
package com.braterio.logfaces.server.access;

import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.StringUtils;

/**
 * Role of an authenticated user, holding its authentication along with the
 * access filters collected from its granted authorities.
 */
public class ProtectedRole implements d {

	private Authentication authentication;

	private Collection filters;

	private boolean authorize;

	public ProtectedRole(Authentication authentication) {
		this.authentication = authentication;
		this.filters = new HashSet<b>();
		// Called here so the filters exist before the first authorize call; calling init again
		// later rebuilds them from the current settings.
		init();
	}

	public synchronized void init() {
		com.braterio.logfaces.server.conf.c app = com.braterio.logfaces.server.conf.c.a();

		authorize = app.z();

		// Cleared first so a repeated init replaces the filters instead of adding to them; with
		// the flag off the set stays empty.
		filters.clear();
		if (authorize) {
			// build access filters from incoming authentication object
			Collection authorities = authentication.getAuthorities();
			for (Iterator it = authorities.iterator(); it.hasNext();) {
				GrantedAuthority gr = (GrantedAuthority) it.next();
				Set ufs = app.g(gr.getAuthority());
				for (Iterator jit = ufs.iterator(); jit.hasNext();) {
					String filt = (String) jit.next();
					filters.add(new b(filt));
				}
			}
		}
	}
	
	public String toString() {
		if(authentication == null) {
			return "unknown";
		}
		return "[" + authentication.getName() + "], authorities: " + StringUtils.collectionToDelimitedString(authentication.getAuthorities(), ",");
	}

	/**
	 * Filter single incoming log entity.
	 * 
	 * @param logData
	 * @return
	 */
	public synchronized boolean authorize(LoggingEventVO logData) {
		// With authorization off every event passes, null included.
		if (!authorize) {
			return true;
		}

		if (logData == null) {
			return false;
		}

		for (Iterator it = filters.iterator(); it.hasNext();) {
			b uf = (b) it.next();
			if (uf.a(logData.getDomainName(), logData.getLoggerName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Filter incoming list of log entities, remove each entry that doesn't pass
	 * the matching process.
	 * 
	 * @param data
	 */
	public synchronized void authorize(List data) {
		if (!authorize) {
			return;
		}

		// Filtering is on but nothing was granted, so no entry could match and the whole list is
		// emptied.
		if (filters.size() == 0) {
			// authorization enabled, no filters
			data.clear();
			return;
		}

		// Rejected entries are collected and removed after the loop, so the list is not changed
		// while its iterator runs; every element must be a RepositoryEntryVO.
		Set removeProposed = new HashSet();
		for (Iterator it = data.iterator(); it.hasNext();) {
			RepositoryEntryVO reVO = (RepositoryEntryVO) it.next();

			boolean keep = false;
			for (Iterator filIt = filters.iterator(); filIt.hasNext();) {
				b uf = (b) filIt.next();
				if (uf.a(reVO.getDomainName(), reVO.getLoggerName())) {
					keep = true;
					break;
				}
			}
			if (!keep) {
				removeProposed.add(reVO);
			}
		}
		data.removeAll(removeProposed);
	}

	public Authentication getAuthentication() {
		return authentication;
	}

	public synchronized Collection getAccessFilters() {
		return filters;
	}

}
