/*
 * Decides whether a logging event should be shown: an event passes only if it is on none of the
 * ignore lists and meets every focus criterion that is switched on. pass runs the ignore checks
 * first, then the focus checks. A focus criterion is off while its field holds the default that
 * reset restores: null, false, Integer.MIN_VALUE for severity, or -1 for the MDC key. setFocus
 * turns a table column number into the matching focus field, and the add/set methods fill the
 * rest. The state is plain fields with no locking of its own.
 */
package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.server.log4j.LfsLevels;
import com.braterio.logfaces.server.util.WildCardMatcher;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.List;

public class LoggingEventFilter {

	/**
	 * Minimum level an event must have to pass; Integer.MIN_VALUE lets every level through.
	 */
	private int focusSeverity = Integer.MIN_VALUE;
	private String focusDomain = null;
	private String focusComponent = null;
	private String focusHost = null;
	private String focusLogger = null;
	private String focusThread = null;
	private boolean focusThrown = false;
	private String focusMessage = null;
	/**
	 * MDC slot index, 0 to 4 when set through setFocus from columns 11 to 15; the MDC check runs
	 * only when this is not -1 and focusMdcValue is non-null.
	 */
	private int focusMdcKey = -1;
	private String focusMdcValue = null;
	
	//wildcard pattern matcher
	private WildCardMatcher wildcards = new WildCardMatcher();
	
	/**
	 * Gives an event's component name; both the ignore check and the focus check compare against
	 * it.
	 */
	private ComponentsModel components = ComponentsModel.getInstance();
	
	/**
	 * Ignore entries are compared with contains, so adding a value twice changes nothing in the
	 * result.
	 */
	private List<String> ignoreDomains = new ArrayList<String>();
	private List<String> ignoreComponent = new ArrayList<String>();
	private List<String> ignoreHosts = new ArrayList<String>();
	private List<String> ignoreLoggers = new ArrayList<String>();
	private List<String> ignoreThreads = new ArrayList<String>();
	private List<String> ignoreMessages = new ArrayList<String>();
		
	/**
	 * Ignore wins over focus: an event on any ignore list is rejected even if it matches every
	 * focus criterion.
	 */
	public boolean pass(LoggingEventVO event) {
		if (shouldIgnore(event)) return false; 
		if (shouldFocus(event)) return true; 
		return false;
	}
	
	protected boolean shouldIgnore(LoggingEventVO event) {
		if (event.getDomainName() != null && ignoreDomains.contains(event.getDomainName())) {
			return true;
		}
		if (event.getHostName() != null && ignoreHosts.contains(event.getHostName())) {
			return true;
		}
		if (event.getLoggerName() != null && ignoreLoggers.contains(event.getLoggerName())) {
			return true;
		}
		// Unlike the other ignore checks there is no null guard here, so a null component matches
		// only if null was added to the list.
		if (ignoreComponent.contains(components.getComponent(event))) {
			return true;
		}
		if (event.getThreadName() != null && ignoreThreads.contains(event.getThreadName())) {
			return true;
		}
		// Message ignore entries are wildcard patterns, while the other ignore lists need an exact
		// match.
		if (event.getMessage() != null) {
			for (String ignore : ignoreMessages) {
				if (wildcards.matches(event.getMessage(), ignore)) {
					return true;
				}
			}
		}
		return false;
	}
	
	protected boolean shouldFocus(LoggingEventVO event) {
		// Plain int comparison: with focusSeverity 30000, an event at 20000 fails, and events at
		// 30000 and 40000 go on to the next checks.
		if (focusSeverity > event.getLoggerLevel()) {
			return false;
		} else if (focusDomain != null && event.getDomainName() != null && !focusDomain.equals(event.getDomainName())) {
			return false;
		} else if (focusComponent != null && !focusComponent.equals(components.getComponent(event))) {
			return false;
		} else if (focusHost != null && event.getHostName() != null && !focusHost.equals(event.getHostName())) {
			return false;
		} else if (focusLogger != null && event.getLoggerName() != null && !wildcards.matches(event.getLoggerName(), focusLogger)) {
			return false;
		} else if (focusThread != null && event.getThreadName() != null && !focusThread.equals(event.getThreadName())) {
			return false;
		} else if (focusThrown && !event.isThrown()) {
			return false;
		} else if (focusMessage != null && event.getMessage() != null && !wildcards.matches(event.getMessage(), focusMessage)) {
			return false;
		} else if (focusMdcKey != -1 && focusMdcValue != null) {
			String value = event.getMdc(focusMdcKey);
			if (value == null) {
				return false;
			}
			if (!focusMdcValue.equals(value)) {
				return false;
			}
		}
		return true;
	}
	
