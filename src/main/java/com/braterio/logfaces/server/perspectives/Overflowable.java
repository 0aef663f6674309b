package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.vo.LoggingEventVO;

/**
 * Interface to disk overflow buffer.
 */

public interface Overflowable {

	/**
	 * initialize overflow buffer
	 */
	void initialize();

	/**
	 * destroy overflow buffer
	 */
	void terminate();

	/**
	 * save event into buffer
	 */
	void put(LoggingEventVO event);

	/**
	 * size of buffer.
	 */
	long getSize();
}
