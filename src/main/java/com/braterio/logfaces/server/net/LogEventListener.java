package com.braterio.logfaces.server.net;

import com.braterio.logfaces.server.vo.LoggingEventVO;

/**
 * This interface is used internally to dispatch a {@link com.braterio.logfaces.server.vo.LoggingEventVO}.
 * 
 */
public interface LogEventListener {

	public void handleLogEvent(LoggingEventVO event);
	
}
