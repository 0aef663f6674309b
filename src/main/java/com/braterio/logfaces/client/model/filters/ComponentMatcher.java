/*
 * Tests the component name resolved for a LoggingEventVO against a regex, where is keeps the
 * result and any other operation negates it, and renders the condition as text.
 */
package com.braterio.logfaces.client.model.filters;

import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.apache.commons.lang3.Strings;

public class ComponentMatcher implements LogEventMatcher {

  private Operation operation;
  private String    component;
  private boolean   enabled = true;

  public ComponentMatcher(Operation operation, String component) {
    this.operation = operation;
    this.component = component;
  }

  @Override
  public boolean match(LogEvent event) {
    // Enabled is checked before the type test, so a disabled matcher passes every event, including
    // ones that are not LoggingEventVO.
    if (!enabled) {
      return true;
    }
    if (!(event instanceof LoggingEventVO)) {
      return false;
    }
    LoggingEventVO item = (LoggingEventVO) event;
    // The component comes from the shared ComponentsModel instance, and matches needs the whole
    // name to fit the pattern.
    String c = ComponentsModel.getInstance().getComponent(item);
    if (operation.equals(Operation.is)) {
      return c.matches(component);
    } else {
      return !c.matches(component);
    }
  }

  @Override
  public Operation getOperation() {
    return operation;
  }

  @Override
  public String toString() {
    String componentValue = component.toString();
    // Strips the \Q and \E regex quoting for display only when both occur.
    if (componentValue.contains("\\Q") && componentValue.contains("\\E")) {
      componentValue = Strings.CS.remove(componentValue, "\\Q");
      componentValue = Strings.CS.remove(componentValue, "\\E");
    }
    return String.format("component %s '%s'",
        operation.equals(Operation.is) ? "is" : "is not", componentValue);
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

}
