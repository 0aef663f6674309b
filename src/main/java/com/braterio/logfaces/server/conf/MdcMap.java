/*
 * Keeps one process-wide table from integer keys to property names, sorted by key. Static methods
 * add, renumber, look up and replace the table.
 */
package com.braterio.logfaces.server.conf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class MdcMap {
	private static Map<Integer, String> map = new TreeMap<Integer, String>();
		
	public static void put(int key, String value) {
		map.put(key, value);
	}
	
	/**
	 * Does not check for an existing equal name, so appending a name twice stores it under two
	 * keys. Example: with keys {0, 2} the size is 2, key 2 is taken, so the new name gets key 3.
	 */
	public static void append(String value) {
		if((value == null) || value.isEmpty()) {
			return;
		}
		// The new key starts at the current size and moves past any key already in use, so an
		// existing name is never replaced.
		int key = map.keySet().size();
		while(map.containsKey(key)) {
			key++;
		}
		map.put(key, value);
	}
	
	/**
	 * Renumbers to 0..n-1 in the old key order, e.g. {1:"a", 5:"b"} becomes {0:"a", 1:"b"}. The
	 * names are copied first because clear() would empty the live values view.
	 */
	public static void compact() {
		Collection<String> names = new ArrayList<String>(map.values());
		map.clear();
		for(String name : names) {
			append(name);
		}
	}

	public static void clear() {
		map.clear();
	}
	
	public static int getSize() {
		return map.size();
	}
	
	/**
	 * Returns the map's live values view, not a copy, so later put or clear calls show through.
	 */
	public static Collection<String> getNames() {
		return map.values();
	}

	public static Collection<Integer> getKeys() {
		return map.keySet();
	}
		
	public static String getName(int key) {
		return map.get(key);
	}
	
	/**
	 * Does a linear search in key order and returns the first key whose name is equal; gives -1
	 * for null or no match.
	 */
	public static int getKey(String mappedValue) {
		if(mappedValue == null) {
			return -1;
		}
		for(int key : map.keySet()) {
			if(mappedValue.equals(map.get(key))) {
				return key;
			}
		}
		return -1;
	}
	
	public static Map<Integer, String> getMap() {
		return map;
	}
	
	public static void setMap(Map<Integer, String> newmap) {
		map = newmap;
	}
}
