package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.OverflowHandler;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

/**
 * The perspective that takes routed events and commits them to the storage.
 */
public interface DatabaseBound extends Lifecycle {

	boolean isRunning();

	/** storage is lost: events go to the overflow until finishRecovery */
	void startRecovery();

	void finishRecovery(boolean success);

	OverflowHandler getOverflow();

	CriteriaFilter getFilter();

	void setFilter(CriteriaFilter filter);

	void setBufferSize(int bufferSize);

	/** commits what is buffered */
	void flush();
}
