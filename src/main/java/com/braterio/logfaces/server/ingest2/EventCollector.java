/*
 * Collects every event handed to onEvent into an in-memory list, which getEvents returns directly.
 * The other Detector members are no-ops or fixed values, so the collector accepts everything, has
 * no filter, has no overflow handler and reports priority 0.
 */
package com.braterio.logfaces.server.ingest2;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.util.List;

public class EventCollector implements com.braterio.logfaces.server.core.Detector {

  /**
   * The list grows without bound, because reset does not clear it. Callers get this same list, so
   * changes they make alter what is stored.
   */
  private List events = Lists.newArrayList();

  @Override
  public String getName() {
    return null;
  }

  public boolean accepts(LogEvent event) {
    return true;
  }

  @Override
  public void onEvent(LogEvent event) {
    this.events.add(event);
  }

  public void reset() {}

  public int getPriority() {
    return 0;
  }

  public void setPriority(int priority) {}

  public void setOverflowHandler(com.braterio.logfaces.server.core.OverflowHandler handler) {}

  public com.braterio.logfaces.server.core.OverflowHandler getOverflowHandler() {
    return null;
  }

  public void activate() {}

  public void deactivate() {}

  public void setFilter(CriteriaFilter filter) {}

  @Override
  public CriteriaFilter getFilter() {
    return null;
  }

  public boolean isEnabled() {
    // Reports itself disabled, but onEvent still stores whatever it is given.
    return false;
  }

  public List getEvents() {
    return this.events;
  }
}
