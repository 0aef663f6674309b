/*
 * Tests one FilterEntryVO against a logging event. It returns false when the event lies within the
 * entry's scope and meets one of its conditions, and true otherwise. In PerspectiveFilter, a false
 * from any such exclude rule rejects the event.
 */
package com.braterio.logfaces.server.alerts;

import com.braterio.logfaces.server.util.WildCardMatcher;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.regex.Pattern;

/**
 * Filter rule class.
 */
public class FilterRule implements Filter {
    public static String WILDCARD = "*";
    private FilterEntryVO filterEntry;
    private Pattern pattern = null;
    private boolean useExactSeverity = false;
    private WildCardMatcher wildCardMatcher;

    /**
     * The regular expression is compiled once here. A null or empty regex leaves pattern null,
     * which turns the message test off. An invalid expression makes Pattern.compile throw
     * PatternSyntaxException from the constructor.
     */
    public FilterRule(FilterEntryVO filterEntry) {
        this.wildCardMatcher = new WildCardMatcher();
        this.filterEntry = filterEntry;
        // build RegEx matcher
        String regEx = this.filterEntry.getRegex();
        if (regEx != null && regEx.length() > 0)
            pattern = Pattern.compile(regEx);
    }

    public FilterRule(FilterEntryVO filterEntry, boolean optionUseExactSeverity) {
        this(filterEntry);
        this.useExactSeverity = optionUseExactSeverity;
    }

    @Override
    public boolean matches(LoggingEventVO event) {
        // wildcard application
        if (!wildCardMatcher.matches(event.getDomainName(), filterEntry.getApplication()))
            return true;
        // wildcard logger
        if (!wildCardMatcher.matches(event.getLoggerName(), filterEntry.getLogger()))
            return true;
        // check hosts, if any specified
        if (filterEntry.getHosts() != null) {
            String host = event.getHostName();
            if (host != null && !filterEntry.getHosts().contains(host))
                return true;
        }
        // if throwable is attached
        if (filterEntry.isThrown() && event.isThrown())
            return false;
        // if there is NDC
        if (filterEntry.isNdc() && event.getNdc() != null)
            return false;
        // accept on exact severity option
        if (useExactSeverity && event.getLoggerLevel() == filterEntry.getSeverity())
            return false;
        // accept on normal severity option
        if (event.getLoggerLevel() < filterEntry.getSeverity())
            return false;
        // regular expression?
        if (pattern != null) {
            String message = event.getMessage();
            if (message != null) {
                // return on found message
                return !pattern.matcher(message).find();
            }
        }
        return true;
    }

    public FilterEntryVO getEntry() {
        return filterEntry;
    }

    public void setEntry(FilterEntryVO filterEntry) {
        this.filterEntry = filterEntry;
    }
}
