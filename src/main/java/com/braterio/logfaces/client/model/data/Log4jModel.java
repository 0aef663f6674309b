/*
 * Keeps every received log event in one list and the events that pass the current view filter in a
 * second list, which is what the table shows and what row indexes refer to. New events pass
 * through add, which caps the stored list, fills in messages and sequence numbers, and records
 * warning, error, fatal, tag and bookmark annotations under each visible row's index. Any change
 * of filter, criteria, ordering or size rebuilds the visible list and its annotations from the
 * stored list through setViewFilter. Searching, slicing and column options read only the visible
 * list, and each change is reported to listeners on the SWT display thread.
 */
package com.braterio.logfaces.client.model.data;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.client.Columns;
import com.braterio.logfaces.client.dashboard.SliceInfo;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.EventStyle;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.RegexModel;
import com.braterio.logfaces.client.model.RegexVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.model.filters.LogViewFilter;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.widgets.BalloonHandler;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriod;

public class Log4jModel implements LogDataModel, TagsModelListener {

	/**
	 * Shared singletons, so tag and bookmark state set here is seen by every other user of these
	 * instances.
	 */
	private EventStyles styles = EventStyles.getInstance();
	private TagsModel tagsModel = TagsModel.getInstance();

	private LogViewFilter filter;

	/**
	 * Event that style and index lookups match by timestamp and message rather than by identity.
	 */
	private LogEvent drillEvent;
	private LogEvent selectedEvent;
	/**
	 * all events here
	 */
	private List<LogEvent> model;
	/**
	 * filtered events
	 */
	private List<LogEvent> viewData;
	/**
	 * view annotations
	 */
	private AnnotationManager annotations;

	private Set<LogModelListener> listeners;

	private ComponentsModel components = ComponentsModel.getInstance();

	private BalloonHandler balloons = BalloonHandler.getInstance();

	private boolean autoclear;

	/**
	 * Starts effectively unbounded, so no trimming or auto-clear happens until setMaxSize is
	 * called.
	 */
	private int maxSize = Integer.MAX_VALUE;

	/**
	 * time of last wake signal
	 */
	private long lastWakeTime;

	public Log4jModel() {
		model = new CopyOnWriteArrayList<LogEvent>();
		viewData = new CopyOnWriteArrayList<LogEvent>();
		annotations = new AnnotationManager();
		listeners = new HashSet<LogModelListener>();
		filter = new ViewFilter();

		// Registered here and removed in destroy; without destroy the tag model keeps this
		// instance alive.
		tagsModel.addListener(this);
	}

	@Override
	public void destroy() {
		tagsModel.removeListener(this);
		model.clear();
		viewData.clear();
		annotations.clear();
		// Also fires an ANNOTATED update, so listeners still registered hear about the teardown.
		removeBookmark(drillEvent);
	}

	@Override
	public void handleTagsChange(Collection<String> tags) {
		if (tags == null || tags.isEmpty()) {
			return;
		}

		// Walks the stored list, so hidden events are retagged too; their annotation index is -1
		// from indexOf.
		for (LogEvent e : model) {

			// Events that lose one of the given tags lose their TAG annotation, and any event left
			// untagged is tagged again and annotated if that succeeds.
			if (tagsModel.untag(e, tags)) {
				annotations.remove(new Annotation(e, AnnotationType.TAG, viewData.indexOf(e)));
			}

			if (!tagsModel.isTagged(e)) {
				if (tagsModel.tag(e)) {
					annotations.add(AnnotationType.TAG, e, viewData.indexOf(e));
				}
			}
		}
		fireUpdate(LogModelEvent.RETAG);
	}

	@Override
	public boolean add(LogEvent logEvent) {
		// Only LoggingEventVO instances are stored; anything else is ignored and reported as not
		// visible.
		if (!(logEvent instanceof LoggingEventVO)) {
			return false;
		}

		// With auto-clear off, manageSize trims only once the list reaches 120% of the cap, so the
		// stored list can grow past maxSize in between.
		if (model.size() >= maxSize) {
			if (autoclear) {
				clear();
			} else {
				manageSize();
			}
		}

		LoggingEventVO event = (LoggingEventVO) logEvent;
		model.add(event);
		tagsModel.tag(event);

		// set empty messages to exception classes
		if (event.getMessage().isEmpty() && event.isThrown()) {
			event.setMessage(Utils.getExceptionClass(event));
		}

		// make sure the sequence number is set
		if (event.getSequenceNumber() == 0) {
			event.setSequenceNumber(model.size());
		}

		// The result tells callers whether the event became a visible row, which addAndFilter uses
		// to decide on alerts.
		if (filter.pass(event)) {
			viewData.add(event);
			annotate(event, viewData.size() - 1);
			return true;
		}

		return false;
	}

