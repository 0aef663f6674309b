package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.core.OverflowHandler;
import com.braterio.logfaces.server.database.DatabaseBound;

/**
 * A DatabaseBound that does nothing: it is never active or running. getCriteria returns a new
 * JexlCriteria on every call, and getStatus returns null.
 */
public class NullDatabasePerspective implements DatabaseBound {

	@Override
	public void start4() {}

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
	public CriteriaFilter getCriteria() {
		return new JexlCriteria();
	}

	@Override
	public void setCriteria(CriteriaFilter filter) {}

	@Override
	public void recover() {}

	@Override
	public void onRecoveryResult(boolean success) {}

	@Override
	public OverflowHandler getStatus() {
		return null;
	}

}
