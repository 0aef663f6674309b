package com.braterio.logfaces.client.model.data;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Maps GMT offset names (GMT-12 to GMT+12) to their raw offsets in milliseconds.
 */
public class TimeZoneModel {
    private static TimeZoneModel instance;
    
    /**
     * Keys sort as strings, e.g. "GMT", "GMT+1", "GMT+10", ..., "GMT+9", "GMT-1", and not
     * numerically.
     */
    private Map<String, Integer> model = new TreeMap<String, Integer>();

    /**
     * Singleton.
     * 
     * @return The instance.
     */
    public static TimeZoneModel getInstance() {
        if(instance == null) {
            instance = new TimeZoneModel();
        }
        return instance;
    }
    
    /**
     * The constructor.
     */
    private TimeZoneModel() {
        for(int i = -12; i <= 12; i++) {
            if (i == 0) {
                model.put("GMT", 0);
            } else {
                // Offsets in milliseconds, e.g. "GMT+5" gives 5 * 3600000 = 18000000 and "GMT-12"
                // gives -43200000.
                model.put("GMT" + (i > 0 ? "+" : "") + i, (int) (i * 60l * 60l * 1000l));
            }
        }
    }
    
    /**
     * Get the time zones name.
     * 
     * @return The names.
     */
    public Set<String> getTimeZonesName() {
        return model.keySet();
    }
    

    /**
     * Get the time zone from a name.
     * 
     * @param name The offset name.
     * @return The time zone, or the default one if the name is unknown.
     */
    public TimeZone getTimeZone(String name) {
        // Names that are unknown, including null, fall back to the JVM default zone.
        if (!model.containsKey(name)) {
            return TimeZone.getDefault();
        }
        int offset = model.get(name);
        // Takes the first ID with this raw offset. Its daylight-saving rules may differ from other
        // zones with the same offset.
        String[] ids = TimeZone.getAvailableIDs(offset);
        if (ids.length == 0) {
            return TimeZone.getDefault();
        }
        return TimeZone.getTimeZone(ids[0]);
    }

    /**
     * Get the default system timezone.
     * 
     * @return The timezone.
     */
    public TimeZone getDefaultTimeZone() {
        TimeZone currentTimeZone = TimeZone.getDefault();
        // The raw offset ignores daylight saving.
        int offset = currentTimeZone.getRawOffset();
        String[] ids = TimeZone.getAvailableIDs(offset);
        if (ids.length == 0) {
            return TimeZone.getDefault();
        }
        return TimeZone.getTimeZone(ids[0]);
    }

    /**
     * Get the selection of a timezone.
     * 
     * @param timeZone The timezone
     * @return The selection
     */
    public int getSelection(TimeZone timeZone) {
        // Returns the position in the string-sorted name order of getTimeZonesName(). Gives -1
        // when the offset is not a whole hour between -12 and +12.
        int offset = timeZone.getRawOffset();
        Iterator<String> iter = model.keySet().iterator();
        while (iter.hasNext()) {
            String name = iter.next();
            if (model.get(name) == offset) {
                Object[] names = model.keySet().toArray();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(name)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    
}
