package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.vo.LoggingEventVO;

/**
 * Receives events that have passed a perspective's filters; implementations decide where each
 * event goes.
 */
public interface EventDispatcherAdapter {

	/**
	 * Send event to consumer after perspective filters applied.
	 * 
	 * @param event
	 *            event to dispatch
	 */

	public void dispatchEvent(LoggingEventVO event);

}
