/*
 * Keeps a registry of custom log4j levels in two static maps, one keyed by name and one by numeric
 * value. Lookups fall back to the log4j built-in levels when a key is not registered. init
 * replaces both maps from a map of integer values to names. addLevel and removeLevel edit the
 * registry one level at a time, and getCustomLevels and toList read it back.
 */
package com.braterio.logfaces.server.log4j;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

public class LfsLevels implements Serializable {

	private static final long serialVersionUID = -2800502613579845171L;

	private static Map stringMap = new HashMap();
	private static Map intMap = new HashMap();

	/**
	 * Initialize map of levels 
	 */
	public static void init(Map map) {
		// A null map keeps the current levels instead of clearing them.
		if (map == null)
			return;

		// New maps are built so that levels from an earlier init do not survive.
		stringMap = new HashMap();
		intMap = new HashMap();

		for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
			int intLevel = ((Integer) iterator.next()).intValue();
			// map.get autoboxes intLevel, so the keys of the given map must be Integer values.
			addLevel((String) map.get(intLevel), intLevel);
		}
	}

	public static Level toLevel(String stringLevel) {
		Level level = (Level) stringMap.get(stringLevel);
		if (level != null)
			return level;

		// For names it does not know, log4j returns DEBUG.
		return Level.toLevel(stringLevel);
	}

	public static Level toLevel(int intLevel) {
		Level level = (Level) intMap.get(intLevel);
		if (level != null)
			return level;

		return Level.toLevel(intLevel);
	}

	public static int toInt(String stringLevel) {
		return toLevel(stringLevel).toInt();
	}

	public static String toString(int intLevel) {
		return toLevel(intLevel).toString();
	}

	public static void removeLevel(int intLevel) {
		Level level = (Level) intMap.remove(intLevel);
		if (level != null)
			stringMap.remove(level.toString());
	}

	public static void addLevel(String stringLevel, int intLevel) {
		// Level's constructor is protected, so the custom level is an anonymous subclass of it.
		Level level = new Level(intLevel, stringLevel, 0) {};
		// Adding a name or value again replaces the earlier entry, but only in the map that holds
		// that key.
		stringMap.put(level.toString(), level);
		intMap.put(level.toInt(), level);
	}

	public static Map getCustomLevels() {
		Map result = new HashMap();
		for (Iterator iterator = stringMap.values().iterator(); iterator.hasNext();) {
			Level level = (Level) iterator.next();
			result.put(level.toInt(), level.toString());
		}

		return result;
	}

	public static List toList() {
		List list = new ArrayList();
		list.add(Level.TRACE);
		list.add(Level.DEBUG);
		list.add(Level.INFO);
		list.add(Level.WARN);
		list.add(Level.ERROR);
		list.add(Level.FATAL);
		// A custom level whose value matches a built-in level appears twice in the list.
		list.addAll(intMap.values());

		Collections.sort(list, new Comparator() {

			public int compare(Object _obj1, Object _obj2) {
				Level level1 = (Level) _obj1;
				Level level2 = (Level) _obj2;
				// Sorted by ascending value, for example TRACE (5000) comes before DEBUG (10000).
				return level1.toInt() - level2.toInt();
			}
		});

		return list;
	}
}