	@Override
	public void addAll(Collection<LogEvent> events) {
		if (events == null) {
			return;
		}

		for (LogEvent e : events) {
			// add fires nothing itself, so a single ADDED update covers the whole batch.
			add(e);
		}
		fireUpdate(LogModelEvent.ADDED);
	}

	@Override
	public void addAndFilter(List<LogEvent> events, PerspectiveVO pvo) {
		if (events == null) {
			return;
		}

		// pvo is read only after the null check on events, so it must be non-null whenever events
		// is.
		int nudgeSound = pvo.getNudge();
		int wakeSound = pvo.getWakeSound();
		boolean baloon = pvo.isBaloon();

		for (LogEvent e : events) {
			if (!(e instanceof LoggingEventVO)) {
				continue;
			}
			LoggingEventVO event = (LoggingEventVO) e;
			// Alerts are raised only for events that became visible rows.
			if (add(event)) {

				// Balloons show for WARN and higher levels, or for any event carrying an
				// exception.
				if (baloon && (event.getLoggerLevel() >= LfsLevel.WARN_INT || event.isThrown())) {
					balloons.show(event);
				}
				// A nudge sound takes priority over the wake sound for every visible event.
				if (nudgeSound != 0) {
					Utils.chime(event, nudgeSound);
				} else if (wakeSound != 0) {
					// lastWakeTime is refreshed on every visible event, so the wake sound plays
					// only after more than 60 seconds without one; events at 0s, 30s and 95s chime
					// only at 95s if the previous one came before -60s.
					if (System.currentTimeMillis() - lastWakeTime > 60_000) {
						Utils.chime(wakeSound);
					}
				}
				lastWakeTime = System.currentTimeMillis();
			}
		}
		fireUpdate(LogModelEvent.ADDED);
	}

	/**
	 * location must be the event's index in viewData, since annotations are looked up by visible
	 * row.
	 */
	protected void annotate(LogEvent logEvent, int location) {
		LoggingEventVO event = (LoggingEventVO) logEvent;

		switch (event.getLoggerLevel()) {
		case LfsLevel.WARN_INT:
			annotations.add(AnnotationType.WARNING, event, location);
			break;
		case LfsLevel.ERROR_INT:
			annotations.add(AnnotationType.ERROR, event, location);
			break;
		case LfsLevel.FATAL_INT:
			annotations.add(AnnotationType.FATAL, event, location);
			break;
		}

		// An untagged event gets one tagging attempt here, and the TAG annotation is added only if
		// that attempt succeeds.
		if (tagsModel.isTagged(event) || tagsModel.tag(event)) {
			annotations.add(AnnotationType.TAG, event, location);
		}
		if (tagsModel.isBookmark(event)) {
			annotations.add(AnnotationType.BOOKMARK, event, location);
		}
	}

	@Override
	public void applyCriteria(CriteriaFilter criteria) {
		// Non-qualifying events are collected first and removed from the stored list in one call,
		// so they are gone for good, not just hidden.
		criteria.prepare();
		List<LogEvent> toremove = new ArrayList<>();
		for (LogEvent e : model) {
			if (!criteria.qualify(e)) {
				toremove.add(e);
			}
		}
		model.removeAll(toremove);
		refresh();
	}

	@Override
	public Map<String, Integer> slice(SliceInfo slice) {
		Map<String, Integer> result = Maps.newHashMap();
		String value = null;

		for (LogEvent e : viewData) {
			LoggingEventVO event = (LoggingEventVO) e;
			switch (slice.getType()) {
			case attributes:
				switch (slice.getAttribute()) {
				case domainName:
					value = event.getDomainName();
					break;
				case hostName:
					value = event.getHostName();
					break;
				case loggerName:
					value = event.getLoggerName();
					break;
				case loggerLevel:
					value = LfsLevel.toLevel(event.getLoggerLevel()).toString();
					break;
				case threadName:
					value = event.getThreadName();
					break;
				case throwableInfo:
					value = event.getExceptionClass();
					break;
				default:
					break;
				}
				break;
			case tags:
				value = event.getProperties().get("tags");
				break;
			case components:
				value = components.getComponent(event);
				break;
			case mdc:
				value = event.getProperty(slice.getName());
				break;
			case regex:
				RegexVO regex = RegexModel.getInstance().get(slice.getName());
				value = regex.extract(event.getMessage());
				break;
			default:
				break;
			}
			// Null, empty and whitespace-only values are left out of the counts.
			if (StringUtils.hasText(value)) {
				result.put(value, result.containsKey(value) ? result.get(value) + 1 : 1);
			}
		}
		return result;
	}

