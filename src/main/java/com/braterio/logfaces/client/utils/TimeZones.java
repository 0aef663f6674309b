/*
 * Builds and caches a list of the JVM's time zones whose IDs start with a region name (Africa
 * through Pacific) and a slash, sorted by ID. IDs without such a prefix, such as UTC, are left
 * out. getTimeZones builds the list on its first call, and main prints each zone's raw offset and
 * current names.
 */
package com.braterio.logfaces.client.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeZones {

	/**
	 * Null means the list is not built yet.
	 */
	private List<TimeZone> timeZones = null;

	/**
	 * matches() must match the whole ID, so ".*" is needed after the slash.
	 */
	private static final String TIMEZONE_ID_PREFIXES = "^(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.*";

		
	public List<TimeZone> getTimeZones() {
		if (timeZones == null){
			initTimeZones();
		}
		return this.timeZones;
	}
	
	private void initTimeZones() {
		timeZones = new ArrayList<TimeZone>();
		String[] timeZoneIds = TimeZone.getAvailableIDs();
		for (String id : timeZoneIds) {
			if (id.matches(TIMEZONE_ID_PREFIXES)) {
				timeZones.add(TimeZone.getTimeZone(id));
			}
		}
		// Sorts by ID string, so "America/..." comes before "Europe/...".
		Collections.sort(timeZones, new Comparator<TimeZone>(){
			@Override
			public int compare(TimeZone tz1, TimeZone tz2) {
				return tz1.getID().compareTo(tz2.getID());
			}
		});
	}
	
	public static void main(String[] agr){

		Date today = new Date();
		
		TimeZones tz = new TimeZones();
		// Builds the list here, so getTimeZones finds it non-null and returns it as is.
		tz.initTimeZones();
		List<TimeZone> list = tz.getTimeZones();
		for (TimeZone z: list){
			int msec = z.getRawOffset();
			// Division truncates toward zero: -12600000 ms (-3:30) gives hour -3.
			int hour = msec / (60 * 60 * 1000);
			// The same offset gives abs(-210) % 60 = 30, so the minutes are never negative.
			int min = (Math.abs(msec / (60 * 1000)))  % 60;
			
			String dstname1 = z.getDisplayName(z.inDaylightTime(today), TimeZone.SHORT);
			String dstname2 = z.getDisplayName(z.inDaylightTime(today), TimeZone.LONG);
			
			System.out.println(String.format("%s\t%s\t%s:%s\t%s\t%s", z.getID(), z.useDaylightTime(),  hour, min,dstname1, dstname2));
		}
	}

}
