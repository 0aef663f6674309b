package com.braterio.logfaces.server.conf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The server's mapping of MDC property names to numbered slots (slot 0 is column mdc1), as set in
 * lfs.xml's mdcMapping section and on the admin context tab. The slots are held in {@link MdcMap},
 * so every part of the server sees the same names.
 */
public class MdcMapping {

	private MdcMapping() {
	}

	public static void setName(int index, String name) {
		MdcMap.put(index, name);
	}

	public static void setMapping(int index, String name) {
		setName(index, name);
	}

	/**
	 * A blank name is ignored.
	 */
	public static void addMapping(String name) {
		MdcMap.append(name);
	}

	/**
	 * Drops emptied slots and renumbers the rest in their order.
	 */
	public static void applyMappings() {
		MdcMap.compact();
	}

	public static Map<Integer, String> getMappings() {
		return MdcMap.getMap();
	}

	/**
	 * Names in slot order, empty slots included.
	 */
	public static Collection<String> getNames() {
		return MdcMap.getNames();
	}

	public static String getName(int index) {
		return MdcMap.getName(index);
	}

	public static Collection<Integer> getIndices() {
		return MdcMap.getKeys();
	}

	/**
	 * The slot of a mapped name, or -1.
	 */
	public static int getIndex(String name) {
		return MdcMap.getKey(name);
	}

	/**
	 * The property name behind an MDC attribute: a slot column ("mdc3") gives the name mapped to
	 * it; any other name is a property name already.
	 */
	public static String getMappedName(String attribute) {
		if (attribute != null && attribute.matches("mdc\\d+")) {
			String name = getName(Integer.parseInt(attribute.substring(3)) - 1);
			if (name != null && !name.isEmpty()) {
				return name;
			}
		}
		return attribute;
	}

	/**
	 * The mapped property names, empty slots left out.
	 */
	public static List<String> getMdcNames() {
		List<String> names = new ArrayList<String>();
		for (String name : getNames()) {
			if (name != null && !name.isEmpty()) {
				names.add(name);
			}
		}
		return names;
	}

	public static List<String> getAttributeNames() {
		return getMdcNames();
	}

	public static List<String> getFieldNames() {
		return getMdcNames();
	}

	public static List<String> getPropertyNames() {
		return getMdcNames();
	}
}
