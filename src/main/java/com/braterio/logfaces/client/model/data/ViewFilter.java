/*
 * Decides whether a log event is shown in the view. pass runs the ignore lists first, where a
 * match on any one rejects the event, and only then the focus criteria, each of which must hold.
 * Ignore lists compare exact values, except messages, which use wildcard patterns, and tags, which
 * use substring search. Focus values are full-string regular expressions, except logger and
 * message, which use wildcards, and severity, which is a minimum level. A null focus field, or -1
 * for the MDC key, turns that check off, and reset returns every field to the constructor's state.
 */
package com.braterio.logfaces.client.model.data;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Columns;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.filters.LogEventMatcher;
import com.braterio.logfaces.client.model.filters.LogViewFilter;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.WildCardMatcher;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes on what elements the View should focus or ignore
 */
public class ViewFilter implements LogViewFilter {
    /**
     * Minimum numeric level an event needs to pass the focus check.
     */
    private int focusSeverity;
    private String focusDomain, focusComponent, focusHost, focusLogger, focusThread, focusTag;
    private boolean focusThrown;
    private String focusMessage;
    /**
     * Index of the MDC key used together with focusMdcValue; -1 turns MDC focus off.
     */
    private int focusMdcKey;
    private String focusMdcValue;
    /**
     * Used for message ignore patterns and for logger and message focus.
     */
    private WildCardMatcher wildcards = new WildCardMatcher();
    private ComponentsModel components = ComponentsModel.getInstance();

    private List<String> ignoreDomains;
    private List<String> ignoreComponent;
    private List<String> ignoreHosts;
    private List<String> ignoreLoggers;
    private List<String> ignoreThreads;
    private List<String> ignoreMessages;
    private List<String> ignoreMdc;
    private List<String> ignoreTags;

    /**
     * Creates empty filter
     */
    public ViewFilter() {
        focusSeverity = LfsLevel.ALL.intLevel();
        focusDomain = focusComponent = focusHost = focusLogger = focusThread = focusTag = null;
        focusThrown = false;
        focusMessage = null;
        focusMdcKey = -1;
        focusMdcValue = null;

        ignoreDomains = new ArrayList<String>();
        ignoreComponent = new ArrayList<String>();
        ignoreHosts = new ArrayList<String>();
        ignoreLoggers = new ArrayList<String>();
        ignoreThreads = new ArrayList<String>();
        ignoreMessages = new ArrayList<String>();
        ignoreMdc = new ArrayList<String>();
        ignoreTags = new ArrayList<String>();
    }

    /**
     * Callers must pass LoggingEventVO instances, because the cast throws ClassCastException for
     * any other LogEvent.
     */
    public boolean pass(LogEvent event) {
	return pass((LoggingEventVO)event);
    }
    
    @Override
    public List<LogEventMatcher> getMatchers() {
	return Lists.newArrayList();
    }
    
    @Override
    public void addMatcher(LogEventMatcher matcher) {
    }
    
    /**
     * Identifies if given element can pass through the view filter to be presented to user
     * @param event - log event identified
     * @return true if message can pass the view filter (so should be added to view list), false otherwise
     */
    public boolean pass( LoggingEventVO event ) {
        // Ignore rules are checked first, so an event that matches an ignore rule is rejected even
        // if it meets every focus rule.
        if( shouldIgnore( event ) == true ) {
            return false;
        }

        if( shouldFocus( event ) == true ) {
            return true;
        }

        return false;
    }

