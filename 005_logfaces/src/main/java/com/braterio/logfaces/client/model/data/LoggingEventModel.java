/*
 * Keeps every received event in storageData and the filtered subset on show in viewData, along
 * with overview annotations that point at positions in viewData. When the stored events or the
 * filter change, viewData and the annotations are rebuilt from storage in arrival order. That
 * keeps each annotation's location a valid viewData index, but it also drops any bookmarks.
 * Besides this, the model handles text search, bookmarking, per-column option lists and row
 * styles. Most methods lock on the model, but the getters return the live lists themselves.
 */
package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.client.editors.OverviewAnnotation;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.LevelStyle;
import com.braterio.logfaces.client.model.LevelStyles;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.widgets.BalloonHandler;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;

public class LoggingEventModel {

	private LevelStyles levelStyles = LevelStyles.getInstance();
	
	private LoggingEventFilter filter;
	
	/**
	 * Holds every added event in arrival order; viewData is the subset that passes the filter, in
	 * the same order.
	 */
	private List<LoggingEventVO> storageData;
	private List<LoggingEventVO> viewData;

	/**
	 * Holds both level markers and bookmarks; the location in each is a viewData index.
	 */
	private List<OverviewAnnotation> annotations;

	private ComponentsModel components = ComponentsModel.getInstance();

	private BalloonHandler balloons = BalloonHandler.getInstance();
	
	public LoggingEventModel() {
		storageData = new ArrayList<LoggingEventVO>();
		viewData = new ArrayList<LoggingEventVO>();
		annotations = new ArrayList<OverviewAnnotation>();
		filter = new LoggingEventFilter();
	}

	/**
	 * The event is always stored even when the filter hides it. The return value says whether it
	 * became visible, and its annotation points at its new last position in viewData.
	 */
	public synchronized boolean add(LoggingEventVO event) {
		storageData.add(event);
		if (filter.pass(event)) {
			viewData.add(event);
			addAnnotation(event, viewData.size()-1);
			return true;
		}
		return false;
	}
	
	/**
	 * adds an overview annotation for warning, error and fatal events
	 * @param event LoggingEventVO
	 * @param modelLocation int
	 */
	protected synchronized void addAnnotation(LoggingEventVO event, int modelLocation) {
		// Only exact level values get a marker, so a level that falls between these constants gets
		// none.
		if (event.getLoggerLevel() == 30000) { //WARN
			annotations.add(new OverviewAnnotation(event, OverviewAnnotation.Type.WARNING, modelLocation));
		} else if (event.getLoggerLevel() == 40000) { //ERROR
			annotations.add(new OverviewAnnotation(event, OverviewAnnotation.Type.ERROR, modelLocation));
		} else if (event.getLoggerLevel() == 50000) { //FATAL
			annotations.add(new OverviewAnnotation(event, OverviewAnnotation.Type.FATAL, modelLocation));
		}
	}

	public synchronized void addAll(Collection<LoggingEventVO> list) {
		for (LoggingEventVO event : list) {
			add(event);
		}
	}

	
	/**
	 * Returns only the events that became visible. Each visible event at level 30000 or above, or
	 * carrying a throwable, plays the sound (unless sound is 0) and shows a balloon when baloon is
	 * set. A batch with three such events therefore plays the sound three times.
	 */
	public synchronized List<LoggingEventVO> addAndFilter(List<LoggingEventVO> list, int sound, boolean baloon) {
		List<LoggingEventVO> ret = new ArrayList<LoggingEventVO>();
		for (LoggingEventVO event : list) {
			if (add(event)) {
				ret.add(event);
				if (sound != 0 ) {
					if (event.getLoggerLevel() >= 30000 || event.isThrown()) {
						Utils.sound(sound, true);
					}
				} 
				if (baloon) {
					if (event.getLoggerLevel() >= 30000 || event.isThrown()) {
						balloons.show(event); 
					}
				} 
			}
		}
		return ret;
	}

	public synchronized void applyCriteria(CriteriaFilter criteria) {
		// prepare runs once before any qualify call.
		criteria.prepare();
		List<LoggingEventVO> toremove = new ArrayList<LoggingEventVO>();  
		for (LoggingEventVO loggingEvent : storageData) {
			if (!criteria.qualify(loggingEvent)) {
				toremove.add(loggingEvent);
			}
		}
		// Non-qualifying events are collected first and removed afterwards, rather than removed
		// while iterating over storageData. removeAll drops every stored element equal to one
		// collected.
		storageData.removeAll(toremove);
		
		viewData.clear();
		annotations.clear();
		for (LoggingEventVO event : storageData) {
			if (filter.pass(event)) {
		    	viewData.add(event);
		    	addAnnotation(event, viewData.size()-1);
			}
		}
	}
	
