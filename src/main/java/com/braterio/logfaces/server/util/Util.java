/*
 * Static helpers for the server. They cover time and byte formatting, short string and file reads,
 * temporary file naming, local address lookup for a server banner, and checks on e-mail lists,
 * URLs and gzip data. Several of them return an empty or placeholder result instead of throwing.
 */
package com.braterio.logfaces.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.commons.validator.routines.RegexValidator;
import org.apache.commons.validator.routines.UrlValidator;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import com.braterio.logfaces.server.conf.EnvironmentPaths;

public class Util {

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	public static final long MINUTE_MILLIS = 60 * 1000;
	public static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
	public static final long DAY_MILLIS = 24 * HOUR_MILLIS;
	public static final long WEEK_MILLIS = 7 * DAY_MILLIS;
	/**
	 * Month and year are fixed spans of 31 and 365 days, not calendar lengths.
	 */
	public static final long MONTH_MILLIS = 31 * DAY_MILLIS;
	public static final long YEAR_MILLIS = 365 * DAY_MILLIS;
	public static final String LOG_PATTERN = "[%-5p] %d %-20C{1} | %m%n";
	
	private static long tempIdCounter = 0;
	/**
	 * Prints days with at least three digits and the other fields with two, joined by colons;
	 * milliseconds are not printed.
	 */
	public static PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
	.printZeroAlways().minimumPrintedDigits(3)
    .maximumParsedDigits(3).appendDays()
    .appendSeparator(":").minimumPrintedDigits(2)
    .appendHours()
    .appendSeparator(":")
    .appendMinutes()
    .appendSeparator(":")
    .appendSeconds()
    .toFormatter();
	
	public static String formatDate(Date d) {
		return formatTimestampWithPattern(d.getTime(), "dd-MM-YYYY HH:mm:ss");
	}

	public static String formatTimestamp(long timestamp) {
		return formatTimestampWithPattern(timestamp, "dd-MM-YYYY HH:mm:ss");
	}

	public static String formatTimestampWithPattern(long timestamp, String pattern) {
		try {
			return new DateTime(timestamp).toString(pattern);
		}
		catch (Exception ex) {
			return "";
		}
	}
	
	public static String formatDuration(long timestamp) {
		Period p = new Period(timestamp);
		// Normalizing to day-time folds the millisecond count into days, hours, minutes and
		// seconds, so 90061000 gives "001:01:01:01".
		return periodFormatter.print(p.normalizedStandard(PeriodType.dayTime()));
	}
	
	/**
	 * Only Long and Date are understood; null, Integer or any other type gives 0.
	 */
	public static long toMillis(Object o) {
		if (null == o)
			return 0L;
		if (o instanceof Long)
			return (Long)o;
		if (o instanceof Date) {
			return ((Date)o).getTime();
		}
		return 0L;
	}
	
	public static String formatBytes(long bytes) {
		return formatBytesWithUnits(bytes, true);
	}
	
	public static String formatBytesWithUnits(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    // exp is the largest power of the unit that fits: 1500000 with SI units gives exp 2 and
	    // "1.5 MB", while 1536 in binary gives "1.5 KiB". The decimal mark follows the default
	    // locale.
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	
	public static String readRevisionFile() {
		try {
			InputStream is = (Util.class.getResourceAsStream("/revision"));
			Reader reader = new InputStreamReader(is);    
	        StringWriter writer = new StringWriter();    
	        int c;
	        while ((c=reader.read())>=0)
	        	writer.write(c);   
	        reader.close();
	        writer.close();
	        return writer.toString();
		} catch (Exception e) {
			return "???";
		}
	}
	
	/**
	 * Only builds a path from the next counter value under the temp directory; no file is created
	 * on disk.
	 */
	public synchronized static File getTempFile() {
		return new File(EnvironmentPaths.getTempDir() + File.separator + nextTempId() + ".tmp");
	}

	public synchronized static long nextTempId() {
		return ++tempIdCounter;
	}

	public static String truncate(String s, int maxlen) {
		if (null == s) return "";
		// The result keeps maxlen characters counting the dots, so "abcdefghij" with 6 gives
		// "abc..."; strings of three characters or fewer come back unchanged.
		if (s.length() > 3 && s.length() > maxlen)
			return s.substring(0, maxlen - 3) + "...";
		else
			return s;
	}

	public static String formatFloat(String format, float f) {
		if (Float.isInfinite(f) || Float.isNaN(f))
			return "";
		else
			return String.format(format, f);
	}
	
	public static String readFileHead(String filepath, int linesNum) {
		String NL = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File(filepath)));
			String line = null;
			int lineidx = 0;
			while ((line = br.readLine()) != null) {
				// Stops after linesNum lines, each followed by the platform separator; a read
				// error returns the lines gathered so far.
				if (lineidx++ >= linesNum)
					break;
				sb.append(line).append(NL);
			}
		}
		catch (Exception ex) {
		}
		finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	public static void sleepQuietly(long millis) {
		// An interrupt ends the sleep early without being raised again, which leaves the thread's
		// interrupted status cleared.
		try { Thread.sleep(millis);	} catch (InterruptedException e) { }
	}
	
	public static String buildServerInfo(String prefix) {
		try {
			InetAddress a = Util.getLocalAddress();
			// The revision prints as major.minor.update.build; if the address lookup fails, the
			// host line is left out.
			return String.format("%s%n%n---%nlogFaces server%n%s (%s)%nv%s", 
				prefix != null ? prefix : "", a.getHostAddress(), a.getHostName(), Revision.getRevision());
		}
		catch (Exception ex) {
			return String.format("%s%n%n---%nlogFaces server%nv%s", 
					prefix != null ? prefix : "", Revision.getRevision());
		}
	}

    public static InetAddress getLocalAddress() throws UnknownHostException {
    	DatagramSocket socket=null;
        try {
            // connecting a UDP socket sends nothing, it only picks the outbound interface
            socket = new DatagramSocket();
            socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
            return socket.getLocalAddress();
        } catch (Exception ex) {
            // This fallback may itself throw UnknownHostException, which is why the method
            // declares it.
            return InetAddress.getLocalHost();	//  fallback to local
        }
        finally {
        	if (socket != null)
        		socket.close();
        }
    }  
    
    public static boolean isValidEmailList(String addrList) {
    	if (StringUtils.isNotBlank(addrList)) {
    		EmailValidator v = EmailValidator.getInstance();
    		// Commas and semicolons both separate addresses, and empty items between them are
    		// dropped. One invalid item throws instead of returning false, while a blank list
    		// returns false.
    		String[] items = StringUtils.split(addrList, ",;");
    		for (String s : items) {
    			if (!v.isValid(s))
    				throw new IllegalArgumentException(s + " is not a valid email address");
    		}
    		return true;
    	}
    	return false;
    }
    
    public static boolean isValidUrl(String url) {
    	// The regex acts as the authority check: letters, digits, dots and dashes, an optional
    	// port and any remainder, so plain local host names pass.
    	RegexValidator rv = new RegexValidator("^([\\p{Alnum}\\-\\.]*)(:\\d*)?(.*)?");
    	UrlValidator val = new UrlValidator(rv, UrlValidator.ALLOW_LOCAL_URLS);
    	return val.isValid(url);
    }
    
    public static boolean isGzip(byte[] data) {
        // Compares the two gzip magic bytes 0x1f 0x8b; the cast makes the second one compare as a
        // signed byte.
        if (null == data || data.length < 2)
        	return false;
        else
        	return (data[0] == (byte) (0x1f & 0xff)) &&  
           		 (data[1] == (byte) (0x8b & 0xff)); 
    }
}
