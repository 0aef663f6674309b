package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.core.OverflowHandler;
import com.braterio.logfaces.server.database.DatabaseBound;

/**
 * A DatabaseBound that does nothing: it is never active or running. getFilter returns a new
 * JexlCriteria on every call, and getOverflow returns null.
 */
public class NullDatabasePerspective implements DatabaseBound {

	@Override
	public void start() {}

	@Override
	public void stop() {}

	@Override
	public void restart() {}

	@Override
	public void flush() {}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public void setBufferSize(int bufferSize) {}
	
	@Override
	public CriteriaFilter getFilter() {
		return new JexlCriteria();
	}

	@Override
	public void setFilter(CriteriaFilter filter) {}

	@Override
	public void startRecovery() {}

	@Override
	public void finishRecovery(boolean success) {}

	@Override
	public OverflowHandler getOverflow() {
		return null;
	}

}