    protected boolean shouldIgnore( LoggingEventVO event ) {
        // Null attributes are never ignored. A non-null value must equal a list entry exactly, so
        // host "web01" is not ignored by an entry "web".
        if( event.getDomainName() != null && ignoreDomains.contains( event.getDomainName() ) ) {
            return true;
        }

        if( event.getHostName() != null && ignoreHosts.contains( event.getHostName() ) ) {
            return true;
        }

        if( event.getLoggerName() != null && ignoreLoggers.contains( event.getLoggerName() ) ) {
            return true;
        }

        // The component is resolved only when there are components to ignore.
        if( !ignoreComponent.isEmpty() && ignoreComponent.contains( components.getComponent(event)) ) {
            return true;
        }
        
        if( event.getThreadName() != null && ignoreThreads.contains( event.getThreadName() ) ) {
            return true;
        }

        if( event.getMessage() != null ) {
            for( String msg: ignoreMessages ) {
                if( wildcards.matches( event.getMessage(), msg ) ) {
                    return true;
                }
            }
        }

        if( !ignoreMdc.isEmpty() ) {
            // Every known MDC key is read from the event, and the event is ignored if any of those
            // values equals an entry. The list is compared with values, not with key names.
            for( int mdcKey: MdcMap.getKeys() ) {
                String value = event.getProperty( MdcMap.getName( mdcKey ) );
                if( value != null && ignoreMdc.contains( value ) ) {
                    return true;
                }
            }
        }

        if( !ignoreTags.isEmpty() ) {
            // An event without a tags property can't match any ignore tag; returning false here
            // gives the same result as reaching the end.
            String tags = event.getProperties().get("tags");
            if( tags == null ) {
                return false;
            }

            for( String tag: ignoreTags ) {
                // This is a substring test, so an ignore tag "db" also matches the tags "dbpool".
                if( tags.contains( tag ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    protected boolean shouldFocus( LoggingEventVO event ) {
        // Events whose numeric level is lower than focusSeverity fail; the constructor sets it to
        // the level of LfsLevel.ALL.
        if( focusSeverity > event.getLoggerLevel() ) {
            return false;
        }

        // When the event has no domain, the domain focus is skipped and the event can still pass;
        // host, logger, thread and message below work the same way. String.matches needs the whole
        // value to match, so focus "web" rejects "web01" while "web.*" accepts it.
        if( focusDomain != null && event.getDomainName() != null ) {
            if( ! event.getDomainName().matches( focusDomain ) ) {
                return false;
            }
        }

        // Unlike domain or host focus, tag focus rejects events that have no tags property.
        if( focusTag != null ) {
            String tags = event.getProperties().get("tags");
            if( tags == null ) {
                return false;
            }
            
            if( ! tags.matches( focusTag ) ) {
                return false;
            }
        }
        
        // The component is resolved through ComponentsModel for each event and must match the
        // regex in full.
        if(  focusComponent != null && !components.getComponent(event).matches( focusComponent ) ) {
            return false;
        } 

        if( focusHost != null && event.getHostName() != null ) {
            if( ! event.getHostName().matches( focusHost ) ) {
                return false;
            }
        }

        if( focusLogger != null && event.getLoggerName() != null ) {
            if( ! wildcards.matches( event.getLoggerName(), focusLogger ) ) {
                return false;
            }
        }

        if( focusThread != null && event.getThreadName() != null ) {
            if( ! event.getThreadName().matches( focusThread ) ) {
                return false;
            }
        }

        // With focusThrown set, only events whose isThrown is true pass.
        if( focusThrown == true && event.isThrown() == false ) {
            return false;
        }

        if( focusMessage != null && event.getMessage() != null ) {
            if( ! wildcards.matches( event.getMessage(), focusMessage ) ) {
                return false;
            }
        }

        // MDC focus needs both a key and a value. An event that lacks that property fails.
        if( focusMdcKey != -1 && focusMdcValue != null ) {
            String value = event.getProperty(MdcMap.getName(focusMdcKey));
            if( value == null ) {
                return false;
            }

            if( ! value.matches( focusMdcValue ) ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clears the existing ignore lists in place instead of replacing them, and restores the same
     * defaults as the constructor.
     */
    public void reset() {
        focusSeverity = LfsLevel.ALL.intLevel();
        ignoreDomains.clear();
        ignoreComponent.clear();
        ignoreHosts.clear();
        ignoreLoggers.clear();
        ignoreThreads.clear();
        ignoreMessages.clear();
        ignoreMdc.clear();
        ignoreTags.clear();
        focusDomain = focusTag = focusComponent = focusHost = focusLogger = focusThread = null;
        focusThrown = false;
        focusMessage = null;
        focusMdcKey = -1;
        focusMdcValue = null;
    }


    public String getFocusHost() {
        return focusHost;
    }

    public void setFocusHost(String focusHost) {
        this.focusHost = focusHost;
    }

    public String getFocusLogger() {
        return focusLogger;
    }

    public void setFocusLogger(String focusLogger) {
        this.focusLogger = focusLogger;
    }

    public String getFocusThread() {
        return focusThread;
    }

    public void setFocusThread(String focusThread) {
        this.focusThread = focusThread;
    }

    public String getFocusMessage() {
        return focusMessage;
    }

    public void setFocusMessage(String focusMessage) {
        this.focusMessage = focusMessage;
    }


    /**
     * Passing key -1 or a null value turns MDC focus off in shouldFocus.
     */
    public void setFocusMdc( int key, String value) {
        this.focusMdcKey = key;
        this.focusMdcValue = value;
    }

    /**
     * Entries are compared with every MDC value of an event, not with key names. Duplicates are
     * kept because the lists are plain ArrayLists.
     */
    public void addIgnoreMdc( String name ) {
        this.ignoreMdc.add( name );
    }

    public void addIgnoreDomain( String name ) {
        this.ignoreDomains.add( name );
    }

    public void addIgnoreTag( String name ) {
        this.ignoreTags.add( name );
    }
    
    public void addIgnoreComponent( String component) {
        this.ignoreComponent.add(component);
    }

    public void addIgnoreHost( String name ) {
        this.ignoreHosts.add( name );
    }

    public void addIgnoreLogger( String name ) {
        this.ignoreLoggers.add( name );
    }

    public void addIgnoreThread( String name ) {
        this.ignoreThreads.add( name );
    }

    public void addIgnoreMessage( String name ) {
        this.ignoreMessages.add( name );
    }

    public void setFocusSeverity(int focusSeverity) {
        this.focusSeverity = focusSeverity;
    }


    public String getFocusDomain() {
        return focusDomain;
    }

    public void setFocusDomain(String focusDomain) {
        this.focusDomain = focusDomain;
    }
    
    public String getFocusTag() {
	return focusTag;
    }
    
    public void setFocusTag( String tag ) {
	this.focusTag = tag;
    }

    public String getFocusComponent() {
        return focusComponent;
    }


    public void setFocusComponent(String focusComponent) {
        this.focusComponent = focusComponent;
    }


    public boolean isFocusThrown() {
        return focusThrown;
    }


    public void setFocusThrown(boolean focusThrown) {
        this.focusThrown = focusThrown;
    }

    /**
     * Maps a table column to its focus field. A null focus clears that column's filter, except
     * severity, which falls back to the ALL level.
     */
    public void setFocus( int column, String focus ) {
        switch( column ) {
        case Columns.COL_SEVERITY:
            this.focusSeverity = ( focus == null ) 
                ? LfsLevel.ALL.intLevel() 
                : LfsLevel.toLevel( focus ).intLevel();
            break;
        case Columns.COL_TAG:
            this.focusTag = focus;
            break;
        case Columns.COL_HOST:
            this.focusHost = focus;
            break;
        case Columns.COL_DOMAIN:
            this.focusDomain = focus;
            break;
        case Columns.COL_COMPONENT:
            this.focusComponent = focus;
            break;
        case Columns.COL_LOGGER:
            this.focusLogger = focus;
            break;
        case Columns.COL_THREAD:
            this.focusThread = focus;
            break;
        case Columns.COL_THROWN:
            // Any non-null text, even an empty string, turns on the thrown-only focus.
            this.focusThrown = ( focus != null );
            break;
        case Columns.COL_MESSAGE:
            if( focus == null ) {
               this.focusMessage = null;
               return; 
            }
            
            // The message is wrapped in asterisks so it acts as a substring wildcard: "timeout"
            // becomes "*timeout*", and "*timeout" gets only the trailing one.
            if( ! focus.startsWith("*") ) {
                focus = "*"+focus;
            }
            
            if( ! focus.endsWith("*") ) {
                focus = focus+"*";
            }

            this.focusMessage = focus;
            break;
        default:
            // MDC columns set both the key and the value. A column that is neither handled above
            // nor an MDC column changes nothing.
            if( Columns.isMdcColumn( column ) ) {
                this.focusMdcKey = MdcMap.getKey( Columns.column2mdc( column ) );
                this.focusMdcValue = focus;
            }
            break;
        }
    }
}