	@Override
	public void clear() {
		// Returning early on an empty model means no FILTERED update is fired.
		if (model.isEmpty()) {
			return;
		}
		model.clear();
		refresh();
	}

	/**
	 * Example with maxSize 1000: nothing happens until 1200 events are stored, then the oldest 200
	 * are dropped, leaving 1000.
	 */
	protected void manageSize() {
		if (model.size() < maxSize + (maxSize / 5)) { // 120%
			return;
		}
		// The sub-list is a view over model, so clearing it below removes those events from
		// storage.
		List<LogEvent> toremove = model.subList(0, maxSize / 5);
		int visibleBefore = viewData.size();
		viewData.removeAll(toremove);
		// Passes the number of visible rows that disappeared, measured before the stored events
		// are cleared.
		annotations.trim(visibleBefore - viewData.size());
		toremove.clear();
		toremove = null;

		fireUpdate(LogModelEvent.TRIMMED);
	}

	@Override
	public boolean isEmpty() {
		return model.isEmpty();
	}

	@Override
	public Annotation addBookmark(int line) {
		LogEvent event;

		try {
			event = viewData.get(line);
			tagsModel.bookmark(event);
		} catch (Exception e) {
			return null;
		}

		Annotation annotation = annotations.add(AnnotationType.BOOKMARK, event, line);
		fireUpdate(LogModelEvent.ANNOTATED);
		return annotation;
	}

	@Override
	public Annotation addBookmark(LogEvent event) {
		tagsModel.bookmark(event);
		// If the event is not visible, indexOf gives -1 and the annotation carries that location.
		Annotation annotation = annotations.add(AnnotationType.BOOKMARK, event, viewData.indexOf(event));
		fireUpdate(LogModelEvent.ANNOTATED);
		return annotation;
	}

	@Override
	public void removeBookmark(LogEvent event) {
		if (event == null) {
			return;
		}
		tagsModel.unbookmark(event);
		annotations.remove(new Annotation(event, AnnotationType.BOOKMARK, viewData.indexOf(event)));
		fireUpdate(LogModelEvent.ANNOTATED);
	}

	@Override
	public void removeAnnotations(AnnotationType type) {
		annotations.clear(type);
		if (type == AnnotationType.BOOKMARK) {
			tagsModel.unbookmark(null);
		}
		fireUpdate(LogModelEvent.ANNOTATED);
	}

	@Override
	public void removeAnnotation(Collection<Annotation> collection) {
		for (Annotation a : collection) {
			annotations.remove(a);
			if (a.isBookmark()) {
				tagsModel.unbookmark(a.getEvent());
			}
		}
		fireUpdate(LogModelEvent.ANNOTATED);
	}

	@Override
	public Collection<Annotation> getAnnotations(AnnotationType type) {
		return annotations.getAnnotations(type);
	}

	@Override
	public List<Integer> getTagLocations() {
		List<Integer> list = new ArrayList<>();
		for (Annotation a : getAnnotations(AnnotationType.TAG)) {
			list.add(a.getLocation());
		}
		return list;
	}

	@Override
	public int getSize() {
		return viewData.size();
	}

	@Override
	public TimePeriod getTimeRange() {
		if (model.isEmpty()) {
			return new SimpleTimePeriod(0L, 0L);
		}
		long first = model.get(0).getLoggerTimeStamp();
		long last = model.get(model.size() - 1).getLoggerTimeStamp();

		return new SimpleTimePeriod(first, last);
	}

	@Override
	public int getDrillEventIndex() {
		if (drillEvent == null) {
			return -1;
		}
		for (int i = 0; i < viewData.size(); i++) {
			LogEvent event = viewData.get(i);
			// best effort to find event by timestamp and message
			if (drillEvent.getLoggerTimeStamp() == event.getLoggerTimeStamp()) {
				drillEvent.getMessage();
			}
			if (drillEvent.getLoggerTimeStamp() == event.getLoggerTimeStamp()) {
				if (drillEvent.getMessage().equals(event.getMessage())) {
					return i;
				}
			}
		}

		return -1;
	}

