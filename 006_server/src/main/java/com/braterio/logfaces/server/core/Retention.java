/*
 * Lists the retention periods in ascending length between NONE and NOT_MANAGED. Each period maps
 * to a display label and a length in milliseconds. fromTime converts a length back to a period,
 * and the days and label helpers build on these two mappings.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum Retention 
{
	NONE, D1, D2, D3, D4, D5, D6, W1, W2, W3, M1, M2, M3, M6, Y1, NOT_MANAGED; 
	
	public String toString()
	{
		switch(this)
		{
    		case NONE:
    			return "None";
    		case D1:
    			return "1 Day";
    		case D2:
    			return "2 Days";
    		case D3:
    			return "3 Days";
    		case D4:
    			return "4 Days";
    		case D5:
    			return "5 Days";
    		case D6:
    			return "6 Days";
    		case W1:
    			return "1 Week";
    		case W2:
    			return "2 Weeks";
    		case W3:
    			return "3 Weeks";
    		case M1:
    			return "1 Month";
    		case M2:
    			return "2 Months";
    		case M3:
    			return "3 Months";
    		case M6:
    			return "6 Months";
    		case Y1:
    			return "1 Year";
    		case NOT_MANAGED:
    			return "Not managed";
    		default:
    			return "";
		}
	}

	public boolean isNone()
	{
		return equals(NONE);
	}
	
	public boolean isManaged()
	{
		return !equals(NOT_MANAGED) && !equals(NONE);
	}
	
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private static final long WEEK = 7 * DAY;
	/**
	 * A month counts as 31 days, so M1 is 31 days and M6 is 186 days.
	 */
	private static final long MONTH = 31 * DAY;
	private static final long YEAR = 365 * DAY;
	
	public long toTime()
	{
		switch(this)
		{
    		case NONE:
    			return 0;
    		case D1:
    			return (1 * DAY);
    		case D2:
    			return (2 * DAY);
    		case D3:
    			return (3 * DAY);
    		case D4:
    			return (4 * DAY);
    		case D5:
    			return (5 * DAY);
    		case D6:
    			return (6 * DAY);
    		case W1:
    			return (1 * WEEK);
    		case W2:
    			return (2 * WEEK);
    		case W3:
    			return (3 * WEEK);
    		case M1:
    			return (1 * MONTH);
    		case M2:
    			return (2 * MONTH);
    		case M3:
    			return (3 * MONTH);
    		case M6:
    			return (6 * MONTH);
    		case Y1:
    			return (1 * YEAR);
    		case NOT_MANAGED:
    			return -1;
    		default:
    			return 0;
		}
	}
	
	/**
	 * Returns 0 for NONE, -1 for NOT_MANAGED, otherwise the period's whole days: W2 gives 14, Y1
	 * gives 365.
	 */
	public int toDays()
	{
		if(isNone())
		{
			return 0;
		}
		
		if(!isManaged())
		{
			return -1;
		}
		
		return (int)(toTime() / DAY);
	}
	
	public static Retention fromDays(int days)
	{
		return fromTime(days * DAY);
	}
	
	/**
	 * A negative time gives NOT_MANAGED and zero gives NONE. An exact length returns its period.
	 * Otherwise the first managed period at least as long is chosen, relying on declaration order:
	 * 10 days gives W2 (14 days), and anything beyond 365 days falls through to NOT_MANAGED.
	 */
	public static Retention fromTime(long time)
	{
		if(time < 0)
		{
			return NOT_MANAGED;
		}
		
		if(time == 0)
		{
			return NONE;
		}
		
		for(Retention dc : values())
		{
			if(dc.toTime() == time)
			{
				return dc;
			}
		}
		
		for(Retention dc : values())
		{
			if(dc.isManaged() && dc.toTime() >= time)
			{
				return dc;
			}
		}
		
		// Longer than any period: left unmanaged rather than cut down to one year.
		return NOT_MANAGED;
	}
	
	/**
	 * Matches display labels such as "1 Week". An unknown or null label falls back to NONE rather
	 * than null.
	 */
	public static Retention fromValue(String string)
	{
		for(Retention dc : values())
		{
			if(dc.toString().equals(string))
			{
				return dc;
			}
		}
		
		return NONE;
	}
	
	public static List<String> toList()
	{
		List<String> list = Lists.newArrayList();
		
		for(Retention dc : values())
		{
			list.add(dc.toString());
		}
		
		return list;
	}
}
