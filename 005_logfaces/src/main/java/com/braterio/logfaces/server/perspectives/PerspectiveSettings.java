package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.access.Role;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.vo.LoggingEventVO;

/**
 * Encapsulates customized perspective settings.
 */

public class PerspectiveSettings {

	/** criteria to apply on the perspective */
	private CriteriaFilter criteria;

	/** user's role */
	private Role role;

	/**
	 * assert event with current settings.
	 */
	public synchronized boolean assertEvent(LoggingEventVO event) {
		// The role is checked first, then the criteria. A null role skips authorization. Null
		// criteria or an empty rule list reject every event, so a filter with rules must be set
		// before anything passes.
		if (((role != null) && !role.authorize(event)) || !hasCriteria()) {
			return false;
		}

		return criteria.qualify(event);
	}

	/**
	 * returns role
	 */
	public Role getRole() {
		return role;
	}

	/**
	 * set role
	 */
	public void setRole(Role role) {
		this.role = role;
	}

	/**
	 * returns criteria filter
	 */
	public CriteriaFilter getCriteria() {
		return criteria;
	}

	/**
	 * set criteria filter
	 */
	public synchronized void setCriteria(CriteriaFilter criteria) {
		this.criteria = criteria;
		if (criteria != null) {
			// prepare() runs under the same lock as assertEvent, so assertEvent never uses a
			// filter set here before it has been prepared.
			criteria.prepare();
		}
	}

	/**
	 * returns true if criteria exist
	 * 
	 * @return true if has criteria with non-empty rules
	 */
	public boolean hasCriteria() {
		if (criteria == null){
			return false;
		}
		
		return criteria.getRules().size() > 0;
	}
}
