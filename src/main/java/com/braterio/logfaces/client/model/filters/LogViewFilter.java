package com.braterio.logfaces.client.model.filters;

import com.braterio.logfaces.server.core.LogEvent;

import java.util.List;

public interface LogViewFilter {

  boolean pass(LogEvent item);

  /**
   * Builds a matcher for the given column from filterData and adds it.
   */
  void setFocus(int columnIndex, String filterData);

  /**
   * add a matcher 
   * @param matcher the matcher
   */
  void addMatcher(LogEventMatcher matcher);

  /**
   * get all matchers in define order
   * @return the list of all matchers
   */
  List<LogEventMatcher> getMatchers();

  /**
   * reset the filter (removing all matchers)
   */
  void reset();

}
