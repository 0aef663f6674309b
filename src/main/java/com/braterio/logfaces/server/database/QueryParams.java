/*
 * Keeps query settings in one untyped map under fixed string keys, with typed getters that read a
 * key and fall back to a default when the key is missing or its value fails a cast. Setters all
 * write through put, so every getter and setter pair works on the same map, which may also come
 * straight from the caller. Time bounds default to one hour either side of the current clock, and
 * getInterval builds a range from the two bounds.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.Order;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.stats.StatCategory;
import com.braterio.logfaces.server.util.MiscUtils;

import java.util.Map;

import org.joda.time.Interval;

/**
 * Wrapper around a map of query parameters.
 * Contains setters and getters for most important query parameters, if parameter is not found it uses
 * a default.
 */
public class QueryParams {
  private Map values;


  public QueryParams() {
    values = Maps.newHashMap();
  }


  /**
   * Stores the caller's map itself rather than a copy, so later puts here appear in that map and
   * the caller's own changes appear here.
   */
  public QueryParams(Map map) {
    values = map;
  }


  public void put(String name, Object value) {
    values.put(name, value);
  }


  public void setName(String name) {
    put("name", name);
  }


  /**
   * Any stored object is turned into text with toString; only a missing key gives the name
   * "query".
   */
  public String getName() {
    return values.getOrDefault("name", "query").toString();
  }


  public int getPageSize(int defaultValue) {
    try {
      // The cast unboxes an Integer, so a Long or String stored under this key throws, and the
      // catch returns the default instead.
      return values.containsKey("pageSize") ? (int) values.get("pageSize") : defaultValue;
    } catch (Exception ex) {
      return defaultValue;
    }
  }


  public void setPageSize(int pageSize) {
    put("pageSize", pageSize);
  }


  public int getLimit(int defaultValue) {
    try {
      return values.containsKey("limit") ? (int) values.get("limit") : defaultValue;
    } catch (Exception ex) {
      return defaultValue;
    }
  }


  public void setLimit(int limit) {
    put("limit", limit);
  }


  public long getFromTime() {
    try {
      // The default is read from the clock on each call; at 10:00 it gives 09:00, and two calls
      // can differ by a few milliseconds.
      return values.containsKey("fromTime") ? (long) values.get("fromTime") : System.currentTimeMillis() - 3600 * 1000L;
    } catch (Exception ex) {
      return System.currentTimeMillis() - 3600 * 1000L;
    }
  }


  public void setFromTime(long time) {
    put("fromTime", time);
  }


  public String getFromDate() {
    return MiscUtils.formatDate(getFromTime());
  }


  public long getToTime() {
    try {
      // Mirrors getFromTime with one hour added, so with no bounds set the range is two hours wide
      // and centred on now.
      return values.containsKey("toTime") ? (long) values.get("toTime") : System.currentTimeMillis() + 3600 * 1000L;
    } catch (Exception ex) {
      return System.currentTimeMillis() + 3600 * 1000L;
    }
  }


  public void setToTime(long time) {
    put("toTime", time);
  }


  public String getToDate() {
    return MiscUtils.formatDate(getToTime());
  }


  public boolean isCompress() {
    try {
      return values.containsKey("compress") ? (boolean) values.get("compress") : true;
    } catch (Exception ex) {
      return true;
    }
  }


  public void setCompress(boolean value) {
    put("compress", value);
  }


  public boolean isFetchThrowable() {
    try {
      return values.containsKey("fetchThrowable") ? (boolean) values.get("fetchThrowable") : false;
    } catch (Exception ex) {
      return false;
    }
  }


  public void setFetchThrowable(boolean value) {
    put("fetchThrowable", value);
  }


  public boolean isFetchLocation() {
    try {
      // A missing key or a value of the wrong type gives true.
      return values.containsKey("fetchLocation") ? (boolean) values.get("fetchLocation") : true;
    } catch (Exception ex) {
      return true;
    }
  }


  public void setFetchLocation(boolean value) {
    put("fetchLocation", value);
  }


  public boolean isEscapeSql() {
    try {
      return values.containsKey("escapeSql") ? (boolean) values.get("escapeSql") : false;
    } catch (Exception ex) {
      return false;
    }
  }


  public void setEscapeSql(boolean value) {
    put("escapeSql", value);
  }


  public CriteriaFilter getCriteria() {
    try {
      return values.containsKey("criteria") ? (CriteriaFilter) values.get("criteria") : null;
    } catch (Exception ex) {
      return null;
    }
  }


  public void setCriteria(CriteriaFilter criteria) {
    put("criteria", criteria);
  }


