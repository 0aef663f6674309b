package com.braterio.logfaces.server.conf;

import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Map structure for MDC names. It stores the mapped names of MDC keys by their index, so they can be referenced by these
 * names when queries are processed in server.
 */
public class MdcMap {

    /**
     * Static map from zero-based MDC index to its custom name: key 0 is mdc1 and key 4 is mdc5.
     * TreeMap keeps keys ascending.
     */
    private static Map<Integer, String> map = new TreeMap<Integer, String>();

    public static void put(int mapped, String name) {
        map.put(mapped, name);
    }

    public static void clear() {
        map.clear();
    }

    public static List<String> getNames() {
        return new ArrayList<String>(map.values());
    }

    public static List<Integer> getKeys() {
        return new ArrayList<Integer>(map.keySet());
    }

    public static String getName(int index) {
        return map.get(index);
    }

    /**
     * Returns name of MDC variable with given keyName or null if invalid name is supplied
     * @param keyName key, usually in "mdcN" format with N starting at 1, but can be anything
     * @return mapped name of MDC key, like "user.name"
     */
    public static String getName(String keyName) {
        // "mdcN" is one-based while keys are zero-based, so "mdc3" looks up key 2. The first three
        // characters are never checked, and a non-numeric suffix gives null.
        if (keyName == null || keyName.length() <= 3) {
            return null;
        }
        String subs = keyName.substring(3);
        try {
            return map.get(Integer.parseInt(subs) - 1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first key that refers to name mappedValue although many keys may refer to the same name
     * @param mappedValue name that must be mapped
     * @return key that refers to mappedValue
     */
    public static int getKey(String mappedValue) {
        // -1 means null or unmapped; keys are ascending, so the lowest matching index is returned.
        if (mappedValue == null) {
            return -1;
        }
        for (int key : map.keySet()) {
            if (mappedValue.equals(map.get(key))) {
                return key;
            }
        }
        return -1;
    }

    /**
     * Returns the live map, so callers' changes affect every user of MdcMap.
     */
    public static Map<Integer, String> getMap() {
        return map;
    }

    /**
     * The given map is used directly and no copy is made.
     */
    public static void setMap(Map<Integer, String> newmap) {
        map = newmap;
    }

    /**
     * Map MDC key names with real values of LoggingEventVO and save them
     *
     * @param vo EventVO that holds current MDC values which are mapped
     * @param properties MDC properties provided by LoggingEvent
     */
    public static void resolve(LoggingEventVO vo, Map<String, String> properties) {
        for (int key : map.keySet()) {
            String name = map.get(key);
            if (name != null) { // might not be set up yet
                vo.setMdc(key, properties.get(name));
            }
        }
    }

    /**
     * Map MDC custom names with real value of LoggingEvent and save them.
     * */
    public static void resolve(LoggingEventVO vo, LoggingEvent event) {
        for (int key : map.keySet()) {
            String name = map.get(key);
            if (name != null) { // might not be set up yet
                vo.setMdc(key, event.getProperty(name));
            }
        }
    }

    /**
     * Reverse direction: writes the VO's MDC values into the event's properties under their mapped
     * names.
     */
    public static void resolve(LoggingEvent event, LoggingEventVO vo) {
        for (int key : map.keySet()) {
            String name = map.get(key);
            if (name != null) { // might not be set up yet
                event.setProperty(name, vo.getMdc(key));
            }
        }
    }

    /**
     * Only keys 0 to 4 have an attribute; a name mapped to any other key gives null. Comparison is
     * case-sensitive.
     */
    public static EventAttribute toAttribute(String mappedName) {
        if (mappedName == null || mappedName.length() == 0) {
            return null;
        }
        for (int key : map.keySet()) {
            if (mappedName.equals(map.get(key))) {
                switch (key) {
                    case 0:
                        return EventAttribute.mdc1;
                    case 1:
                        return EventAttribute.mdc2;
                    case 2:
                        return EventAttribute.mdc3;
                    case 3:
                        return EventAttribute.mdc4;
                    case 4:
                        return EventAttribute.mdc5;
                }
            }
        }
        return null;
    }
}
