/*
 * Sliding-window rate limiter for log events. It stores the logger timestamps of events matching
 * its criteria and discards entries at least window old, measured by an injectable Clock. It
 * rejects events while more than threshold entries remain. accept is the main entry point.
 * EventBus delivers LfsEvents to onLfsEvent, which also purges, so the window drains when no
 * events arrive. load and save map the settings to a detector XML element with enabled, name,
 * window and size attributes plus the criteria.
 */
package com.braterio.logfaces.server.ingest2;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.SystemClock;
import com.braterio.logfaces.server.core.Clock;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.OverflowHandler;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.util.IdGenerator;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class FloodDetector implements Cloneable {

    private long createdTime;
    private String name = "";
    private boolean enabled;
    private boolean dirty;
    private long window;
    private long dropCount;
    private int threshold;
    private LinkedList events;
    private CriteriaFilter criteria;
    private Clock clock;

    public FloodDetector() {
        // Serves as the detector's id; FloodManager uses it as the map key.
        createdTime = IdGenerator.nextTempId();
        events = Lists.newLinkedList();
        clock = new SystemClock();
    }

    /**
     * The window contents, dropCount and dirty flag are not copied, and the criteria are cloned so
     * edits to the copy leave the original alone.
     */
    public FloodDetector copy() {
        FloodDetector detector = new FloodDetector();
        if (hasCriteria()) detector.setCriteria(criteria.clone());
        detector.setEnabled(enabled);
        detector.setName(String.format("%s (copy)", name));
        detector.setWindow(window);
        detector.setThreshold(threshold);
        return detector;
    }

    public String getName() {
        return name;
    }

    /**
     * A missing enabled attribute yields false, while a missing window or size makes parsing throw
     * NumberFormatException.
     */
    public void load(Element element) {
        setName(element.attributeValue("name"));
        setEnabled(Boolean.parseBoolean(element.attributeValue("enabled")));
        setWindow(Long.parseLong(element.attributeValue("window")));
        setThreshold(Integer.parseInt(element.attributeValue("size")));
        criteria = new JexlCriteria();
        criteria.load(element);
    }

    public void save(Element element) {
        Element newElem = element.addElement("detector")
                .addAttribute("enabled", Boolean.toString(isEnabled()))
                .addAttribute("name", getName())
                .addAttribute("window", Long.toString(getWindow()))
                .addAttribute("size", Integer.toString(getThreshold()));
        if (criteria != null) criteria.save(newElem);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Subscribe
    public void onLfsEvent(LfsEvent event) {
        // Heartbeats purge even a disabled detector; while enabled, every bus event triggers a
        // purge. Failures are swallowed.
        if (event.is(LfsEventType.HEARTBEAT) || enabled) {
            try {
                purgeExpired((LogEvent) null);
            } catch (Exception ignored) {
            }
        }
    }

    public boolean accept(LogEvent event) {
        // Without at least one rule the detector passes everything and records nothing; any
        // exception below also lets the event through.
        if (!enabled || !hasCriteria()) return true;
        try {
            purgeExpired(event);
            // Events that do not qualify pass without being counted.
            if (criteria.qualify(event)) return recordEvent(event);
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    // false once the window holds more qualifying events than the threshold
    private synchronized boolean recordEvent(LogEvent event) {
        // Rejected events are still recorded, so a sustained flood keeps the window full. With
        // threshold 100, the 101st qualifying event inside the window makes size 101 and is
        // dropped, raising dropCount to 1.
        if (event != null) events.add(event.getLoggerTimeStamp());
        if (events.size() > threshold) {
            dropCount++;
            return false;
        } else {
            return true;
        }
    }

    public synchronized void purgeExpired(LogEvent event) {
        long now = clock.now();
        while (!events.isEmpty()) {
            // Purging stops at the first unexpired entry, which assumes timestamps were added in
            // nondecreasing order. With now 100000 and window 60000, entries at or below 40000 go.
            if ((Long) events.getFirst() <= now - window) {
                events.removeFirst();
            } else {
                break;
            }
        }
    }

    public void reset() {
        // Clears the window but keeps dropCount.
        events.clear();
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setListener(OverflowHandler listener) {
    }

    public OverflowHandler getListener() {
        return null;
    }

    public void disable() {
        enabled = false;
    }

    public void enable() {
        enabled = true;
    }

    public void setCriteria(CriteriaFilter criteria) {
        this.criteria = criteria;
        // prepare runs on each assignment, including through copy.
        if (this.criteria != null) this.criteria.prepare();
    }

    public CriteriaFilter getCriteria() {
        return criteria;
    }

    public boolean hasCriteria() {
        // An existing criteria object with an empty rule list counts as no criteria.
        return criteria != null && !criteria.getRules().isEmpty();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getWindow() {
        return window;
    }

    public void setWindow(long window) {
        this.window = window;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getEventCount() {
        return events.size();
    }

    public List getEvents() {
        return Lists.newArrayList(events);
    }

    public Clock getClock() {
        return clock;
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

    public long getDropCount() {
        return dropCount;
    }

    public void setDropCount(long dropCount) {
        this.dropCount = dropCount;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public Object clone() {
        // Returns copy() rather than a field-by-field clone, so the result has a new id and a
        // "(copy)" name.
        return copy();
    }
}
