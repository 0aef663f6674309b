/*
 * Tests one named property of any LogEvent against a regex, treats a missing property as
 * satisfying only a negated condition, and renders the condition as text.
 */
package com.braterio.logfaces.client.model.filters;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.Operation;

import org.apache.commons.lang3.Strings;

public class PropertyMatcher implements LogEventMatcher {

  private Operation operation;
  private String    name;
  private String    value;
  private boolean   enabled = true;

  public PropertyMatcher(Operation operation, String name, String value) {
    super();
    this.operation = operation;
    this.name = name;
    this.value = value;
  }

  @Override
  public boolean match(LogEvent event) {
    // A disabled matcher passes every event, and no event type check is made here.
    if (!enabled) {
      return true;
    }
    // The property value is read as a String, so a non-String property throws ClassCastException.
    String v = event.getProperties().get(name);
    if (v == null) {
      // An absent property fails is and passes any other operation, e.g. an event without tags
      // passes the condition tags is not x.
      return !operation.equals(Operation.is);
    }
    if (operation.equals(Operation.is)) {
      // matches needs the whole property value to fit the pattern.
      return v.matches(value);
    } else {
      return !v.matches(value);
    }
  }

  @Override
  public Operation getOperation() {
    return operation;
  }

  @Override
  public String toString() {
    String stringValue = value.toString();
    // Both \Q and \E must appear before either one is stripped for display.
    if (stringValue.contains("\\Q") && stringValue.contains("\\E")) {
      stringValue = Strings.CS.remove(stringValue, "\\Q");
      stringValue = Strings.CS.remove(stringValue, "\\E");
    }
    return String.format("%s %s '%s'", name,
        operation.equals(Operation.is) ? "is" : "is not", stringValue);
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
