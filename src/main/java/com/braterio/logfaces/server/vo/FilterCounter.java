package com.braterio.logfaces.server.vo;

import java.io.Serializable;

/**
 * Number of events one filter of a perspective has matched since the last reset.
 */
public class FilterCounter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int filterId;
	private int count;

	public FilterCounter(int filterId) {
		this.filterId = filterId;
	}

	public synchronized void add(int n) {
		count += n;
	}

	public synchronized int getCount() {
		return count;
	}

	public synchronized void reset() {
		count = 0;
	}

	public int getFilterId() {
		return filterId;
	}
}
