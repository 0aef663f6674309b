package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.util.WildCardMatcher;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.regex.Pattern;

/**
 * ExcludeFilter is the filter that passes entries which are explicitly prohibited.
 * If logging event matches all excluder parameters it does not pass this filter.
 *
 */
public class ExcludeFilter implements Filter
{
	public static String WILDCARD = "*";
	
	private FilterEntryVO vo;
	private Pattern pattern = null;
	private boolean useExactSeverity = false;
	private WildCardMatcher matcher = new WildCardMatcher();	
	
	public ExcludeFilter(FilterEntryVO entry)
	{
		vo = entry;
		String regex = vo.getRegex();
		
		if (regex != null && regex.length() > 0)
			pattern = Pattern.compile(regex);
	}
	
	public ExcludeFilter(FilterEntryVO entry, boolean useExactSeverity)
	{
		this(entry);
		this.useExactSeverity = useExactSeverity;
	}
		
	/**
	 * Checks if logging event data pass this filter with it's parameters.
	 * @param event the logging event
	 * @return true if logging event does not match to any perspective filters.
	 */
	public boolean pass(LoggingEventVO event)
	{
		// Application, logger and host must all match before any exclusion test applies. A
		// mismatch on any of them lets the event through.
		if (!matcher.isStringMatching(event.getDomainName(), vo.getApplication())) return true;
		if (!matcher.isStringMatching(event.getLoggerName(), vo.getLogger())) return true;
		if (vo.getHosts() != null)
		{
			String host = event.getHostName();
			// An event without a host name counts as matching the host list.
			if (host != null)
			{
				if (!vo.getHosts().contains(host))
					return true;			
			}
		}
		
		// Once the scope matches, any one of the thrown, NDC, severity or message tests is enough
		// to block the event.
		if (vo.isThrown() && event.isThrown()) return false;
		if (vo.isNdc() && event.getNdc() != null) return false;			
		if (useExactSeverity && (event.getLoggerLevel() == vo.getSeverity())) return false;
		if (!useExactSeverity && event.getLoggerLevel() >= vo.getSeverity()) return false;
		
		if (pattern != null)
		{
			String messageText = event.getMessage();
			// find() matches anywhere in the message, so the pattern need not cover the whole
			// text. A null message never matches.
			if (messageText != null && pattern.matcher(messageText).find())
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
