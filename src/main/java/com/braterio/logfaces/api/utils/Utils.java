/*
 * Converts stored LoggingEventVO records into log4j LoggingEvent objects. Each converted event
 * gets the record's host and application as properties, plus any property whose name is registered
 * in MdcMap and has a value on the record. Location and throwable text are rebuilt into log4j's
 * own types.
 */
package com.braterio.logfaces.api.utils;

import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevels;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class Utils {
	public static String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Appends to the caller's list rather than making a new one, and silently skips any element
	 * that is not a LoggingEventVO.
	 */
	public static void toLoggingEvent(List<LoggingEvent> results, List<LogEvent> events) {
		for(LogEvent e : events) {
			if(e instanceof LoggingEventVO) {
				LoggingEvent ev = toLoggingEvent((LoggingEventVO)e);
				results.add(ev);
			}
		}
	}
	
	/**
	 * Unlike the overload above, this casts every element, so a LogEvent that is not a
	 * LoggingEventVO throws ClassCastException.
	 */
	public static List<LoggingEvent> toLoggingEvents(List<LogEvent> events) {
		List<LoggingEvent> results = new ArrayList<>();
		for(LogEvent log : events){
			LoggingEvent ev = toLoggingEvent((LoggingEventVO)log);
			results.add(ev);
		}
		return results;
	}
	
	public static LoggingEvent toLoggingEvent(com.braterio.logfaces.server.vo.LoggingEventVO vo) {
		Properties properties = new Properties();
		properties.put("hostname", vo.getHostName());
		properties.put("application", vo.getDomainName());
		// Walks the MdcMap keys in ascending order and skips unnamed keys and absent values, since
		// Properties, a Hashtable, rejects null keys and values.
		for (int key : MdcMap.getKeys()) {
			String name = MdcMap.getName(key);
			String value = vo.getProperty(name);
			if (name != null && value != null) {
				properties.put(name, value);
			}
		}
		return new LoggingEvent(vo.getLoggerName(), Logger.getLogger(vo.getLoggerName()), vo.getLoggerTimeStamp(), LfsLevels.toLevel(vo.getLoggerLevel()), vo.getMessage(), vo.getThreadName(),
                getThrowableInformation(vo), vo.getNdc(), new LocationInfo(vo.getLocFileName(), vo.getLocClassName(),
                vo.getLocMethodName(), vo.getLocLineNumber()), properties);
	}
	
	private static ThrowableInformation getThrowableInformation(com.braterio.logfaces.server.vo.LoggingEventVO vo) {
       String info = vo.getThrowableInfo();
       if (info != null) {
           // Splits the stored throwable text on the platform line separator, giving one string
           // per stack line; a record with no throwable text yields null.
           return new ThrowableInformation( info.split( LINE_SEPARATOR));
       }
       return null;
   }

}
