/*
 * Contract for acting on a trigger together with its matched events.
 */
package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.vo.TriggerVO;

import java.util.List;

public interface TriggerDispatcher  
{
	public void fire(TriggerVO trigger, List<LogEvent> matchedEvents);
}
