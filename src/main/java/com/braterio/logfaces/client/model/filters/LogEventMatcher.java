/*
 * Contract for one event condition: its match test, the operation it was built with and an on/off
 * flag.
 */
package com.braterio.logfaces.client.model.filters;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.Operation;

public interface LogEventMatcher {

  public boolean match(LogEvent event);

  public Operation getOperation();

  public boolean isEnabled();

  public void setEnabled(boolean enabled);

}
