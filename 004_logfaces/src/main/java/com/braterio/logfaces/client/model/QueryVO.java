/*
 * Holds one log query's criteria: name, domain/host/logger lists, message match, MDC pairs, level,
 * flags, result size, time range and timezone. The time range works in two layers: timeRangeType
 * picks a window measured back from the current clock, which getFromTime and getToTime recompute
 * on every call, while the stored fromTime and toTime fields are only returned for the custom
 * range (and, for fromTime, unknown types). saveState and the memento constructor write and read
 * the same keys, toMap hands the resolved criteria to the query engine, and clone builds an
 * independent copy. setTimeZone keeps the timeZone field and both formatters in step for the stamp
 * methods and toString.
 */
package com.braterio.logfaces.client.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.eclipse.ui.IMemento;

/**
 * Value holder for a log query. There are various aggregate query
 * elements for this query. Furthermore, this class provides a 'bag' of settings
 * to be displayed in the query parameter editor.
 */
public class QueryVO extends ContextElement {

    /**
     * Each RANGE_TYPE_* value is also an index into RANGE_TYPES, so RANGE_TYPE_HOUR_4 = 2 labels
     * as "4 Hours from now".
     */
    public static final int RANGE_TYPE_HOUR_1 = 0;
    public static final int RANGE_TYPE_HOUR_2 = 1;
    public static final int RANGE_TYPE_HOUR_4 = 2;
    public static final int RANGE_TYPE_HOUR_8 = 3;

    public static final int RANGE_TYPE_DAY_1 = 4;
    public static final int RANGE_TYPE_DAY_2 = 5;
    public static final int RANGE_TYPE_WEEK_1 = 6;
    public static final int RANGE_TYPE_WEEK_2 = 7;
    public static final int RANGE_TYPE_MONTH_1 = 8;

    /**
     * ALL makes getFromTime return Long.MIN_VALUE and getToTime return Long.MAX_VALUE, leaving
     * both ends unbounded.
     */
    public static final int RANGE_TYPE_ALL = 9;
    public static final int RANGE_TYPE_CUSTOM = 10;

    /**
     * The order of these 11 labels must match the RANGE_TYPE_* constants 0 through 10, because the
     * constants index this array.
     */
    public static final String[] RANGE_TYPES = { "1 Hour from now", "2 Hours from now", "4 Hours from now", "8 Hours from now",
            "1 Day from now", "2 Days from now", "1 Week from now", "2 Weeks from now", "1 Month from now", "ALL", "Custom range..." };

    /**
     * Name, used as the key for this query in the QueryModel
     */
    private String name = "";
    /** mdc in which to search for this term */
    private Map<String, String> mdc;
    /** domain filter */
    private String[] domains = new String[0];
    /** host filter */
    private String[] hosts = new String[0];
    /** logger filter */
    private String[] loggers = new String[0];
    /** match message value */
    private String matchMessage = "";
    /** Level filter */
    private int level;
    /** only include thrown events filter */
    private boolean onlyThrown;
    /** perform regex on matching message value */
    private boolean regex;
    /** selected time range, one of the RANGE_TYPE_* values */
    private int timeRangeType;
    /** returned result list order */
    private boolean descendingOrder;
    /** time range */
    private long fromTime = Long.MIN_VALUE;
    /**
     * These defaults only surface for the custom range; a new query has timeRangeType 0 (one
     * hour), so its getters return a clock-based window instead.
     */
    private long toTime = Long.MAX_VALUE;
    /** nr of items to return */
    private int size = 1000;
    /**
     * Both formatters below also start on the JVM default zone, so a query whose constructor never
     * calls setTimeZone still formats in this zone.
     */
    private TimeZone timeZone = TimeZone.getDefault();

    /**
     * All durations are in milliseconds; MONTH is a fixed 31 days (2,678,400,000 ms), not a
     * calendar month.
     */
    public static final long MINUTE = 60000;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;
    public static final long MONTH = DAY * 31;