  public Order getOrder() {
    try {
      // An order key wins over the descendingOrder flag; if toOrder throws, or the flag is not a
      // Boolean, the catch falls through to ASCENDING.
      if (values.containsKey("order")) {
        return Order.toOrder(values.get("order"));
      }
      if (values.containsKey("descendingOrder")) {
        return (boolean) values.get("descendingOrder") ? Order.DESCENDING : Order.ASCENDING;
      }
    } catch (Exception ex) {
    }
    return Order.ASCENDING;
  }


  public void setOrder(Order order) {
    put("order", order);
  }


  /**
   * Reads the same limit key as getLimit, and setLimitValue writes that same key as setLimit, so
   * the two pairs are interchangeable.
   */
  public int getLimitOrDefault(int defaultLimit) {
    try {
      return values.containsKey("limit") ? (int) values.get("limit") : defaultLimit;
    } catch (Exception ex) {
      return defaultLimit;
    }
  }


  public void setLimitValue(int limit) {
    put("limit", limit);
  }


  public StatCategory getStatCategory() {
    try {
      // The setter stores the enum, and this reads it back by name, so a stored String with a
      // valid name also works; a missing key makes get return null, toString then throws, and the
      // catch gives none.
      return StatCategory.valueOf(values.get("statcategory").toString());
    } catch (Exception ex) {
      return StatCategory.none;
    }
  }


  public void setStatCategory(StatCategory category) {
    put("statcategory", category);
  }


  public long getStatRate() {
    try {
      // The default rate is one hour in milliseconds, 3,600,000.
      return values.containsKey("statrate") ? (long) values.get("statrate") : 3600 * 1000L;
    } catch (Exception ex) {
      return 3600 * 1000L;
    }
  }


  public void setStatRate(long ms) {
    put("statrate", ms);
  }


  public EventAttribute getAttribute() {
    try {
      // A missing key gives null, but a value of another type gives loggerLevel, so callers see
      // two different defaults.
      return values.containsKey("attribute") ? (EventAttribute) values.get("attribute") : null;
    } catch (Exception ex) {
      return EventAttribute.loggerLevel;
    }
  }


  public void setAttribute(EventAttribute attribute) {
    put("attribute", attribute);
  }


  public Map getComponents() {
    try {
      // When the key is missing, a new empty map is returned on each call; entries put into it are
      // not stored in values.
      return values.containsKey("components") ? (Map) values.get("components") : Maps.newHashMap();
    } catch (Exception ex) {
    }
    return Maps.newHashMap();
  }


  public void setComponents(Map components) {
    put("components", components);
  }


  public String getMdc() {
    try {
      return values.containsKey("mdc") ? (String) values.get("mdc") : "";
    } catch (Exception ex) {
      return "";
    }
  }


  public void setMdc(String value) {
    put("mdc", value);
  }


  public Map getTags() {
    try {
      return values.containsKey("tags") ? (Map) values.get("tags") : Maps.newHashMap();
    } catch (Exception ex) {
    }
    return Maps.newHashMap();
  }


  public void setTags(Map tags) {
    put("tags", tags);
  }


  public String getRegex() {
    try {
      return values.containsKey("regex") ? (String) values.get("regex") : "";
    } catch (Exception ex) {
      return "";
    }
  }


  public void setRegex(String regex) {
    put("regex", regex);
  }


  public String getRegexGroup() {
    try {
      return values.containsKey("regexGroup") ? (String) values.get("regexGroup") : "";
    } catch (Exception ex) {
      return "";
    }
  }


  public void setRegexGroup(String regexGroup) {
    put("regexGroup", regexGroup);
  }


  public String getRegexName() {
    try {
      return values.containsKey("regexName") ? (String) values.get("regexName") : "";
    } catch (Exception ex) {
      return "";
    }
  }


  public void setRegexName(String regexName) {
    put("regexName", regexName);
  }


  public String getProjection() {
    try {
      return values.containsKey("projection") ? (String) values.get("projection") : "";
    } catch (Exception ex) {
      return "";
    }
  }


  public void setProjection(String projection) {
    put("projection", projection);
  }


  public void setInterval(Interval interval) {
    // Both bounds are stored as long millis, which is the type that getFromTime and getToTime cast
    // back to, so the interval round-trips.
    setFromTime(interval.getStartMillis());
    setToTime(interval.getEndMillis());
  }


  public Interval getInterval() {
    try {
      // If toTime comes before fromTime, the Interval constructor throws and the catch returns an
      // empty interval at epoch zero.
      return new Interval(getFromTime(), getToTime());
    } catch (Exception ex) {
      return new Interval(0L, 0L);
    }
  }


  public Map getValues() {
    // Returns the backing map itself, so changes made through it affect every getter.
    return values;
  }
}