	public void reset() {
		focusSeverity = Integer.MIN_VALUE;
		
		//reset ignore sets
		ignoreDomains.clear();
		ignoreComponent.clear();
		ignoreHosts.clear();
		ignoreLoggers.clear();
		ignoreThreads.clear();
		ignoreMessages.clear();
		
		//reset focus sets
		focusDomain = null;
		focusComponent = null;
		focusHost = null;
		focusLogger = null;
		focusThread = null;
		focusThrown = false;
		focusMessage = null;
		focusMdcKey = -1;
		focusMdcValue = null;
	}

	public String getFocusHost() {
		return focusHost;
	}

	public void setFocusHost(String focushost) {
		this.focusHost = focushost;
	}

	public String getFocusLogger() {
		return focusLogger;
	}

	public void setFocusLogger(String focuslogger) {
		this.focusLogger = focuslogger;
	}

	public String getFocusThread() {
		return focusThread;
	}

	public void setFocusThread(String focusthread) {
		this.focusThread = focusthread;
	}

	public String getFocusMessage() {
		return focusMessage;
	}

	public void setFocusMessage(String focusmessage) {
		this.focusMessage = focusmessage;
	}

	public void setFocusMdc(int key, String value) {
		focusMdcKey = key;
		focusMdcValue = value;
	}
	
	public void addIgnoreDomain(String domain) {
		ignoreDomains.add(domain);
	}

	public void addIgnoreComponent(String component) {
		ignoreComponent.add(component);
	}
	
	public void addIgnoreHost(String host) {
		ignoreHosts.add(host);
	}

	public void addIgnoreLogger(String logger) {
		ignoreLoggers.add(logger);
	}

	public void addIgnoreThread(String thread) {
		ignoreThreads.add(thread);
	}

	public void addIgnoreMessage(String message) {
		ignoreMessages.add(message);
	}
	
	public void setFocusSeverity(int severity) {
		this.focusSeverity = severity;
	}

	public String getFocusDomain() {
		return focusDomain;
	}

	public void setFocusDomain(String focusdomain) {
		this.focusDomain = focusdomain;
	}

	public String getFocusComponent() {
		return focusComponent;
	}

	public void setFocusComponent(String focuscomponent) {
		this.focusComponent = focuscomponent;
	}
	
	public boolean isFocusThrown() {
		return focusThrown;
	}

	public void setFocusThrown(boolean thrown) {
		this.focusThrown = thrown;
	}

	/**
	 * Column numbers are the same ones LoggingEventModel.getOptions uses, and unknown columns
	 * change nothing. A null value turns the matching criterion off.
	 */
	public void setFocus(int column, String value) {
		if (column == 0) {
			focusSeverity = (value == null ? Integer.MIN_VALUE : LfsLevels.toLevel(value).toInt());
		} else if (column == 4) {
			focusDomain = value;
		} else if (column == 5) {
			focusComponent = value;
		} else if (column == 3) {
			focusHost = value;
		} else if (column == 6) {
			focusLogger = value;
		} else if (column == 7) {
			focusThread = value;
		} else if (column == 9) {
			// Any non-null value turns the thrown-only focus on; null turns it off.
			focusThrown = (value != null);
		} else if (column == 16) {
			if (value == null) {
				focusMessage = null;
				return;
			}
			// Wrapping the text in asterisks makes it a substring match: "timeout" becomes
			// "*timeout*", and "*abc" becomes "*abc*".
			if (!value.startsWith("*")) value = "*" + value;
			if (!value.endsWith("*")) value = value + "*";
			focusMessage = value;
		} else if (column >= 11 && column <= 15) {
			// Columns 11 to 15 map to MDC slots 0 to 4, so column 13 selects slot 2.
			focusMdcKey = column - 11;
			focusMdcValue = value;
		}
	}
	
}