    /**
     * Both formatters are per instance and reconfigured only through setTimeZone; getDateStamp and
     * getTimeStamp format through them.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    /**
     * Default constructor
     */
    public QueryVO() {
    }

    /**
     * Constructor
     * 
     * @param name
     */
    public QueryVO(String name) {
        // All other fields keep their declared defaults: empty arrays, no MDC, size 1000 and the
        // one-hour range.
        this.name = name;
    }

    /**
     * Clones the contents of this QueryVO to a new instance.
     * 
     * @return QueryVO
     */
    public QueryVO clone() {
        // Builds the copy field by field instead of calling Object.clone.
        QueryVO query = new QueryVO();

        // Assigned directly rather than through setTimeRangeType, which would overwrite fromTime
        // and toTime from the clock; the raw times are copied further down.
        query.timeRangeType = this.timeRangeType;
        query.name = this.name;
        // Goes through setTimeZone so the copy's formatters pick up the zone as well as the field.
        query.setTimeZone(this.timeZone);

        // mdc
        if (this.mdc != null) {
            // The copy is always a new TreeMap ordered by key, so changes to the copy's map leave
            // the original's untouched; the String keys and values themselves are shared.
            Map mdcClone = new TreeMap();
            for (Iterator it = mdc.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                String value = (String) mdc.get(key);
                mdcClone.put(key, value);
            }
            query.setMdc(mdcClone);
        }

        // arrays
        String[] clone = new String[domains.length];
        // Shallow array copies; domains, hosts and loggers must be non-null here, since a null set
        // through a setter makes .length throw NullPointerException.
        System.arraycopy(this.domains, 0, clone, 0, domains.length);
        query.setDomains(clone);

        clone = new String[hosts.length];
        System.arraycopy(this.hosts, 0, clone, 0, hosts.length);
        query.setHosts(clone);

        clone = new String[this.loggers.length];
        System.arraycopy(this.loggers, 0, clone, 0, loggers.length);
        query.setLoggers(clone);

        // simple types
        query.setMatchMessage(this.matchMessage);
        query.setLevel(this.level);
        query.setRegex(this.regex);
        query.setOnlyThrown(this.onlyThrown);
        query.setDescendingOrder(this.descendingOrder);
        // Copies the raw fields, not the getter results, so a relative range stays relative in the
        // copy.
        query.setFromTime(this.fromTime);
        query.setToTime(this.toTime);
        query.setSize(this.size);

        return query;
    }

    /**
     * Constructor from memento
     * 
     * @param memento
     */
    public QueryVO(IMemento memento) {
        // level, onlyThrown, regex, timeRangeType, fromTime and toTime are required:
        // IMemento.getInteger returns null for a missing key, so intValue throws, and
        // Long.parseLong(null) throws NumberFormatException.
        name = memento.getString("name");

        level = memento.getInteger("level").intValue();
        matchMessage = memento.getString("matchMessage");
        onlyThrown = memento.getInteger("onlyThrown").intValue() == 1;
        regex = memento.getInteger("regex").intValue() == 1;
        // descendingOrder and size are optional; when absent the defaults false and 1000 stay.
        if (memento.getInteger("descendingOrder") != null) {
            descendingOrder = memento.getInteger("descendingOrder").intValue() == 1;
        }
        timeRangeType = memento.getInteger("timeRangeType").intValue();
        // Millisecond times don't fit the memento's integer values, so they are stored as decimal
        // strings.
        fromTime = Long.parseLong(memento.getString("fromTime"));
        toTime = Long.parseLong(memento.getString("toTime"));
        // A missing timezone falls back to the JVM default; an unrecognised ID makes
        // TimeZone.getTimeZone return GMT.
        TimeZone tz = TimeZone.getDefault();
        String tzs = memento.getString("timezone");
        if (tzs != null) {
            tz = TimeZone.getTimeZone(tzs);
        }
        setTimeZone(tz);

        if (memento.getInteger("size") != null) {
            size = memento.getInteger("size").intValue();
        }

        // If no children exist the empty result gives a length-0 array; the null check keeps the
        // default empty array otherwise.
        IMemento[] children = memento.getChildren("domain");
        if (children != null) {
            this.domains = new String[children.length];
            for (int i = 0; i < children.length; i++) {
                this.domains[i] = children[i].getString("name");
            }
        }
        children = memento.getChildren("host");
        if (children != null) {
            this.hosts = new String[children.length];
            for (int i = 0; i < children.length; i++) {
                this.hosts[i] = children[i].getString("name");
            }
        }
        children = memento.getChildren("logger");
        if (children != null) {
            this.loggers = new String[children.length];
            for (int i = 0; i < children.length; i++) {
                this.loggers[i] = children[i].getString("name");
            }
        }
        // The map is created only when at least one entry exists, so a query saved with no MDC
        // reads back with mdc null and toMap then leaves out "matchMDC".
        children = memento.getChildren("mdc");
        if (children != null && children.length > 0) {
            this.mdc = new TreeMap();
            for (int i = 0; i < children.length; i++) {
                this.mdc.put(children[i].getString("key"), children[i].getString("value"));
            }
        }
    }

