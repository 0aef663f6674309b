/*
 * Static registry of custom log4j levels, kept in two maps keyed by name and by integer severity
 * that addLevel fills together. Lookups try these maps first and fall back to log4j's built-in
 * Level.toLevel. init swaps in a fresh pair of maps built from a severity-to-name table; a null
 * table keeps the current levels.
 */
package com.braterio.logfaces.server.log4j;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

public class LfsLevels implements Serializable {
	private static final long serialVersionUID = -2800502613579845171L;

	private static Map<String, Level> stringMap;
	private static Map<Integer, Level> intMap;

	static{
		stringMap = new HashMap<String, Level>();
		intMap = new HashMap<Integer, Level>();
	}
	
	public static void init(Map<Integer, String> levels) {
		if (levels == null)
			return;
		stringMap = new HashMap<String, Level>();
		intMap = new HashMap<Integer, Level>();

		for (Integer severity : levels.keySet()) {
			addLevel(levels.get(severity), severity);
		}// for
	}
	
	public static Level toLevel(String string){
		Level level = stringMap.get(string);
		if (level != null){
			return level;
		}else{
			// Log4j's fallback returns DEBUG for a name it does not know.
			return Level.toLevel(string);
		}
	}
	
	public static Level toLevel(int val){
		Level level = intMap.get(val);
		if (level != null){
			return level;
		}else{
			return Level.toLevel(val);
		}
	}

	public static int toInt(String level){
		return toLevel(level).toInt();
	}
	
	public static String toString(int level){
		return toLevel(level).toString();
	}

	public static void removeLevel(int level) {
		// Removal goes through the int map, then drops the name that the removed level reports.
		Level removed = intMap.remove(level);
		if (removed != null)
			stringMap.remove(removed.toString());
	}
	
	public static void addLevel(String name, int severity) {
		LfsLevel level = new LfsLevel(severity, name);
		// Adding a second name for an existing severity replaces the int entry but leaves the
		// earlier name in stringMap.
		stringMap.put(level.toString(), level);
		intMap.put(level.toInt(), level);
	}
	
	public static Map<Integer, String> getCustomLevels(){
		Map<Integer, String> ret = new HashMap<Integer, String>();
		for (Level level : stringMap.values()){
			ret.put(level.toInt(), level.toString());
		}
		return ret;
	}
	
	/**
	 * Merges built-in and custom levels in ascending severity, e.g. a custom level 25000 sorts
	 * between INFO (20000) and WARN (30000).
	 */
	public static List<Level> toList(){
		List<Level> levels = new ArrayList<Level>();
		levels.add(Level.TRACE);
		levels.add(Level.DEBUG);
		levels.add(Level.INFO);
		levels.add(Level.WARN);
		levels.add(Level.ERROR);
		levels.add(Level.FATAL);
		levels.addAll(intMap.values());
		
		Collections.sort(levels, new Comparator<Level>() {
			@Override
			public int compare(Level level1, Level level2) {
				return level1.toInt()-level2.toInt();
			}
		});
		return levels;
	}

}
