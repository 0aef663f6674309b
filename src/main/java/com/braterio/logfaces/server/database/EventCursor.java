package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.access.AccessFilter;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A query session over stored events. Criteria maps are read by QueryParams.
 */
public interface EventCursor {

	String getName();

	void setAccessFilter(AccessFilter filter);

	/** runs the query and returns its first page, null when nothing matches */
	List queryPage(Map criteria, int pageSize, int limit);

	/** the page after the last one returned, null at the end */
	List nextBatch();

	List previous();

	List first(int count);

	List last();

	int count();

	boolean isExhausted();

	/** distribution of the matching events (StatVO list) */
	List query(Map criteria);

	/** matching events as JSON lines */
	InputStream openStream(Map criteria);

	/** one attribute of one event */
	Object queryOne(Object id, String attribute);

	void close();
}