    /**
     * Save this query to a state memento
     * 
     * @param memento
     */
    public void saveState(IMemento memento) {
        memento.putString("name", name);
        memento.putString("timezone", timeZone.getID());
        memento.putString("matchMessage", matchMessage);
        memento.putInteger("level", level);
        memento.putInteger("timeRangeType", this.timeRangeType);
        // Writes the resolved bounds, e.g. one hour saved at T stores T - 3,600,000; on restore
        // the saved timeRangeType makes the getters recompute from the clock again, so only the
        // custom range relies on these values.
        memento.putString("fromTime", Long.toString(getFromTime()));
        memento.putString("toTime", Long.toString(getToTime()));
        memento.putInteger("onlyThrown", (onlyThrown ? 1 : 0));
        memento.putInteger("regex", (regex ? 1 : 0));
        memento.putInteger("descendingOrder", (descendingOrder ? 1 : 0));
        memento.putInteger("size", size);

        // One child per element, in array order, which the memento constructor reads back in the
        // same order.
        for (int i = 0; i < domains.length; i++) {
            IMemento child = memento.createChild("domain");
            child.putString("name", domains[i]);
        }
        for (int i = 0; i < hosts.length; i++) {
            IMemento child = memento.createChild("host");
            child.putString("name", hosts[i]);
        }
        for (int i = 0; i < loggers.length; i++) {
            IMemento child = memento.createChild("logger");
            child.putString("name", loggers[i]);
        }
        if (this.mdc != null) {
            Set keys = mdc.keySet();
            for (Iterator it = keys.iterator(); it.hasNext();) {
                String key = (String) it.next();
                IMemento child = memento.createChild("mdc");
                child.putString("key", key);
                child.putString("value", (String) mdc.get(key));
            }
        }
    }