	/**
	 * The indices are positions in storageData, not in viewData, so index 2 is the third stored
	 * event even if it is hidden. An out-of-range index makes get throw before anything is
	 * removed.
	 */
	public synchronized void remove(int[] indices) {
		List<LoggingEventVO> toremove = new ArrayList<LoggingEventVO>();  
		for (int index : indices) {
			toremove.add(storageData.get(index));
		}
		storageData.removeAll(toremove);
		
		viewData.clear();
		// Clearing the annotations here discards bookmarks along with the level markers.
		annotations.clear();
		for (LoggingEventVO event : storageData) {
			if (filter.pass(event)) {
		    	viewData.add(event);
		    	addAnnotation(event, viewData.size()-1);
			}
		}
	}
	
	/**
	 * Removes the oldest events first and stops once storage is empty, so asking for 5 with 3
	 * stored removes 3.
	 */
	public synchronized void removeHead(int amount) {
		for (int i = 0; i < amount && storageData.size() > 0 && storageData.size() != 0; i++) {
			storageData.remove(0);
		}		
		viewData.clear();
		annotations.clear();
		for (LoggingEventVO event : storageData) {
			if (filter.pass(event)) {
		    	viewData.add(event);
		    	addAnnotation(event, viewData.size()-1);
			}
		}
	}
	
	public synchronized void clear() {
		storageData.clear();
		viewData.clear();
		annotations.clear();
	}

	public synchronized boolean isEmpty() {
		return storageData.isEmpty();
	}
	
	/**
	 * line is a viewData index; an invalid one returns null instead of throwing.
	 */
	public synchronized OverviewAnnotation addBookmark(int line) {
		LoggingEventVO event = null;
		try {
			event = viewData.get(line);
		} catch (Exception e) {
			return null;
		}
		OverviewAnnotation annotation = new OverviewAnnotation(event, OverviewAnnotation.Type.BOOKMARK, line);
		annotations.add(annotation);
		return annotation;
	}
	
	public void removeAnnotations(List<OverviewAnnotation> toremove) {
		annotations.removeAll(toremove);
	}

	public List<OverviewAnnotation> getBookmarks() {
		List<OverviewAnnotation> bookmarks = new ArrayList<OverviewAnnotation>();
		for (OverviewAnnotation annotation : annotations) {
			if (annotation.isBookmark()) {
				bookmarks.add(annotation);
			}
		}
		return bookmarks;
	}

	public List<OverviewAnnotation> getAnnotations() {
		return annotations;
	}

	/**
	 * Counts visible events, not stored ones.
	 */
	public int getSize() {
		return viewData.size();
	}
	
	/**
	 * Matches on timestamp, logger name and message rather than object identity, and returns the
	 * first such row or -1.
	 */
	public synchronized int findEventIndex(LoggingEventVO drillEvent) {
		if (drillEvent == null) return -1;
		for (int i = 0; i < viewData.size(); i++) {
			LoggingEventVO event = viewData.get(i);
			if (drillEvent.getLoggerTimeStamp() == event.getLoggerTimeStamp() &&
				drillEvent.getLoggerName().equals(event.getLoggerName()) &&
				(drillEvent.getMessage() == null ? event.getMessage() == null : drillEvent.getMessage().equals(event.getMessage())) 
				) {
				return i;
			}
		}
		return -1;
	}
	
	public List<LoggingEventVO> getStorageData() {
		return storageData;
	}
	
	public List<LoggingEventVO> getViewData() {
		return viewData;
	}

	/**
	 * Returns null past the end of viewData instead of throwing.
	 */
	public LoggingEventVO getViewItem(int index) {
		if (index >= viewData.size()) return null; 
		return viewData.get(index);
	}
	
	public LoggingEventFilter getFilter() {
		return filter;
	}
	
	/**
	 * Fresh lists replace the cleared ones. Lists handed out earlier by getViewData or
	 * getAnnotations are left empty and are no longer updated.
	 */
	public synchronized void setFilter(LoggingEventFilter filter) {
		this.filter = filter;
		annotations.clear();
		viewData.clear();
		annotations = new ArrayList<OverviewAnnotation>();
		viewData = new ArrayList<LoggingEventVO>();
		for (LoggingEventVO event : storageData) {
			if (filter.pass(event)) {
				viewData.add(event);
		    	addAnnotation(event, viewData.size()-1);
			}
		}
	}
	
	/**
	 * Re-applies the current filter object, for use after its criteria were changed in place
	 * through getFilter.
	 */
	public synchronized void refresh() {
		setFilter(filter);
	}
	
