/*
 * Stands in as the EventCursor when no storage is configured: paging calls return null, as at the
 * end of results, while query and openStream return empty results.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.access.AccessFilter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The cursor while no storage is configured: every query finds nothing.
 */
public class NullEventCursor implements EventCursor {

	@Override
	public String getName() {
		return "none";
	}

	@Override
	public void setAccessFilter(AccessFilter filter) {
	}

	@Override
	public List queryPage(Map criteria, int pageSize, int limit) {
		// Null, the interface's result for no match, rather than an empty list.
		return null;
	}

	@Override
	public List nextBatch() {
		return null;
	}

	@Override
	public List previous() {
		return null;
	}

	@Override
	public List first(int count) {
		return null;
	}

	@Override
	public List last() {
		return null;
	}

	@Override
	public int count() {
		return 0;
	}

	@Override
	public boolean isExhausted() {
		// Always true, so a caller that pages until exhaustion stops at once.
		return true;
	}

	@Override
	public List query(Map criteria) {
		return Collections.emptyList();
	}

	@Override
	public InputStream openStream(Map criteria) {
		// An empty stream, so the reader sees end of input on its first read.
		return new ByteArrayInputStream(new byte[0]);
	}

	@Override
	public Object queryOne(Object id, String attribute) {
		return null;
	}

	@Override
	public void close() {
	}
}
