/*
 * Tags each log4j event with application "LFS" and this machine's host name, then hands it to the
 * Router singleton. activateOptions must run before append, since it fetches the router; if the
 * host name lookup fails, "localhost" stays.
 */
package com.braterio.logfaces.server.net;

import com.braterio.logfaces.server.Router;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class LfsInternalAppender extends AppenderSkeleton {
	private String hostName="localhost";
	private Router router;
	
    public LfsInternalAppender() {
        super(true);
    }
    
    public LfsInternalAppender(boolean isActive) {
    	super(isActive);
    }
    
	public void activateOptions() {
		try {
			router=Router.getInstance();
			hostName=InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// do nothing... hostName defaults to localhost
		}
	}
	

	/**
	 * Any exception from tagging or routing is caught and dropped, so a routing failure never
	 * reaches the code that logged.
	 */
	public synchronized void append(LoggingEvent event) {
		try {
			event.setProperty("application","LFS");
			event.setProperty("hostname", hostName );
			router.handleLogEvent(event);
		}catch(Exception ex) {
			// tough luck, but can't do much
	    }
	}

	/**
	 * Events go to the router as objects, so no layout is needed.
	 */
	public boolean requiresLayout() {
		return false;
	}

	public synchronized void close() {
	}

}
