/*
 * Holds filter conditions in two lists split by operation and admits an event only when every
 * condition matches it. setFocus turns a column and its cell text into an is condition and passes
 * it to addMatcher, which routes it to focus or hides. pass walks hides first, then focus, and
 * stops at the first failure.
 */
package com.braterio.logfaces.client.model.filters;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Columns;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.util.List;

public class LogViewFilterImpl implements LogViewFilter {

  /**
   * Holds conditions with the is operation; hides holds those with any other operation.
   */
  private List<LogEventMatcher> focus = Lists.newArrayList();
  private List<LogEventMatcher> hides = Lists.newArrayList();

  public boolean pass(LogEvent item) {
    for (LogEventMatcher filter : hides) {
      if (!filter.match(item)) {
        return false;
      }
    }
    for (LogEventMatcher filter : focus) {
      if (!filter.match(item)) {
        return false;
      }
    }
    // With both lists empty, every event passes.
    return true;
  }

  public void setFocus(int columnIndex, String filterData) {
    LogEventMatcher matcher = null;
    switch (columnIndex) {
      case Columns.COL_SEVERITY: // level
        matcher = new AttributeMatcher(EventAttribute.loggerLevel, Operation.is,
            filterData == null ? LfsLevel.ALL.intLevel()
                : LfsLevel.toLevel(filterData).intLevel());
        break;
      case Columns.COL_TAG: // tags
        matcher = new PropertyMatcher(Operation.is, "tags", filterData);
        break;
      case Columns.COL_HOST: // host
        matcher = new AttributeMatcher(EventAttribute.hostName, Operation.is,
            filterData);
        break;
      case Columns.COL_DOMAIN: // domain
        matcher = new AttributeMatcher(EventAttribute.domainName, Operation.is,
            filterData);
        break;
      case Columns.COL_COMPONENT: // component
        matcher = new ComponentMatcher(Operation.is, filterData);
        break;
      case Columns.COL_LOGGER: // logger
        matcher = new AttributeMatcher(EventAttribute.loggerName, Operation.is,
            filterData);
        break;
      case Columns.COL_THREAD: // thread
        matcher = new AttributeMatcher(EventAttribute.threadName, Operation.is,
            filterData);
        break;
      case Columns.COL_THROWN: // thrown
        matcher = new AttributeMatcher(EventAttribute.thrown, Operation.is,
            filterData != null);
        break;
      case Columns.COL_MESSAGE: // message
        // Wraps the text in * on both sides, e.g. error becomes *error*, while *error only gains
        // the trailing star.
        if (!filterData.startsWith("*")) {
          filterData = "*" + filterData;
        }
        if (!filterData.endsWith("*")) {
          filterData = filterData + "*";
        }
        matcher = new AttributeMatcher(EventAttribute.message, Operation.is,
            filterData);
        break;
      default:
    }
    // Runs after the switch, so for an MDC column the property condition replaces any matcher
    // built above; a column that neither step handles adds nothing.
    if (Columns.isMdcColumn(columnIndex)) {
      String propName = MdcMap
          .getName(MdcMap.getKey(Columns.column2mdc(columnIndex)));
      matcher = new PropertyMatcher(Operation.is, propName, filterData);
    }
    if (matcher != null) {
      addMatcher(matcher);
    }
  }

  @Override
  public List<LogEventMatcher> getMatchers() {
    // Returns a new list with focus before hides, so the order follows the operation rather than
    // insertion: adding A is, B is not, C is gives A, C, B.
    List<LogEventMatcher> list = Lists.newArrayList(focus);
    list.addAll(hides);
    return list;
  }

  @Override
  public void addMatcher(LogEventMatcher matcher) {
    if (matcher.getOperation().equals(Operation.is)) {
      focus.add(matcher);
    } else {
      hides.add(matcher);
    }
  }

  @Override
  public void reset() {
    focus.clear();
    hides.clear();
  }

}
