/*
 * Contract for filtering log events: conditions are added as attribute, operation and value
 * triples, and pass tests each event.
 */
package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Operation;

public interface LogViewFilter {

	public boolean pass(LogEvent event);

	public void addCondition(EventAttribute attribute, Operation operation, Object value);

	public void reset();

}