    /**
     * Provide for the query engine
     * 
     * @return String - Object map
     */
    public TreeMap toMap() {
        // Bounds are resolved at call time; the arrays and the MDC map go in by reference, and
        // "matchMDC" is present only when mdc is non-null.
        TreeMap map = new TreeMap();
        map.put("domains", domains);
        map.put("hosts", hosts);
        map.put("loggers", loggers);
        map.put("matchMessage", matchMessage);
        if (this.mdc != null) {
            map.put("matchMDC", mdc);
        }
        // The map holds Objects, so primitives are boxed.
        map.put("level", new Integer(level));
        map.put("fromTime", new Long(getFromTime()));
        map.put("toTime", new Long(getToTime()));
        map.put("onlyThrown", new Boolean(onlyThrown));
        map.put("regex", new Boolean(regex));
        map.put("descendingOrder", new Boolean(descendingOrder));
        map.put("size", new Integer(size));
        return map;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @return QueryModel
     */
    public ContextElement getParent() {
        // Links every query under the singleton QueryModel.
        return QueryModel.getInstance();
    }

    /**
     * Do nothing
     */
    protected void fireContextChanged() {
    }

    /**
     * @param string
     */
    public void setName(String string) {
        name = string;
    }

    /**
     * @return domains
     */
    public String[] getDomains() {
        return domains;
    }

    /**
     * @param strings
     */
    public void setDomains(String[] strings) {
        domains = strings;
    }

    /**
     * @return long
     */
    public long getFromTime() {
        // Recomputed against the clock on every call, so two calls can differ. Example: two days
        // at now = 1,000,000,000,000 gives 1,000,000,000,000 - 172,800,000 = 999,827,200,000.
        long now = System.currentTimeMillis();
        switch (timeRangeType) {
        case RANGE_TYPE_HOUR_1:
            return now - HOUR;
        case RANGE_TYPE_HOUR_2:
            return now - HOUR * 2;
        case RANGE_TYPE_HOUR_4:
            return now - HOUR * 4;
        case RANGE_TYPE_HOUR_8:
            return now - HOUR * 8;
        case RANGE_TYPE_DAY_1:
            return now - DAY;
        case RANGE_TYPE_DAY_2:
            return now - DAY * 2;
        case RANGE_TYPE_WEEK_1:
            return now - DAY * 7;
        case RANGE_TYPE_WEEK_2:
            return now - DAY * 14;
        case RANGE_TYPE_MONTH_1:
            return now - MONTH;
        case RANGE_TYPE_ALL:
            return Long.MIN_VALUE;
        case RANGE_TYPE_CUSTOM:
            return fromTime;
        // An unknown type falls back to the stored fromTime, as the custom range does.
        default: // assume from time
            return fromTime;
        }
    }

    /**
     * @param l
     */
    public void setFromTime(long l) {
        fromTime = l;
    }

    /**
     * @return long
     */
    public long getToTime() {
        // Only ALL and CUSTOM have special end bounds; every relative range ends at the current
        // time.
        switch (timeRangeType) {
        case RANGE_TYPE_ALL:
            return Long.MAX_VALUE;
        case RANGE_TYPE_CUSTOM:
            return toTime;
        default: // assume now
            return System.currentTimeMillis();
        }
    }

    /**
     * @param l
     */
    public void setToTime(long l) {
        toTime = l;
    }

    /**
     * @return hosts
     */
    public String[] getHosts() {
        return hosts;
    }

    /**
     * @param strings
     */
    public void setHosts(String[] strings) {
        hosts = strings;
    }

    /**
     * @return level
     */
    public int getLevel() {
        return level;
    }

    /**
     * @param i
     */
    public void setLevel(int i) {
        level = i;
    }

    /**
     * @return loggers
     */
    public String[] getLoggers() {
        return loggers;
    }

    /**
     * @param strings
     */
    public void setLoggers(String[] strings) {
        loggers = strings;
    }

    /**
     * @return string
     */
    public String getMatchMessage() {
        return matchMessage;
    }

    /**
     * @param string
     */
    public void setMatchMessage(String string) {
        matchMessage = string;
    }

    /**
     * @return boolean
     */
    public boolean isRegex() {
        return regex;
    }

    /**
     * @param b
     */
    public void setRegex(boolean b) {
        regex = b;
    }

    /**
     * @return boolean
     */
    public boolean isOnlyThrown() {
        return onlyThrown;
    }

    /**
     * @param b
     */
    public void setOnlyThrown(boolean b) {
        onlyThrown = b;
    }

    /**
     * @return boolean
     */
    public boolean isDescendingOrder() {
        return descendingOrder;
    }

    /**
     * @param b
     */
    public void setDescendingOrder(boolean b) {
        descendingOrder = b;
    }

    /**
     * @return int
     */
    public int getTimeRangeType() {
        return timeRangeType;
    }

    /**
     * @param i
     */
    public void setTimeRangeType(int i) {
        // toTime is stamped with now first, so a later switch to the custom range starts from a
        // window ending at this moment; relative types also stamp fromTime, mirroring what
        // getFromTime would return at this instant.
        long ct = System.currentTimeMillis();
        toTime = ct; // reset empty range
        timeRangeType = i;
        switch (i) {
        case RANGE_TYPE_HOUR_1:
            fromTime = ct - HOUR;
            break;
        case RANGE_TYPE_HOUR_2:
            fromTime = ct - HOUR * 2;
            break;
        case RANGE_TYPE_HOUR_4:
            fromTime = ct - HOUR * 4;
            break;
        case RANGE_TYPE_HOUR_8:
            fromTime = ct - HOUR * 8;
            break;
        case RANGE_TYPE_DAY_1:
            fromTime = ct - DAY;
            break;
        case RANGE_TYPE_DAY_2:
            fromTime = ct - DAY * 2;
            break;
        case RANGE_TYPE_WEEK_1:
            fromTime = ct - DAY * 7;
            break;
        case RANGE_TYPE_WEEK_2:
            fromTime = ct - DAY * 14;
            break;
        case RANGE_TYPE_MONTH_1:
            fromTime = ct - MONTH;
            break;
        case RANGE_TYPE_ALL:
            // ALL overwrites both stored bounds with the extremes, so a later custom range starts
            // unbounded.
            fromTime = Long.MIN_VALUE;
            toTime = Long.MAX_VALUE;
            break;
        // Custom and unknown types keep the previous fromTime, while toTime has already been reset
        // to now.
        default: // assume custom range... dont change the fromTime
            break;
        }
    }

    /**
     * Get query from/to stringified
     * 
     * @return string
     */
    public String toString() {
        // Uses the resolved bounds, so a relative query prints the clock-based window at the
        // moment toString runs.
        String fromDate = getFromDateTimeStamp();
        String toDate = getToDateTimeStamp();
        return "query: " + name + "; from " + fromDate + " until " + toDate;
    }

    /**
     * The date stamp for the given timestamp
     * 
     * @param timeStamp
     *            stamp to base string on
     * @return date stamp
     */
    public String getDateStamp(long timeStamp) {
        return dateFormat.format(new Date(timeStamp));
    }

    /**
     * The time stamp for the given timestamp
     * 
     * @param timeStamp
     *            stamp to base string on
     * @return time stamp
     */
    public String getTimeStamp(long timeStamp) {
        return timeFormat.format(new Date(timeStamp));
    }

    /**
     * From stringified for query use
     * 
     * @return String
     */
    public String getFromDateTimeStamp() {
        // getFromTime is called twice; for a relative range the clock can move between calls, so
        // the date and time parts may come from slightly different instants.
        return getDateStamp(getFromTime()) + " " + getTimeStamp(getFromTime());
    }

    /**
     * To stringified for query use
     * 
     * @return String
     */
    public String getToDateTimeStamp() {
        return getDateStamp(getToTime()) + " " + getTimeStamp(getToTime());
    }

    /**
     * Get result size request amount
     * 
     * @return int
     */
    public int getSize() {
        return size;
    }

    /**
     * Set result size request amount
     * 
     * @param i
     *            size
     */
    public void setSize(int i) {
        size = i;
    }

    /**
     * @return the mdc
     */
    public Map<String, String> getMdc() {
        return mdc;
    }

    /**
     * @param mdc
     *            The mdc to set.
     */
    public void setMdc(Map<String, String> mdc) {
        this.mdc = mdc;
    }

    /**
     * Get the pertaining timezone
     * 
     * @return timezone
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Set the pertaining timezone
     * 
     * @param timeZone
     *            timezone
     */
    public void setTimeZone(TimeZone timeZone) {
        // The formatters keep their own zone, so changing the zone through this setter rather than
        // the field alone keeps the stamps in step.
        this.timeZone = timeZone;
        this.timeFormat.setTimeZone(timeZone);
        this.dateFormat.setTimeZone(timeZone);
    }
}
