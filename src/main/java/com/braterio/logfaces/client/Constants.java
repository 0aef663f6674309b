/*
 * Holds the column indexes and header labels for a table of log events, plus shared formatters
 * that turn epoch-millisecond times into date and time strings.
 */
package com.braterio.logfaces.client;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Constants 
{
    /**
     * Column indexes run from 0 to 16 with no gaps, COL_SIZE counts them, and each index selects
     * its label in COL_NAME.
     */
    public final static int COL_SEVERITY  = 0;
    public final static int COL_DATE      = 1;
    public final static int COL_TIME      = 2;
    public final static int COL_HOST      = 3;
    public final static int COL_DOMAIN    = 4;
    public final static int COL_COMPONENT = 5;
    public final static int COL_LOGGER    = 6;
    public final static int COL_THREAD    = 7;
    public final static int COL_LOCATION  = 8;
    public final static int COL_THROWN    = 9;
    public final static int COL_NDC       = 10;
    public final static int COL_MDC1      = 11;
    public final static int COL_MDC2      = 12;
    public final static int COL_MDC3      = 13;
    public final static int COL_MDC4      = 14;
    public final static int COL_MDC5      = 15;
    public final static int COL_MESSAGE   = 16;
    public final static int COL_SIZE      = 17;

    
	/**
	 * Indexed by the COL_ constants, so its 17 entries must keep this order; the severity column
	 * has an empty label.
	 */
	public static String COL_NAME[] = {"", "Date", "Time", "Host", "Domain", "Component", "Logger", "Thread", "Location", "(!)", "NDC", "mdc1", "mdc2", "mdc3", "mdc4", "mdc5", "Message"};

	/**
	 * Both formatters use the JVM's default time zone and locale, so the same instant can print
	 * differently on other machines.
	 */
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
	
	
	/**
	 * Takes milliseconds since the epoch; for example, 0 prints as 01 Jan 1970 under a UTC zone
	 * and an English locale.
	 */
	public static String getDateStamp(long time)
	{
		Date date = new Date(time);
		return Constants.dateFormat.format(date);
	}
	
	
	public static String getTimeStamp(long time)
	{
		return timeFormat.format(new Date(time));
	}


}
