/*
 * Keeps one process-wide table, sorted by key, from integer positions to names, read and changed
 * through static methods. append adds at the position equal to the current entry count, so it
 * extends a dense 0..n-1 table. compact renumbers the names in key order back to 0..n-1.
 */
package com.braterio.logfaces.server.conf;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class MdcMap {

  private static Map<Integer, String> map = new TreeMap<Integer, String>();

  public static void put(int key, String value) {
    map.put(key, value);
  }
  
  /**
   * With gaps left by put, the count can equal an existing key: keys {0,2} give size 2, so append
   * replaces the name at 2. Null and empty values are dropped.
   */
  public static void append(String value) {
    if (value != null && !value.isEmpty())
      map.put(map.keySet().size(), value);
  }

  /**
   * Values are read in ascending key order and re-appended, so keys {1,4} become {0,1} with the
   * same names in the same order.
   */
  public static void compact() {
    Collection<String> names = Lists.newArrayList(map.values());
    map.clear();
    for (String name : names)
      append(name);
  }

  public static void clear() {
    map.clear();
  }

  public static int getSize() {
    return map.size();
  }

  public static Collection<String> getNames() {
    return map.values();
  }

  public static Collection<Integer> getKeys() {
    return map.keySet();
  }

  public static String getName(int key) {
    return map.get(key);
  }
  
  public static int getKey(String mappedValue) {
    if (mappedValue == null)
      return -1;
    for (int key : map.keySet())
      if (mappedValue.equals(map.get(key)))
        return key;
    return -1;
  }

  public static Map<Integer, String> getMap() {
    return map;
  }

  public static void setMap(Map<Integer, String> newmap) {
    map = newmap;
  }

}