	/**
	 * Columns 9, 16 and 0 have fixed choices. Other known columns collect the distinct values
	 * found in storage, sorted by the TreeSet, and unknown columns give an empty array.
	 */
	public synchronized String[] getOptions(int column) {
		if (column == 9) { //thrown
			return new String[] {"only exceptions"};  
		} else if (column == 16) { //message 
			return new String[] {""};  
		} else if (column == 0) { //level
			return new String[] {Level.ALL.toString(), Level.TRACE.toString(), Level.DEBUG.toString(), Level.INFO.toString(), Level.WARN.toString(), Level.ERROR.toString(), Level.FATAL.toString()}; 
		}
		Set<String> ret = new TreeSet<String>();
		for (LoggingEventVO event : storageData) {
			if (column == 3) {
				ret.add(event.getHostName());
			} else if (column == 4) {
				ret.add(event.getDomainName());
			} else if (column == 5) {
				ret.add(components.getComponent(event));
			} else if (column == 6) {
				ret.add(event.getLoggerName());
			} else if (column == 7) {
				ret.add(event.getThreadName());
			} else if (column == 11) {
				if (event.getMdc1() != null) ret.add(event.getMdc1());
			} else if (column == 12) {
				if (event.getMdc2() != null) ret.add(event.getMdc2());
			} else if (column == 13) {
				if (event.getMdc3() != null) ret.add(event.getMdc3());
			} else if (column == 14) {
				if (event.getMdc4() != null) ret.add(event.getMdc4());
			} else if (column == 15) {
				if (event.getMdc5() != null) ret.add(event.getMdc5());
			}
		}
		return ret.toArray(new String[ret.size()]);
	}
	
	/**
	 * Case-insensitive substring search over the message, the throwable text and the five MDC
	 * fields, stopping at the first hit.
	 */
	private boolean find(String text, LoggingEventVO event) {
		if (text == null || event == null) return false;
		String string = event.getMessage();
		text = text.toLowerCase();
		if (string != null && string.toLowerCase().contains(text)) {
			return true;
		} 
		string = event.getThrowableInfo();
		if (string != null && string.toLowerCase().contains(text)) {
			return true;
		} 
		string = event.getMdc1();
		if (string != null && string.toLowerCase().contains(text)) {
			return true;
		} 
		string = event.getMdc2();
		if (string != null && string.toLowerCase().contains(text)) {
			return true;
		} 
		string = event.getMdc3();
		if (string != null && string.toLowerCase().contains(text)) {
			return true;
		} 
		string = event.getMdc4();
		if (string != null && string.toLowerCase().contains(text)) {
			return true;
		} 
		string = event.getMdc5();
		if (string != null && string.toLowerCase().contains(text)) {
			return true;
		} 
		return false;
	}
	
	/**
	 * from is clamped to 0. The search includes from itself in both directions and returns -1 when
	 * nothing matches.
	 */
	public synchronized int find(String text, int from, boolean forward) {
		if (from < 0) from = 0;
		int size = viewData.size();
		if (forward) {
			for (int i = from; i < size; i++) {
				LoggingEventVO event = viewData.get(i);
				if (find(text, event)) return i;
			}
		} else {
			for (int i = from; i >= 0; i--) {
				LoggingEventVO event = viewData.get(i);
				if (find(text, event)) return i;
			}
		}
		return -1;
	}
	
	/**
	 * Bookmarks every matching row. Setting i to line makes the loop continue just after it: with
	 * matches at rows 2 and 5, the searches start at 0, then 3, then 6, which returns -1 and ends
	 * the loop.
	 */
	public synchronized List<OverviewAnnotation> findAndAnnotate(String text) {
		List<OverviewAnnotation> bookmarks = new ArrayList<OverviewAnnotation>();  
		int size = viewData.size();
		for (int i = 0; i < size; i++) {
			int line = find(text, i, true);
			if (line == -1) return bookmarks;
			OverviewAnnotation ann = addBookmark(line);
			bookmarks.add(ann);
			i = line; //+1 in for loop
		}
		return bookmarks;
	}

	/**
	 * Narrows the view to events that pass the filter and also contain the text, and returns how
	 * many there are; existing bookmarks are discarded.
	 */
	public synchronized int findAndFilter(String text) {			
		int count = 0;
		annotations.clear();
		viewData.clear();
		annotations = new ArrayList<OverviewAnnotation>();
		viewData = new ArrayList<LoggingEventVO>();
		for (LoggingEventVO event : storageData) {
			if (filter.pass(event)) {
				if (find(text, event)) {
					viewData.add(event);
			    	addAnnotation(event, viewData.size()-1);
			    	count++;
				}
			}
		}
		return count;
	}			
	
	
	/**
	 * Compares events by identity and scans every annotation, so a bookmarked event gets the
	 * bookmark style for its level instead of the plain level style.
	 */
	public synchronized LevelStyle getStyle(LoggingEventVO event) {
		for (OverviewAnnotation annotation : annotations) {
			if (annotation.getEvent() == event) {
				if (annotation.isBookmark()) {
					return levelStyles.getBookmarkStyle(event.getLoggerLevel());
				} 
			}
		}
		return levelStyles.getStyle(event.getLoggerLevel());
	}
	
}
