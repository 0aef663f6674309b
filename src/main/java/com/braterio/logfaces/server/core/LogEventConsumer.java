package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.criteria.CriteriaFilter;

/**
 * Takes log events handed on by a producer: the ones that pass its criteria are queued and worked
 * off; when the queue is full they spill into its overflow. It can be paused and resumed.
 */
public interface LogEventConsumer {

	String getName();

	int getQueueSize();

	void setQueueSize(int size);

	void pause();

	void resume();

	void setCriteria(CriteriaFilter criteria);

	CriteriaFilter getCriteria();

	boolean hasCriteria();

	LogOverflow getOverflow();

	void setOverflow(LogOverflow overflow);

	/** True when the event passes the consumer's criteria. */
	boolean assertEvent(LogEvent event);

	void handleLogEvent(LogEvent event) throws Exception;

	/** Works off what is queued. */
	void flush() throws Exception;
}
