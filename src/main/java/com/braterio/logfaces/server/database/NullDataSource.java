/*
 * An EventDataSource with no data behind it: each lookup and query returns null, count returns 0,
 * isEmpty returns false, and reset and setAccessFilter do nothing.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.access.Authorization;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class NullDataSource implements EventDataSource {

	@Override
	public String getName() {
		return null;
	}

	@Override
	public List query(Map params) {
		return null;
	}
	
	@Override
	public List queryPage(Map params, int page, int pageSize) {
		return null;
	}

	@Override
	public InputStream export(Map params) {
		// Returns null rather than an empty stream.
		return null;
	}

	@Override
	public int count() {
		return 0;
	}

	@Override
	public List getFieldNames() {
		return null;
	}

	@Override
	public List getColumnNames() {
		return null;
	}

	@Override
	public List getTopValues(int top) {
		return null;
	}

	@Override
	public List getSummary() {
		return null;
	}

	@Override
	public void reset() {
	}

	@Override
	public Object getValue2(Object id, String field) {
		return null;
	}

	@Override
	public void setAccessFilter(Authorization restriction) {
	}

	@Override
	public boolean isEmpty() {
		// Returns false although no rows exist, while getFieldNames still returns null.
		return false;
	}

	
}
