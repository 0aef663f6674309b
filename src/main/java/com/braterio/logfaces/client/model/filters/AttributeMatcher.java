/*
 * Tests one attribute of a LoggingEventVO against a stored value and renders the condition as
 * readable text. match chooses the comparison by attribute: a full-string regex on domain, host,
 * logger and thread names, a wildcard test on the message, a numeric threshold on the level and
 * equality on the thrown flag. The is operation keeps the result and any other operation negates
 * it, except for the level test, which ignores the operation.
 */
package com.braterio.logfaces.client.model.filters;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.WildCardMatcher;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Objects;

import org.apache.commons.lang3.Strings;

public class AttributeMatcher implements LogEventMatcher {

  private WildCardMatcher wildcards = new WildCardMatcher();
  private EventAttribute  attribute;
  private Operation       operation;
  private Object          value;
  /**
   * A disabled matcher passes every LoggingEventVO, so switching a condition off keeps it in the
   * filter without rejecting anything.
   */
  private boolean         enabled   = true;

  public AttributeMatcher(EventAttribute attribute, Operation operation,
      Object value) {
    this.attribute = attribute;
    this.operation = operation;
    this.value = value;
  }

  /**
   * Builds a message condition with an empty pattern; setValue can supply the real pattern
   * afterwards.
   */
  public AttributeMatcher(Operation operation) {
    this.attribute = EventAttribute.message;
    this.operation = operation;
    this.value = "";
  }

  @Override
  public boolean match(LogEvent event) {
    // The type check runs before the enabled check, so even a disabled matcher rejects events of
    // any other LogEvent type.
    if (!(event instanceof LoggingEventVO)) {
      return false;
    }
    if (!enabled) {
      return true;
    }
    LoggingEventVO item = (LoggingEventVO) event;
    switch (attribute) {
      case domainName:
        if (operation.equals(Operation.is)) {
          // String.matches needs the whole name to fit the regex; a null name is tested as the
          // empty string.
          return Objects.toString(item.getDomainName(), "").matches(value.toString());
        } else {
          return !Objects.toString(item.getDomainName(), "").matches(value.toString());
        }
      case hostName:
        if (operation.equals(Operation.is)) {
          return Objects.toString(item.getHostName(), "").matches(value.toString());
        } else {
          return !Objects.toString(item.getHostName(), "").matches(value.toString());
        }
      case loggerName:
        if (operation.equals(Operation.is)) {
          return item.getLoggerName().matches(value.toString());
        } else {
          return !item.getLoggerName().matches(value.toString());
        }
      case loggerLevel:
        // Passes events whose integer level is at or above the stored one, e.g. value "3" passes
        // levels 3 and 5 and rejects 2; the operation is not consulted.
        return item.getLoggerLevel() >= Integer.parseInt(value.toString());
      case message:
        if (operation.equals(Operation.is)) {
          // The message goes through WildCardMatcher with the stored pattern rather than through a
          // regex.
          return wildcards.matches(item.getMessage(), value.toString());
        } else {
          return !wildcards.matches(item.getMessage(), value.toString());
        }
      case threadName:
        if (operation.equals(Operation.is)) {
          return Objects.toString(item.getThreadName(), "").matches(value.toString());
        } else {
          return !Objects.toString(item.getThreadName(), "").matches(value.toString());
        }
      case thrown:
        if (operation.equals(Operation.is)) {
          // The value is compared with equals against the thrown flag, so it must be a Boolean
          // such as the one setFocus supplies for the thrown column.
          return value.equals(item.isThrown());
        } else {
          return !value.equals(item.isThrown());
        }
    }
    // Reached only for an attribute with no case above, which never matches.
    return false;
  }

  @Override
  public String toString() {
    // Level and thrown conditions get fixed phrasing that leaves out the operation.
    if (attribute == EventAttribute.loggerLevel) {
      return String.format("severity level is or above '%s'",
          LfsLevel.toLevel(Integer.parseInt(value.toString())));
    } else if (attribute == EventAttribute.thrown) {
      return "only thrown exceptions";
    }
    String stringValue = value.toString();
    // The regex quote markers are stripped for display only when both occur, e.g. \Qa.b\E shows as
    // a.b.
    if (stringValue.contains("\\Q") && stringValue.contains("\\E")) {
      stringValue = Strings.CS.remove(stringValue, "\\Q");
      stringValue = Strings.CS.remove(stringValue, "\\E");
    }
    return String.format("%s %s '%s'", attribute,
        operation.equals(Operation.is) ? "is" : "is not", stringValue);
  }

  @Override
  public Operation getOperation() {
    return operation;
  }

  public EventAttribute getAttribute() {
    return attribute;
  }

  public void setAttribute(EventAttribute attribute) {
    this.attribute = attribute;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public void setOperation(Operation operation) {
    this.operation = operation;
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
