package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.util.WildCardMatcher;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IncludeFilter is the filter that passes entries which are explicitly permitted.
 * If log entry will pass through any one of this filters - perspective wil handle the event and 
 * will check if it passes exclude filters to finally push the event to its queue
 *
 */
public class IncludeFilter implements Filter
{
	public static String WILDCARD = "*";

	private FilterEntryVO vo;
	private Pattern pattern = null;
	private boolean useExactSeverity = false;
	private WildCardMatcher matcher = new WildCardMatcher();	
	
	public IncludeFilter(FilterEntryVO entry)
	{
		this.vo = entry;
		String regex = vo.getRegex();
		
		// An empty or null regex means there is no message test.
		if (regex != null && regex.length() > 0)
			pattern = Pattern.compile(regex);
	}	
	
	public IncludeFilter(FilterEntryVO entry, boolean useExactSeverity)
	{
		this(entry);
		this.useExactSeverity = useExactSeverity;
	}
	
	/**
	 * Checks if this event matching the perspective filters.
	 * @param event a logging event
	 * @return true if logging event matches this filter parameters
	 */
	public boolean pass(LoggingEventVO event)
	{
		// Every configured criterion must hold, and the first one that fails rejects the event.
		if (!this.matcher.isStringMatching(event.getDomainName(), vo.getApplication()))
			return false;
		
		if (!this.matcher.isStringMatching(event.getLoggerName(), vo.getLogger()))
			return false;
		
		if (vo.getHosts() != null)
		{
			String host = event.getHostName();
			// Unlike ExcludeFilter, a missing host name fails a configured host list.
			if (host == null)
				return false;
			if (!vo.getHosts().contains(host))
				return false;			
		}
		
		if (vo.isThrown() && !event.isThrown()) return false;
		
		// With exact severity only that level passes. Otherwise the level must be at least the
		// entry's severity, e.g. severity 3 admits levels 3 and up.
		if (useExactSeverity && (event.getLoggerLevel() != vo.getSeverity())) return false;
		if (event.getLoggerLevel() < vo.getSeverity()) return false;
		
		if (vo.isNdc() && event.getNdc() == null) return false;	
		
		if (pattern != null)
		{
			String messageText = event.getMessage();
			if (messageText == null)
				return false;
			Matcher matcher = pattern.matcher(messageText);
			// find() accepts a match anywhere in the message text.
			if (!matcher.find())
				return false;
		}
		
		return true;
	}
	
	public FilterEntryVO getValueObject() 
	{
		return vo;
	}
	
	public void setValueObject(FilterEntryVO vo)
	{
		this.vo = vo;
	}

}
