/*
 * Log4j appender plugin that converts each log event the server logs about itself into a server
 * event. It stamps the event with domain "lfs" and the local host name, then passes it to the
 * shared event router. Log4j builds it through createAppender and calls start, which binds the
 * factory and router singletons; append then runs once per event.
 */
package com.braterio.logfaces.server.log4j;

import com.braterio.logfaces.server.core.EventFactory;
import com.braterio.logfaces.server.ingest2.EventRouter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name="LFS", category="Core", elementType="appender", printObject=true)
public class LfsInternalAppender extends AbstractAppender 
{
	private EventRouter router;
	private EventFactory factory;
	private String hostName="localhost";
	
	private LfsInternalAppender(Filter filter) 
	{
		// The fourth argument is ignoreExceptions, so Log4j does not pass appender failures back
		// to the logging code; no layout is given.
		super("LFS", filter, null, true, Property.EMPTY_ARRAY);
	}
	
	@PluginFactory
	public static LfsInternalAppender createAppender(@PluginElement("Filters") Filter filter)
	{
		return new LfsInternalAppender(filter);
	}
	
	@Override
	public void start() 
	{
		factory = EventFactory.getInstance();
		router = EventRouter.getInstance();
		try{
			// If the lookup fails, hostName keeps its "localhost" default.
			hostName = InetAddress.getLocalHost().getHostName();
		}catch (UnknownHostException e1) {}
		setStarted();
	}
	
	public boolean stop(long timeout, TimeUnit timeUnit)
    {
        setStopped();
        return true;
    }

	@Override
	public void append(LogEvent event) 
	{
		// isStarted keeps events away until start has set factory and router; conversion or
		// routing exceptions are dropped here, not passed to the caller of the logger.
		if(isStarted()) try{
			com.braterio.logfaces.server.core.LogEvent le = factory.toLoggingEvent(event, true);
			le.setDomainName("lfs");
			le.setHostName(hostName);
			router.onEvent(le);
		}catch (Exception e){};
	}

	public boolean requiresLayout()	{
		return false;
	}
}
