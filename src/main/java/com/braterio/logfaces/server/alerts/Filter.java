/*
 * Contract for matching a log event against a filter entry, with access to the entry that
 * configures it.
 */
package com.braterio.logfaces.server.alerts;

import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;

public interface Filter {
  public abstract FilterEntryVO getEntry();
  public abstract void setEntry(FilterEntryVO filterEntryVO);
  public abstract boolean matches(LoggingEventVO event);
}
