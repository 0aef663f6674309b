/*
 * Filter that tests one event against one filter entry. It checks application and logger by
 * wildcard, an optional host list, the thrown flag, minimum or exact severity, NDC presence and an
 * optional regular expression found anywhere in the message. Every configured condition must hold,
 * and the regex is compiled once in the constructor.
 */
package com.braterio.logfaces.server.alerts;

import com.braterio.logfaces.server.util.WildCardMatcher;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.regex.Pattern;

public class EntryFilter implements Filter {
  public static String  WILDCARD        = "*";
  private FilterEntryVO entry;
  private Pattern       pattern         = null;
  private boolean       severityExact   = false;
  private WildCardMatcher wildCardMatcher = new WildCardMatcher(); 

  public EntryFilter(FilterEntryVO entry) {
	this.entry=entry;
    String regex = this.entry.getRegex();
    if (regex != null && regex.length() > 0) {
      pattern = Pattern.compile(regex);
    }
  }

  /**
   * With severityExact the level must equal the entry's severity, and the later minimum check then
   * always passes.
   */
  public EntryFilter(FilterEntryVO filter, boolean severityExact) {
    this(filter);
    this.severityExact = severityExact;
  }

  public boolean matches(LoggingEventVO event) {
    if (!wildCardMatcher.matches(event.getDomainName(), entry.getApplication())) {
      return false;
    }
    if (!wildCardMatcher.matches(event.getLoggerName(), entry.getLogger())) {
      return false;
    }

    if (entry.getHosts() != null) {
      String eventHostName = event.getHostName();
      if (eventHostName == null) {
        return false;
      }
      if (!entry.getHosts().contains(eventHostName)) {
        return false;
      }
    }

    if (entry.isThrown()) {
      if (!event.isThrown()) {
        return false;
      }
    }

    if (severityExact) {
      if (event.getLoggerLevel() != entry.getSeverity()) {
        return false;
      }
    }

    // Levels compare as numbers: an entry severity of 3 rejects level 2 and accepts 3 or more.
    if (event.getLoggerLevel() < entry.getSeverity()) {
      return false;
    }

    if (entry.isNdc()) {
      if (event.getNdc() == null) {
        return false;
      }
    }

    if (pattern != null) {
      String message = event.getMessage();
      if (message == null) {
        return false;
      }
      java.util.regex.Matcher matcher = pattern.matcher(message);
      if (!matcher.find()) {
        return false;
      }
    }
    return true;
  }

public FilterEntryVO getEntry() {
	return entry;
}

/**
 * pattern is not recompiled, so the regex taken from the constructor's entry stays in use.
 */
public void setEntry(FilterEntryVO entry) {
	this.entry = entry;
}


}