	@Override
	public int getIndexOf(LogEvent event) {
		return event != null ? viewData.indexOf(event) : -1;
	}

	@Override
	public int getIndexOfFirstBookmark() {
		// Only the first annotation the manager yields is used; -1 is returned if there is none or
		// if its event is not visible.
		for (Annotation a : getAnnotations(AnnotationType.BOOKMARK)) {
			return getIndexOf(a.getEvent());
		}

		return -1;
	}

	@Override
	public List<LogEvent> getStorageData() {
		return model;
	}

	@Override
	public List<LogEvent> getViewData() {
		return viewData;
	}

	@Override
	public LogEvent getViewItem(int index) {
		if (index < 0 || index >= viewData.size()) {
			return null;
		}
		return viewData.get(index);
	}

	@Override
	public LogViewFilter getViewFilter() {
		return filter;
	}

	@Override
	public void setViewFilter(LogViewFilter filter) {
		this.filter = filter;
		annotations.clear();
		viewData.clear();

		for (LogEvent e : model) {
			if (filter.pass((LoggingEventVO) e)) {
				viewData.add(e);
				annotate(e, viewData.size() - 1);
			}
		}
		fireUpdate(LogModelEvent.FILTERED);
	}

	@Override
	public void refresh() {
		setViewFilter(filter);
	}

	@Override
	public void revert() {
		// Sorts to the opposite of the current order as judged by comparing first and last
		// timestamps; Arrays.sort on objects is stable, so equal timestamps keep their relative
		// order.
		final boolean desc = !isDescending();

		LogEvent arr[] = model.toArray(new LogEvent[model.size()]);
		Arrays.sort(arr, new Comparator<LogEvent>() {
			@Override
			public int compare(LogEvent e1, LogEvent e2) {
				if (desc) {
					return Long.compare(e2.getLoggerTimeStamp(), e1.getLoggerTimeStamp());
				}
				return Long.compare(e1.getLoggerTimeStamp(), e2.getLoggerTimeStamp());
			}
		});

		model = new CopyOnWriteArrayList<LogEvent>(arr);
		refresh();
	}

	@Override
	public boolean isDescending() {
		if (model.isEmpty()) {
			return false;
		}
		if (model.get(0).getLoggerTimeStamp() > (model.get(model.size() - 1)).getLoggerTimeStamp()) {
			return true;
		}
		return false;
	}

	@Override
	public List<String> getOptions(int column) {
		if (column == Columns.COL_MESSAGE) {
			return Lists.newArrayList();
		}
		if (column == Columns.COL_SEVERITY) {
			List<String> ret = Lists.newArrayList();
			for (LfsLevel l : LfsLevel.toList()) {
				ret.add(l.toString());
			}
			return ret;
		}
		Set<String> ret = new TreeSet<>();

		for (LogEvent e : viewData) {
			LoggingEventVO event = (LoggingEventVO) e;
			switch (column) {
			case Columns.COL_DOMAIN:
				ret.add(event.getDomainName());
				break;
			case Columns.COL_HOST:
				ret.add(event.getHostName());
				break;
			case Columns.COL_COMPONENT:
				ret.add(components.getComponent(event));
				break;
			case Columns.COL_LOGGER:
				ret.add(event.getLoggerName());
				break;
			case Columns.COL_TAG:
				// The "tags" property is split on commas, so "a,b" offers a and b separately.
				String tags = event.getProperties().get("tags");
				if (tags != null) {
					for (String tag : StringUtils.tokenizeToStringArray(tags, ",")) {
						ret.add(tag);
					}
				}
				break;
			case Columns.COL_THREAD:
				ret.add(event.getThreadName());
				break;
			case Columns.COL_THROWN:
				String exception = event.getExceptionClass();
				if (StringUtils.hasText(exception)) {
					ret.add(exception);
				}
				break;
			default:
				if (Columns.isMdcColumn(column)) {
					String property = Columns.column2mdc(column);
					String value = event.getProperty(property);
					if (StringUtils.hasText(value)) {
						ret.add(value);
					}
					break;
				}
				break;
			}
		}

		return Lists.newArrayList(ret);
	}

	private boolean contains(String string, String text) {
		if (string != null && string.toLowerCase().contains(text)) {
			return true;
		}
		return false;
	}

