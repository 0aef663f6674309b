/*
 * Turns incoming log4j, plain syslog and structured syslog events into LoggingEventVO objects.
 * Each gets the next number from one shared counter. The counter is persisted to the sequence
 * file: initialize reads it, terminate writes it back, and restart does both in that order.
 * deparametrize later fills ${...} placeholders in text from an event's fields and MDC-mapped
 * properties.
 */
package com.braterio.logfaces.server.core;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import org.graylog2.syslog4j.SyslogFacility;
import org.graylog2.syslog4j.impl.message.structured.StructuredSyslogMessage;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.util.StringUtils;

public class LogEventFactory implements Initializable
{
    private static LogEventFactory instance ;

	private static Logger 			log = Logger.getLogger(LogEventFactory.class);
	
	private long					sequence = 0;
	private boolean					initialized;
	
	// forbid creation
	
	private LogEventFactory()
	{
		
	}
	
	/**
	 * The first call builds and initializes the instance. If initialization fails the error is
	 * only logged, and the instance is still returned with the sequence at 0.
	 */
	public static LogEventFactory getInstance()
	{
		if(instance == null)
		{
			instance = new LogEventFactory();
			
			try
			{
				instance.initialize();
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
		
		return instance;
	}
	
	/**
	 * The sequence is reset before reading, so a missing file leaves it at 0 and initialized
	 * false. An empty or non-numeric first line makes parseLong throw with the same result.
	 */
	public void initialize() throws Exception
	{
		sequence = 0;
		
		File file = new File(Environment.getSequenceFile());
		
		if(!file.exists())
		{
			return;
		}
		
		BufferedReader	reader = new BufferedReader(new FileReader(file));
		try
		{
			String line = reader.readLine();
			
			sequence = Long.parseLong(line);
			initialized = true;
		}
		finally
		{
			reader.close();
		}
	}
	
	/**
	 * Overwrites the sequence file with the current counter. An I/O failure is logged, not thrown,
	 * and initialized is cleared in either case.
	 */
	public void terminate()
	{
		try
		{
			File file = new File(Environment.getSequenceFile());
			
			FileWriter writer = new FileWriter(file);
			
			try
			{
				writer.write(Long.toString(sequence));
				writer.flush();
			}
			finally
			{
				writer.close();
			}
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
		
		initialized = false;
	}
	
	public void restart() throws Exception
	{
		terminate();
		initialize();		
	}
	
	public boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * Synchronized so concurrent receivers never share a number. It returns the current value and
	 * then increments: at 5 it returns 5 and leaves 6. On reaching Long.MAX_VALUE the counter
	 * restarts at 0, so MAX_VALUE itself is never issued.
	 */
	protected synchronized long newSequence()
	{
		if(sequence == Long.MAX_VALUE)
		{
			sequence = 0;
		}
		
		return sequence++;
	}
	
	public LogEvent make(final LoggingEvent event, boolean useServerTime) 
	{
		String hostName = event.getProperty("hostname");
		
		if(hostName == null)
		{
			hostName = "unknown";
		}
		
		// Drops everything from the first colon, so "web01:8080" becomes "web01".
		int colonIndex = hostName.indexOf(':');
		
		if(colonIndex != -1)
		{
			hostName = hostName.substring(0, colonIndex);
		}
		
		// The cleaned host and application values are written back to the event before it is
		// wrapped, so the VO is built from them.
		event.setProperty("hostname", hostName);
		
		String domainName = event.getProperty("application");
		
		// With no application property the host name stands in, so the domain defaults to the
		// host.
		if(domainName == null)
		{
			domainName = hostName;
		}
		
		event.setProperty("application", domainName);
		
		LoggingEventVO logEvent = new LoggingEventVO(event);
		logEvent.setSequenceNumber(newSequence());
		
		if(useServerTime)
		{
			logEvent.setLoggerTimeStamp(new Date().getTime()); 
		}
		
		return logEvent;
	}
	
	public LogEvent make(SyslogServerEventIF event, String domain, Pattern pattern) 
	{
		String host		 		= event.getHost();
		Date   date		 		= event.getDate();
		String message			= event.getMessage();
		SyslogFacility facility = event.getFacility();
		
		if(facility == null)
		{
			facility = SyslogFacility.DEFAULT;
		}
				
		LoggingEventVO logEvent = new LoggingEventVO();
		
		logEvent.setSequenceNumber(newSequence());			
		logEvent.setDomainName(domain != null ? domain:"appliances");
		logEvent.setHostName(isEmpty(host) ? "unknown":host);	
		// The logger name is "syslog." plus the facility's enum name, with a missing facility
		// treated as SyslogFacility.DEFAULT.
		logEvent.setLoggerName(String.format("%s.%s", "syslog", facility.name()));
		logEvent.setLoggerLevel(getLevel(event).toInt());
		logEvent.setLoggerTimeStamp(date != null ? date.getTime():System.currentTimeMillis());
		logEvent.setMessage(isEmpty(message) ? "":message);
		
		// Runs after the defaults are set, so named groups in the pattern can override domain,
		// host, logger name and message.
		applyPattern(logEvent, pattern);
		
		return logEvent;
	}

	/**
	 * Only the first match of the pattern is used. A missing pattern or no match leaves the event
	 * unchanged.
	 */
	private void applyPattern(LoggingEventVO logEvent, Pattern pattern) 
	{
		if(pattern == null)
		{
			return;
		}
		
		Matcher matcher = pattern.matcher(logEvent.getMessage());
		
		if(!matcher.find())
		{
			return;
		}
		
		// Each group is read in its own try block. An absent group (exception) or a group that did
		// not take part in the match (null) leaves that field at its default without affecting the
		// others.
		try
		{
			// domain name
			
			String g = matcher.group(EventAttribute.domainName.name());
			
			if(g != null)
			{
				logEvent.setDomainName(g);
			}
		}
		catch(Exception e){}
		
		try
		{
			// host name
			
			String g = matcher.group(EventAttribute.hostName.name());
			
			if(g != null)
			{
				logEvent.setHostName(g);
			}
		}
		catch(Exception e){}
		
		try
		{
			// logger name
			
			String g = matcher.group(EventAttribute.loggerName.name());
			
			if(g != null)
			{
				logEvent.setLoggerName(g);
			}
		}
		catch(Exception e){}
		
		try
		{
			// 'message' group
			String g = matcher.group(EventAttribute.message.name());
			
			if(g != null)
			{
				logEvent.setMessage(g);
			}
		}
		catch(Exception e){}
		
		// names mapped from MDC
		
		Collection<String> mappedNames = MdcMap.getNames();
		
		for(String name : mappedNames)
		{
			// try to read named group with name matching name from MDC map   
			
			if(!pattern.toString().contains(String.format("?<%s>", name)))
			{
				continue;
			}
			
			try
			{
				String g = matcher.group(name);
				
				if(g != null)
				{
					logEvent.setProperty(name, g);
				}
			}
			catch(Exception e){}
		}
	}
	
	public LogEvent make(StructuredSyslogServerEvent event) 
	{
		String appName 		= event.getApplicationName();
		String processId   	= event.getProcessId();
		String host		 	= event.getHost();
		Date   date		 	= event.getDate();
		String message		= event.getMessage();
		
		StructuredSyslogMessage structuredMessage = event.getStructuredMessage();
		
		if(structuredMessage != null)
		{
			// The structured part's message and process id win when non-empty; otherwise the plain
			// event's values stay.
			message = isEmpty(structuredMessage.getMessage()) ? message:structuredMessage.getMessage();
			processId = isEmpty(structuredMessage.getProcId()) ? processId:structuredMessage.getProcId();
		}
		
		SyslogFacility facility = event.getFacility();
		
		if(facility == null)
		{
			facility = SyslogFacility.DEFAULT;
		}
				
		LoggingEventVO logEvent = new LoggingEventVO();
		
		logEvent.setSequenceNumber(newSequence());			
		logEvent.setDomainName(isEmpty(appName) ? "appliances":appName);
		logEvent.setHostName(isEmpty(host) ? "unknown":host);	
		// Built from the domain just set, so app name "billing" gives a logger name of "billing."
		// plus the facility name.
		logEvent.setLoggerName(String.format("%s.%s", logEvent.getDomainName(), facility.name()));
		logEvent.setLoggerLevel(getLevel(event).toInt());
		logEvent.setLoggerTimeStamp(date != null ? date.getTime():System.currentTimeMillis());
		logEvent.setMessage(isEmpty(message) ? "":message);
		// The process id is stored as the thread name, or an empty string when there is none.
		logEvent.setThreadName(isEmpty(processId) ? "":processId);
		
		// Flattens every structured-data element into one property map. The same key in two
		// elements keeps whichever value is written last, and null or empty values are stored as
		// "".
		if(structuredMessage != null)
		{
			Map<String, Map<String, String>> map = structuredMessage.getStructuredData();
			
			if(map != null)
			{
				for(Map<String, String> params: map.values())
				{
					for(String paramKey: params.keySet())
					{
						String paramValue = params.get(paramKey);
						
						logEvent.setProperty(paramKey, isEmpty(paramValue) ? "":paramValue);
					}
				}
			}
		}
		
		return logEvent;
	}
	
	/**
	 * Replaces ${domainName}, ${hostName}, ${loggerName} and ${message} with the event's values,
	 * so "Error on ${hostName}" with host web01 becomes "Error on web01". MDC-mapped ${name}
	 * placeholders are filled only for a LoggingEventVO. Spring's replace returns the text
	 * unchanged when the value is null, leaving that placeholder in place.
	 */
	public String deparametrize(String res, LogEvent evt) 
	{
		String ret	= new String(res);
		
		ret = StringUtils.replace(ret, "${domainName}", evt.getDomainName());
		ret = StringUtils.replace(ret, "${hostName}", evt.getHostName());
		ret = StringUtils.replace(ret, "${loggerName}", evt.getLoggerName());
		ret = StringUtils.replace(ret, "${message}", evt.getMessage());
		
		if(evt instanceof LoggingEventVO)
		{
			LoggingEventVO lve = (LoggingEventVO) evt;
		
			for(int id : MdcMap.getKeys())
	   		{
    			String name = MdcMap.getName(id);
	   		    String repParam = String.format("${%s}", name);
    			ret = StringUtils.replace(ret, repParam, lve.getProperty(name));
	   		}
		}

   		return ret;
	}
	
	/**
	 * Maps syslog severities onto log4j levels: NOTICE folds into INFO and CRITICAL, ALERT and
	 * EMERGENCY into FATAL. A null event or any other severity gives INFO.
	 */
	private Level getLevel(SyslogServerEventIF event) 
	{
		if(event == null)
		{
			return Level.INFO;
		}
		
		switch(event.getLevel())
		{
    		case DEBUG:
    			return Level.DEBUG;
    			
    		case INFO:
    			return Level.INFO;
    			
    		case NOTICE:
    			return Level.INFO;
    			
    		case WARN:
    			return Level.WARN;
    			
    		case ERROR:
    			return Level.ERROR;
    			
    		case CRITICAL:
    		case ALERT:
    		case EMERGENCY:
    			return Level.FATAL;
    			
    		default:
    			return Level.INFO;
		}
	}

	/**
	 * Only null or zero length counts as empty; whitespace-only text does not.
	 */
	private boolean isEmpty(String string) 
	{
		return string == null || string.isEmpty();
	}
}
