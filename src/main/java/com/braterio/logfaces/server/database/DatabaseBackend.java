/*
 * Contract for the backend that DatabaseManager2 starts, stops and flushes, and that it reloads
 * and switches active or inactive during connection recovery.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.core.LogEventDispatcher;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

public interface DatabaseBackend {

	void start();

	void stop();

	void flush();

	void clear();

	boolean isRunning();

	boolean isEnabled();

	void setLimit(int maxLimit);

	CriteriaFilter getFilter();

	void setFilter(CriteriaFilter filter);

	void reload();

	void setActive(boolean b);

	LogEventDispatcher getStatistics();

}
