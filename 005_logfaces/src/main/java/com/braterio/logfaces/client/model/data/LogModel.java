/*
 * Keeps every received logging event in a storage list and derives a filtered view list from it,
 * plus three annotation lists (level, tag and bookmark) whose locations are indexes into the view
 * list. Events enter through add, addAll or addAndFilter. Removals and criteria changes edit
 * storage and then rebuild the view and every annotation through setFilter. Search, per-column
 * option lists and per-key counts read the view list. The model is registered as a tags listener
 * when built and retags stored events on tag changes, and fireUpdate posts each listener
 * notification asynchronously to the default SWT display.
 */
package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.EventStyle;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.TagsModel;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.widgets.BalloonHandler;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.log4j.LfsLevels;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.eclipse.swt.widgets.Display;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriod;

public class LogModel implements TagsModelListener
{
    private EventStyles styles = EventStyles.getInstance();

    private TagsModel tagsModel = TagsModel.getInstance();

    private ViewFilter filter;

    /**
     * Storage list of all kept events in insertion order; getTimeRange reads its first and last
     * elements as the time span, and remove indexes into it rather than into the view.
     */
    private List<LoggingEventVO> model;

    /**
     * Subset of storage that passed the filter, in storage order; annotation locations and
     * bookmark lines are indexes into this list, which setFilter and findAndFilter rebuild from
     * scratch.
     */
    private List<LoggingEventVO> viewData;

    private List<Annotation> levelAnnotations;

    private List<Annotation> tagAnnotations;

    private List<Annotation> bookAnnotations;

    /**
     * A HashSet, so registering the same listener twice has no effect and notification order is
     * not defined.
     */
    private Set<LogModelListener> listeners;

    private ComponentsModel components = ComponentsModel.getInstance();

    private BalloonHandler balloons = BalloonHandler.getInstance();

    public LogModel()
    {
        // Copy-on-write lists give iterators a snapshot, so the for-each loops over these lists do
        // not throw ConcurrentModificationException when the lists change during the loop.
        this.model = new CopyOnWriteArrayList<LoggingEventVO>();
        this.viewData = new CopyOnWriteArrayList<LoggingEventVO>();
        this.levelAnnotations = new CopyOnWriteArrayList<Annotation>();
        this.tagAnnotations = new CopyOnWriteArrayList<Annotation>();
        this.bookAnnotations = new CopyOnWriteArrayList<Annotation>();
        this.listeners = new HashSet<LogModelListener>();
        this.filter = new ViewFilter();
        // The tags model is a shared singleton that now holds a reference to this model; destroy
        // must be called to unregister it.
        this.tagsModel.addListener(this);
    }

    public void destroy()
    {
        this.tagsModel.removeListener(this);
        this.model.clear();
        this.viewData.clear();
        this.levelAnnotations.clear();
        this.tagAnnotations.clear();
        this.bookAnnotations.clear();
    }

    @Override
    public void handleTagsChange(Collection<String> tags)
    {
        if(tags == null || tags.isEmpty())
        {
            return;
        }
        // For each stored event, first drop the tag annotation if untag reports that the changed
        // tags were removed, then add one if the event is untagged and tag now succeeds; the
        // location is the event's current view index, and removal matches on whatever equality
        // Annotation defines.
        for(LoggingEventVO event : this.model)
        {
            if(this.tagsModel.untag(event, tags))
            {
                Annotation annotation = new Annotation(event, Annotation.Type.TAG,
                        this.viewData.indexOf(event));
                this.tagAnnotations.remove(annotation);
            }
            if(!this.tagsModel.isTagged(event) && this.tagsModel.tag(event))
            {
                this.tagAnnotations.add(new Annotation(event, Annotation.Type.TAG,
                        this.viewData.indexOf(event)));
            }
        }
        fireUpdate(LogModelEvent.RETAG);
    }

