package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.client.dashboard.SliceInfo;
import com.braterio.logfaces.client.model.EventStyle;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.filters.LogViewFilter;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jfree.data.time.TimePeriod;

/**
 * Defines methods of storing, filtering and annotating the log events.
 * During filtering events are passed from the storage list to the view list.
 * During annotation the events return additional meta data such as bookmarks and findings.
 * Incoming events are added to the storage list directly and transferred to the viewing list
 * only if are"pass()"'ed by view filter. 
 */
public interface LogDataModel {
    /**
     * Adds to storage; the event reaches view data only if the current view filter passes it.
     */
    public boolean add( LogEvent logEvent );
    public void addAll(Collection<LogEvent> events);
    public void addAndFilter( List<LogEvent> list, PerspectiveVO perspective );
    public void applyCriteria( CriteriaFilter criteria );
    public void destroy();
    public void clear();
    public void revert();
    public boolean isDescending();

    public void refresh();
    public boolean isEmpty();
    public int getSize();
    public TimePeriod getTimeRange();

    public void setAutoClear( boolean auto );
    public void setMaxSize( int maxEvents );

    public Annotation addBookmark(int index);
    public Annotation addBookmark(LogEvent logEvent);
    public void removeBookmark(LogEvent logEvent);
    public void removeAnnotations(AnnotationType type);
    public void removeAnnotation(Collection<Annotation> annotation);
    public Collection<Annotation> getAnnotations(AnnotationType type);
    public List<Integer> getTagLocations();
    
    /**
     * Storage data holds every added event; view data holds only the subset the view filter
     * passes.
     */
    public List<LogEvent> getStorageData();
    /**
     * Projections take the first and last entries of view data as the start and end of their time
     * range.
     */
    public List<LogEvent> getViewData();
    /**
     * The index refers to the view list, not to storage.
     */
    public LogEvent getViewItem(int index);
    public LogViewFilter getViewFilter();
    /**
     * The filter set here decides which stored events are copied to the view list.
     */
    public void setViewFilter(LogViewFilter viewFilter );
    public List<String> getOptions( int column );
    public Map<String, Integer> slice( SliceInfo slice );

    
    public LogEvent getDrillEvent();
    public int getDrillEventIndex();
    public void setDrillEvent( LogEvent event );

    public LogEvent getSelectedEvent(); 
    public void setSelectedEvent(LogEvent selectedEvent );
    public int getIndexOf( LogEvent event );
    public int getIndexOfFirstBookmark();
    
    /* Search control */
    public int find(String phrase, int startOffset, boolean forward);
    public List<Annotation> findAndAnnotate(String phrase);
    public int findAndFilter(String phrase );
    
    /**
     * Resolves the style associated with given event
     */
    public EventStyle getStyle( LogEvent event );
    
    /* Event notification */
    public void addListener( LogModelListener listener );
    public void removeListener( LogModelListener listener );
    /**
     * Sends the given change kind to the listeners registered through addListener.
     */
    public void fireUpdate(LogModelEvent event);
}