	private boolean find(String text, LoggingEventVO event) {
		// Matching is a case-insensitive substring test over the message, MDC properties,
		// throwable, domain, host, logger, thread, NDC and location fields, stopping at the first
		// hit.
		if (!StringUtils.hasText(text) || event == null) {
			return false;
		}

		text = text.toLowerCase();

		if (contains(event.getMessage(), text)) {
			return true;
		}
		for (int key : MdcMap.getKeys()) {
			if (contains(event.getProperty(MdcMap.getName(key)), text)) {
				return true;
			}
		}
		if (contains(event.getThrowableInfo(), text)) {
			return true;
		}
		if (contains(event.getDomainName(), text)) {
			return true;
		}
		if (contains(event.getHostName(), text)) {
			return true;
		}
		if (contains(event.getLoggerName(), text)) {
			return true;
		}
		if (contains(event.getThreadName(), text)) {
			return true;
		}
		if (contains(event.getNdc(), text)) {
			return true;
		}
		if (contains(event.getLocClassName(), text)) {
			return true;
		}
		if (contains(event.getLocFileName(), text)) {
			return true;
		}
		if (contains(event.getLocMethodName(), text)) {
			return true;
		}
		return false;
	}

	@Override
	public int find(String text, int from, boolean forward) {
		// A negative start is treated as 0, and a backward search starts no later than the last
		// row, so any from value is accepted.
		if (from < 0) {
			from = 0;
		}

		int size = viewData.size();

		if (forward) {
			for (int i = from; i < size; i++) {
				if (find(text, (LoggingEventVO) viewData.get(i))) {
					return i;
				}
			}
		} else {
			for (int i = Math.min(from, size - 1); i >= 0; i--) {
				if (find(text, (LoggingEventVO) viewData.get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public List<Annotation> findAndAnnotate(String text) {
		List<Annotation> bookmarks = Lists.newArrayList();

		int size = viewData.size();
		for (int i = 0; i < size; i++) {
			int line = find(text, i, true);
			if (line == -1) {
				return bookmarks;
			}
			bookmarks.add(addBookmark(line));
			// The loop's increment then resumes after the match, e.g. with hits at rows 3 and 7 it
			// searches from 0, then 4, then 8, and returns two bookmarks.
			i = line;
		}

		return bookmarks;
	}

	@Override
	public int findAndFilter(String text) {
		int count = 0;

		annotations.clear();
		viewData.clear();

		for (LogEvent e : model) {
			LoggingEventVO event = (LoggingEventVO) e;

			if (filter.pass(event) && find(text, event)) {
				viewData.add(event);
				annotate(event, viewData.size() - 1);
				count++;
			}
		}

		fireUpdate(LogModelEvent.FILTERED);

		return count;
	}

	// adapter methods

	@Override
	public EventStyle getStyle(LogEvent event) {
		// The drill event is recognised by timestamp and message, as in getDrillEventIndex, and is
		// drawn with the bookmark style.
		if (drillEvent != null
				&& drillEvent.getLoggerTimeStamp() == event.getLoggerTimeStamp() && drillEvent.getMessage().equals(event.getMessage())) {
			return styles.getBookmarkStyle(event);
		}
		if (tagsModel.isBookmark(event)) {
			return styles.getBookmarkStyle(event);
		}
		return styles.getStyle(event);
	}

	@Override
	public void addListener(LogModelListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(LogModelListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void fireUpdate(final LogModelEvent event) {
		for (final LogModelListener listener : listeners) {
			// Each listener is called later on the SWT UI thread, not within the caller's stack,
			// so it must not assume the model is unchanged since the update fired.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					listener.modelUpdated(event);
				}
			});
		}
	}

	@Override
	public LogEvent getDrillEvent() {
		return drillEvent;
	}

	@Override
	public void setDrillEvent(LogEvent event) {
		drillEvent = event;
	}

	@Override
	public void setAutoClear(boolean autoclear) {
		this.autoclear = autoclear;
		// Turning auto-clear on empties the model at once only if it already holds more than
		// maxSize events.
		if (autoclear && model.size() > maxSize) {
			clear();
		}
	}

	@Override
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		// Example: 1500 stored events and a new cap of 1000 drop the oldest 500 and rebuild the
		// view.
		int toremove = model.size() - maxSize;
		if (toremove > 0) {
			model.subList(0, toremove).clear();
			refresh();
		}
	}

	@Override
	public LogEvent getSelectedEvent() {
		return selectedEvent;
	}

	@Override
	public void setSelectedEvent(LogEvent selectedEvent) {
		this.selectedEvent = selectedEvent;
	}

}
