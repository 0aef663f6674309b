/*
 * Holds the fixed column indices of a log table row and shared formatters that turn
 * epoch-millisecond times into date and time text.
 */
package com.braterio.logfaces.client;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * Convenience class for common constants and formatting, such as time- and date
 * formats.
 * 
 */
public class Constants
{
	
	public static final int COL_SEVERITY = 0;
	public static final int COL_DATE = 1;
	public static final int COL_TIME = 2;
	public static final int COL_HOST = 3;
	public static final int COL_DOMAIN = 4;
	public static final int COL_LOGGER = 5;
	public static final int COL_THREAD = 6;
	public static final int COL_LOCATION = 7;
	public static final int COL_THROWN = 8;
	public static final int COL_NDC = 9;
	public static final int COL_MESSAGE = 10;
	
	/**
	 * Equals the number of column indices above, so it can size arrays indexed by them; adding a
	 * column means raising it.
	 */
	public static final int COL_SIZE = 11;
	
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
	
	
	public static String getDateStamp(long time)
	{
		Date d = new Date(time);
		return dateFormat.format(d);
	}
	
	/**
	 * For example, a time whose local clock reads 13:05:07 and 42 ms gives 13:05:07.042.
	 */
	public static String getTimeStamp(long time)
	{
		return timeFormat.format(new Date(time));
	}
}