    /**
     * Does not fire an update itself; addAll and addAndFilter fire a single ADDED event after the
     * whole batch.
     */
    public boolean add(LoggingEventVO event)
    {
        this.model.add(event);
        // Tagging happens for every stored event, visible or not, so a later refresh finds hidden
        // events already tagged.
        this.tagsModel.tag(event);
        if(this.filter.pass(event))
        {
            this.viewData.add(event);
            // The new event was just appended, so its view index is size minus one.
            annotate(event, this.viewData.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Adds a level annotation only for WARN, ERROR and FATAL; any other level gets none, but any
     * event may still receive a tag annotation at the same view location.
     */
    protected void annotate(LoggingEventVO event, int location)
    {
        switch(event.getLoggerLevel())
        {
            case Level.WARN_INT:
                this.levelAnnotations.add(new Annotation(event, Annotation.Type.WARNING,
                        location));
                break;
            case Level.ERROR_INT:
                this.levelAnnotations.add(new Annotation(event, Annotation.Type.ERROR,
                        location));
                break;
            case Level.FATAL_INT:
                this.levelAnnotations.add(new Annotation(event, Annotation.Type.FATAL,
                        location));
                break;
            default:
                break;
        }
        if(this.tagsModel.isTagged(event) || this.tagsModel.tag(event))
        {
            this.tagAnnotations.add(new Annotation(event, Annotation.Type.TAG, location));
        }
    }

    public void addAll(Collection<LoggingEventVO> events)
    {
        for(LoggingEventVO event : events)
        {
            this.add(event);
        }
        this.fireUpdate(LogModelEvent.ADDED);
    }

    /**
     * Returns only the events that passed the filter; a sound value of 0 turns sound off, and
     * alerts fire for events at WARN or above or carrying a throwable, so an INFO event with an
     * exception still triggers them.
     */
    public List<LoggingEventVO> addAndFilter(List<LoggingEventVO> events,
            int sound, boolean baloon)
    {
        List<LoggingEventVO> ret = new ArrayList<LoggingEventVO>();
        for(LoggingEventVO event : events)
        {
            if(this.add(event))
            {
                ret.add(event);
                if(sound != 0 && (event.getLoggerLevel() >= Level.WARN_INT || event.isThrown()))
                {
                    Utils.sound(sound, true);
                }
                if(baloon && (event.getLoggerLevel() >= Level.WARN_INT || event.isThrown()))
                {
                    this.balloons.show(event);
                }
            }
        }
        this.fireUpdate(LogModelEvent.ADDED);
        return ret;
    }

    /**
     * Events failing the criteria are deleted from storage, not just hidden, and the refresh that
     * follows also discards every bookmark.
     */
    public void applyCriteria(CriteriaFilter criteria)
    {
        // prepare runs once, before any qualify call in the loop.
        criteria.prepare();
        List<LoggingEventVO> toremove = new ArrayList<LoggingEventVO>();
        for(LoggingEventVO event : this.model)
        {
            if(!criteria.qualify(event))
            {
                toremove.add(event);
            }
        }
        // Failing events are collected first and removed in one call, so the copy-on-write list is
        // copied once instead of once per event.
        this.model.removeAll(toremove);
        this.refresh();
    }

    /**
     * Counts, for each key, how many view events its criteria qualify; every key starts at zero so
     * that keys with no match still appear, e.g. keys a and b over three events with two matching
     * a give a=2 and b=0.
     */
    public Map<String, Integer> slice(Map<String, CriteriaFilter> input)
    {
        Map<String, Integer> result = new HashMap<String, Integer>();
        for(String key : input.keySet())
        {
            result.put(key, 0);
        }
        for(LoggingEventVO event : this.viewData)
        {
            for(String key : input.keySet())
            {
                if(input.get(key).qualify(event))
                {
                    result.put(key, result.get(key) + 1);
                }
            }
        }
        return result;
    }

    /**
     * Indices address the storage list, not the view; events are gathered before removal so that
     * earlier removals do not shift the later indices.
     */
    public void remove(int[] indices)
    {
        List<LoggingEventVO> toremove = new ArrayList<LoggingEventVO>();
        for(int index : indices)
        {
            toremove.add(this.model.get(index));
        }
        this.model.removeAll(toremove);
        this.refresh();
    }

    /**
     * Drops up to amount events from the front of storage and stops early once storage is empty;
     * an amount of zero or less removes nothing but still rebuilds the view.
     */
    public void removeHead(int amount)
    {
        for(int i = 0; i < amount && model.size() > 0; i++)
        {
            if(model.size() == 0)
            {
                break;
            }
            model.remove(0);
        }
        this.refresh();
    }

    public void clear()
    {
        this.model.clear();
        // The refresh empties the view and all annotations and fires FILTERED.
        this.refresh();
    }

    public boolean isEmpty()
    {
        return this.model.isEmpty();
    }

    /**
     * Line is a view index; an index outside the view is caught and yields null, and in that case
     * no notification is sent.
     */
    public Annotation addBookmark(int line)
    {
        LoggingEventVO event = null;
        try
        {
            event = this.viewData.get(line);
        }
        catch(Exception e)
        {
            return null;
        }
        Annotation annotation = new Annotation(event, Annotation.Type.BOOKMARK,
                line);
        this.bookAnnotations.add(annotation);
        this.fireUpdate(LogModelEvent.ANNOTATED);
        return annotation;
    }

    /**
     * Each annotation is removed from all three lists, so callers need not know which kind it is.
     */
    public void removeAnnotations(List<Annotation> toremove)
    {
        this.levelAnnotations.removeAll(toremove);
        this.tagAnnotations.removeAll(toremove);
        this.bookAnnotations.removeAll(toremove);
        this.fireUpdate(LogModelEvent.ANNOTATED);
    }

    /**
     * This getter and the next two return the field itself, so the caller sees later changes and
     * its own edits affect this model.
     */
    public List<Annotation> getBookmarks()
    {
        return this.bookAnnotations;
    }

    public List<Annotation> getLevelAnnotations()
    {
        return this.levelAnnotations;
    }

    public List<Annotation> getTagAnnotations()
    {
        return this.tagAnnotations;
    }

    /**
     * Returns view locations in the order the tag annotations were added.
     */
    public List<Integer> getTagLocations()
    {
        List<Integer> list = new ArrayList<Integer>();
        for(Annotation annotation : this.tagAnnotations)
        {
            list.add(annotation.getLocation());
        }
        return list;
    }

    /**
     * Counts only visible events; storage size is not exposed here.
     */
    public int getSize()
    {
        return this.viewData.size();
    }

    /**
     * Covers the whole storage list, not just the view; empty storage yields a zero-length period
     * at time 0.
     */
    public TimePeriod getTimeRange()
    {
        if(this.model.isEmpty())
        {
            return new SimpleTimePeriod(0L, 0L);
        }
        long first = this.model.get(0).getLoggerTimeStamp();
        long last = this.model.get(this.model.size() - 1).getLoggerTimeStamp();
        return new SimpleTimePeriod(first, last);
    }

    /**
     * Returns the first view index whose event has the same timestamp, logger name and message; a
     * null argument or no match gives -1.
     */
    public int findEventIndex(LoggingEventVO drillEvent)
    {
        if(drillEvent == null)
        {
            return -1;
        }
        for(int i = 0; i < this.viewData.size(); i++)
        {
            LoggingEventVO event = this.viewData.get(i);
            if(drillEvent.getLoggerTimeStamp() == (event.getLoggerTimeStamp()))
            {
                if(drillEvent.getLoggerName().equals(event.getLoggerName()) && drillEvent.getMessage().equals(event.getMessage()))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    public List<LoggingEventVO> getStorageData()
    {
        return this.model;
    }

    public List<LoggingEventVO> getViewData()
    {
        return this.viewData;
    }

    public LoggingEventVO getViewItem(int index)
    {
        // An index at or past the end of the view yields null.
        if(index >= this.viewData.size())
        {
            return null;
        }
        return this.viewData.get(index);
    }

    public ViewFilter getFilter()
    {
        return this.filter;
    }

    /**
     * Bookmarks are cleared along with level and tag annotations because their stored locations
     * are view indexes, which change whenever the view is rebuilt.
     */
    public void setFilter(ViewFilter filter)
    {
        this.filter = filter;
        this.levelAnnotations.clear();
        this.tagAnnotations.clear();
        this.bookAnnotations.clear();
        this.viewData.clear();
        for(LoggingEventVO event : this.model)
        {
            if(filter.pass(event))
            {
                this.viewData.add(event);
                this.annotate(event, this.viewData.size() - 1);
            }
        }
        this.fireUpdate(LogModelEvent.FILTERED);
    }

    /**
     * Reapplies the current filter, which also drops any text restriction left by findAndFilter.
     */
    public void refresh()
    {
        this.setFilter(this.filter);
    }

    /**
     * Column numbers pick the source of choices: 10 and 17 give fixed arrays and 0 gives every
     * level from LfsLevels in that order; other columns collect distinct values from the view,
     * sorted by the TreeSet.
     */
    public String[] getOptions(int column)
    {
        if(column == 10)
        {
            return new String[] { "only exceptions" };
        }
        if(column == 17)
        {
            return new String[] { "" };
        }
        if(column == 0)
        {
            List<String> ret = new ArrayList<String>();
            for(Level level : LfsLevels.toList())
            {
                ret.add(level.toString());
            }
            return ret.toArray(new String[ret.size()]);
        }
        Set<String> ret = new TreeSet<String>();
        for(LoggingEventVO event : this.viewData)
        {
            if(column == 4)
            {
                ret.add(event.getHostName());
            }
            else if(column == 5)
            {
                ret.add(event.getDomainName());
            }
            else if(column == 6)
            {
                ret.add(this.components.getComponent(event));
            }
            else if(column == 7)
            {
                ret.add(event.getLoggerName());
            }
            else if(column == 8)
            {
                ret.add(event.getThreadName());
            }
            else if(column == 12 && event.getMdc1() != null)
            {
                ret.add(event.getMdc1());
            }
            else if(column == 13 && event.getMdc2() != null)
            {
                ret.add(event.getMdc2());
            }
            else if(column == 14 && event.getMdc3() != null)
            {
                ret.add(event.getMdc3());
            }
            else if(column == 15 && event.getMdc4() != null)
            {
                ret.add(event.getMdc4());
            }
            else if(column == 16 && event.getMdc5() != null)
            {
                ret.add(event.getMdc5());
            }
            else if(column == 1)
            {
                // The tags property is a comma-separated string; Spring's tokenizer trims each
                // token and skips empty ones, so "a, b,,c" gives a, b and c.
                String tags = (String)event.getProperties().get("tags");
                if(tags != null)
                {
                    for(String tag : StringUtils.tokenizeToStringArray(tags,
                            ","))
                    {
                        ret.add(tag);
                    }
                }
            }
            else if(column < 12 || column > 16)
            {
                String exception = event.getExceptionClass();
                if(StringUtils.hasText(exception))
                {
                    ret.add(exception);
                }
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * Case-insensitive substring match against the message, then the throwable text, then each MDC
     * value listed by MdcMap; null text or a null event never matches.
     */
    private boolean find(String text, LoggingEventVO event)
    {
        if(text == null || event == null)
        {
            return false;
        }
        String string = event.getMessage();
        text = text.toLowerCase();
        if(string != null && string.toLowerCase().contains(text))
        {
            return true;
        }
        string = event.getThrowableInfo();
        if(string != null && string.toLowerCase().contains(text))
        {
            return true;
        }
        for(int key : MdcMap.getKeys())
        {
            string = event.getMdc(key);
            if(string != null && string.toLowerCase().contains(text))
            {
                return true;
            }
        }
        return false;
    }

    public int find(String text, int from, boolean forward)
    {
        // A negative start is clamped to 0; a backward search begins at from itself and moves
        // toward index 0.
        if(from < 0)
        {
            from = 0;
        }
        int size = this.viewData.size();
        if(forward)
        {
            for(int i = from; i < size; i++)
            {
                LoggingEventVO event = this.viewData.get(i);
                if(this.find(text, event))
                {
                    return i;
                }
            }
            return -1;
        }
        for(int i = from; i >= 0; i--)
        {
            LoggingEventVO event = this.viewData.get(i);
            if(this.find(text, event))
            {
                return i;
            }
        }
        return -1;

    }

    /**
     * After each match the loop index jumps to the matching line, and i++ resumes one past it, so
     * each line is bookmarked once: with matches at 2 and 5, searches start at 0, 3 and 6, and the
     * last one breaks; each bookmark fires its own ANNOTATED event.
     */
    public List<Annotation> findAndAnnotate(String text)
    {
        List<Annotation> bookmarks = new ArrayList<Annotation>();
        int size = this.viewData.size();
        for(int i = 0; i < size; i++)
        {
            int line = this.find(text, i, true);
            if(line == -1)
            {
                break;
            }
            bookmarks.add(this.addBookmark(line));
            i = line;
        }
        return bookmarks;
    }

    /**
     * Rebuilds the view like setFilter but also requires a text match, and returns the new view
     * size; the filter itself is unchanged.
     */
    public int findAndFilter(String text)
    {
        int count = 0;
        this.levelAnnotations.clear();
        this.tagAnnotations.clear();
        this.bookAnnotations.clear();
        this.viewData.clear();
        for(LoggingEventVO event : this.model)
        {
            if(this.filter.pass(event) && this.find(text, event))
            {
                this.viewData.add(event);
                this.annotate(event, this.viewData.size() - 1);
                count++;
            }
        }
        this.fireUpdate(LogModelEvent.FILTERED);
        return count;
    }

    /**
     * Bookmarks are matched by object identity, with a linear scan of the bookmark list on each
     * call.
     */
    public EventStyle getStyle(LoggingEventVO event)
    {
        for(Annotation annotation : this.bookAnnotations)
        {
            if(annotation.getEvent() == event)
            {
                return this.styles.getBookmarkStyle(event.getLoggerLevel());
            }
        }
        return this.styles.getStyle(event.getLoggerLevel());
    }

    public void addListener(LogModelListener listener)
    {
        this.listeners.add(listener);
    }

    public void removeListener(LogModelListener listener)
    {
        this.listeners.remove(listener);
    }

    public void fireUpdate(final LogModelEvent event)
    {
        for(final LogModelListener listener : this.listeners)
        {
            // Each listener runs later on the display thread, so it may observe model changes made
            // after this call.
            Display.getDefault().asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.modelUpdated(event);
                }
            });
        }
    }
}
