/*
 * Holds one log query's settings: its name, time window, sort order, row limit, time zone, filter
 * criteria, display columns and optional pin marks. The time window is kept as a range kind plus
 * two stored bounds, and getFromTime and getToTime decide per call whether to use the stored
 * bounds or compute them from the current clock. Instances are built from defaults, a parameter
 * map, command-line strings or an Eclipse memento. They are written back out through save, toXml
 * or toMap. The three date formatters follow whatever zone setTimeZone last received, so every
 * timestamp string is rendered in that zone.
 */
package com.braterio.logfaces.client.model;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Columns;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.types.Direction;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.core.Order;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

/**
 * query VO
 */
public class QueryVO extends ContextElement implements Cloneable, Persistent {

    private String name = "";
    private LogHeaderInfoVO[] headers;
    /**
     * Range kind that decides whether fromTime and toTime are used as stored or recomputed against
     * the current time.
     */
    private TimeRange range = TimeRange.BEFORE_1_HOUR;
    private Order order = Order.ASCENDING;
    private boolean fetchThrowable = true;
    private boolean escapeSql = false;
    /**
     * Stored bounds in epoch milliseconds; they are read back as stored only for PARTICULAR_DAY
     * and CUSTOM_RANGE, and are otherwise overwritten or ignored by the getters.
     */
    private long fromTime = Long.MIN_VALUE;
    private long toTime = Long.MAX_VALUE;
    private int limit = 1000;
    private TimeZone timeZone;
    private CriteriaFilter criteria;

    /**
     * Each instance owns its formatters, so changing the zone of one query does not alter how
     * another query renders times.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private SimpleDateFormat timeFormatShort = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    /**
     * A non-null pinID is what marks the query as pinned, both for isPin and for whether save
     * writes pin data.
     */
    private String pinID;
    /**
     * Event sequence numbers in insertion order; null until the first mark is added or pins are
     * loaded.
     */
    private List<Long> pinMarks;

    public QueryVO() {
        setTimeZone(TimeZone.getDefault());
        setCriteria(new JexlCriteria());
        this.headers = Columns.makeDefaultHeaders();
    }

    public QueryVO(String name) {
        this.name = name;
        setTimeZone(TimeZone.getDefault());
        setCriteria(new JexlCriteria());
        this.headers = Columns.makeDefaultHeaders();
    }

    public QueryVO(String name, CriteriaFilter criteria) {
        this.name = name;
        setCriteria(criteria);
        setTimeZone(TimeZone.getDefault());
        this.headers = Columns.makeDefaultHeaders();
    }

    public QueryVO(String name, int limit, long from, long until) {
        this.name = name;
        this.limit = limit;
        this.fromTime = from;
        this.toTime = until;
        this.range = TimeRange.CUSTOM_RANGE;

        setTimeZone(TimeZone.getDefault());
        setCriteria(new JexlCriteria());
        this.headers = Columns.makeDefaultHeaders();
    }

    /**
     * Each value is cast straight to its expected type, so an entry of the wrong type throws
     * ClassCastException; missing keys fall back to a window of the last hour, no throwable fetch
     * and a limit of -1.
     */
    public QueryVO(Map<String, Object> params) {
        setName((String) params.getOrDefault("name", "my query"));
        setFromTime((Long) params.getOrDefault("fromTime", System.currentTimeMillis() - 60 * 60 * 1000));
        setToTime((Long) params.getOrDefault("toTime", System.currentTimeMillis()));
        setOrder((Order) params.getOrDefault("order", Order.ASCENDING));
        setFetchThrowable((Boolean) params.getOrDefault("fetchThrowable", false));
        setEscapeSql((Boolean) params.getOrDefault("escapeSql", false));
        setLimit((Integer) params.getOrDefault("limit", -1));
        // Criteria are taken as given, so the field is null when the map has no "criteria" entry.
        setCriteria((CriteriaFilter) params.get("criteria"));
        setTimeZone(TimeZone.getDefault());
        setHeaders(Columns.makeDefaultHeaders());
        // Forces a custom range so the given bounds are kept as stored instead of being recomputed
        // from the clock.
        setTimeRange(TimeRange.CUSTOM_RANGE, fromTime, toTime);

        if (params.containsKey("pinID")) {
            setPinID(params.get("pinID").toString());
        }
        if (params.containsKey("pinMarks")) {
            // The list is taken by reference rather than copied, so later addPinMark calls also
            // change the caller's list.
            this.pinMarks = (List<Long>) params.get("pinMarks");
        }
    }

    public void reset() {
        // Zero bounds are passed only to satisfy the signature; a relative range recomputes both
        // bounds from the clock.
        setTimeRange(TimeRange.BEFORE_1_HOUR, 0, 0);
        setTimeZone(TimeZone.getDefault());
        this.order = Order.ASCENDING;
        this.fetchThrowable = false;
        this.escapeSql = false;
        this.limit = 100;
        this.criteria = new JexlCriteria();
    }

    @Override
    public QueryVO clone() {
        // Starts from the no-arg constructor, so any field not copied below keeps that
        // constructor's default.
        QueryVO ret = new QueryVO();
        ret.escapeSql = escapeSql;
        ret.name = name;
        ret.setTimeZone(timeZone);
        ret.setOrder(order);
        ret.setFetchThrowable(fetchThrowable);
        ret.setFromTime(fromTime);
        ret.setToTime(toTime);
        // Reapplies the range after the raw bounds, so a relative range replaces them with bounds
        // computed from the current time, while a custom range keeps them.
        ret.setTimeRange(getRange(), getFromTime(), getToTime());
        ret.setLimit(limit);
        // Criteria are deep-copied through their own clone, so editing the copy's rules leaves
        // this query unchanged.
        ret.setCriteria(criteria.clone());
        // The headers array is shared by reference, whereas pinMarks gets a new list below.
        ret.headers = headers;
        ret.pinID = pinID;
        if (pinMarks != null) {
            ret.pinMarks = Lists.newArrayList(pinMarks);
        }
        return ret;
    }

    /**
     * Performs the same field transfer as clone, but into this existing instance. When other has
     * no pin marks, this object's current list stays as it was.
     */
    public void copy(QueryVO other) {
        this.escapeSql = other.escapeSql;
        this.name = other.name;
        setTimeZone(other.timeZone);
        setOrder(other.order);
        setFetchThrowable(other.fetchThrowable);
        setFromTime(other.fromTime);
        setToTime(other.toTime);
        setTimeRange(other.getRange(), other.getFromTime(), other.getToTime());
        setLimit(other.limit);
        setCriteria(other.criteria.clone());
        this.headers = other.headers;
        this.pinID = other.pinID;
        if (other.pinMarks != null) {
            this.pinMarks = Lists.newArrayList(other.pinMarks);
        }
    }

    /**
     * Builds a query entirely from the memento; fields with no saved value keep their declared
     * defaults.
     */
    public QueryVO(IMemento memento) {
        load(memento);
    }

    @Override
    public void load(IMemento memento) {
        name = memento.getString("name");
        headers = Columns.makeDefaultHeaders();

        // The legacy descendingOrder flag is read first, so a newer "order" ordinal, if present,
        // overrides it.
        if (memento.getInteger("descendingOrder") != null) {
            order = (memento.getInteger("descendingOrder")
                    .intValue() == 1) ? Order.DESCENDING : Order.ASCENDING;
        }
        if (memento.getInteger("order") != null) {
            // Indexes Order by the ordinal written in save, so the saved value depends on the
            // enum's declaration order.
            order = Order.values()[memento.getInteger("order")
                    .intValue()];
        }

        if (memento.getInteger("fetchThrowable") != null) {
            fetchThrowable = memento.getInteger("fetchThrowable")
                    .intValue() == 1;
        }
        if (memento.getInteger("escapeSql") != null) {
            escapeSql = memento.getInteger("escapeSql")
                    .intValue() == 1;
        }

        // Legacy timeRangeType goes through fromLegacy; a present timeRange key overrides it, the
        // same way "limit" overrides the older "size".
        Integer temp = memento.getInteger("timeRangeType");
        if (temp != null) {
            range = TimeRange.fromLegacy(temp);
        }

        temp = memento.getInteger("timeRange");
        if (temp != null) {
            range = TimeRange.fromInteger(temp);
        }

        // Bounds are stored as strings because the memento integer keys hold int values, which
        // cannot carry epoch milliseconds.
        if (memento.getString("fromTime") != null) {
            fromTime = Long.parseLong(memento.getString("fromTime"));
        }
        if (memento.getString("toTime") != null) {
            toTime = Long.parseLong(memento.getString("toTime"));
        }

        // Falls back to the default zone only when no ID was saved; per TimeZone.getTimeZone, an
        // unrecognised ID yields GMT.
        TimeZone tz = TimeZone.getDefault();
        String tzid = memento.getString("timezone");
        if (tzid != null) {
            tz = TimeZone.getTimeZone(tzid);
        }
        setTimeZone(tz);

        if (memento.getInteger("size") != null) {
            limit = memento.getInteger("size");
        }
        if (memento.getInteger("limit") != null) {
            limit = memento.getInteger("limit");
        }

        // Any failure while reading pins is swallowed, keeping whatever was read so far. With no
        // pinMarks key, StringUtils.split returns null and the loop's exception ends this block.
        try {
            pinID = memento.getString("pinID");
            if (pinID != null) {
                pinMarks = Lists.newArrayList();
            }
            for (String string : StringUtils.split(memento.getString("pinMarks"), ",")) {
                pinMarks.add(Long.valueOf(string));
            }
        } catch (Exception e) {
        }

        // Headers and criteria are replaced last, overriding the default headers set at the start
        // of this method.
        headers = Utils.unserializeHeaders(memento);
        criteria = Utils.unserializeCriteria(memento);
    }

    @Override
    public void save(IMemento parent) {
        try {
            // Writes directly into a node already of type "query", as the file and XML writers
            // supply, and otherwise nests a new "query" child under the parent.
            IMemento memento = parent.getType()
                    .equals("query") ? parent : parent.createChild("query");
            memento.putString("name", name);
            memento.putString("timezone", timeZone.getID());
            memento.putInteger("timeRange", range.ordinal());
            // Stores the getter values, so a relative range saves the bounds as computed at save
            // time. On load, the saved range kind still drives the bounds.
            memento.putString("fromTime", Long.toString(getFromTime()));
            memento.putString("toTime", Long.toString(getToTime()));
            memento.putInteger("order", order.ordinal());
            memento.putInteger("fetchThrowable", (fetchThrowable) ? 1 : 0);
            memento.putInteger("escapeSql", escapeSql ? 1 : 0);
            memento.putInteger("limit", limit);
            if (isPin()) {
                memento.putString("pinID", pinID);
                memento.putString("pinMarks", StringUtils.join(pinMarks, ","));
            }
            Utils.serializeHeaders(headers, memento);
            Utils.serializeCriteria(memento, criteria);
        } catch (Exception e) {
            // Errors are reported through Utils.complain and not rethrown, so callers see a normal
            // return even when part of the memento is missing.
            Utils.complain("Failed to serialize query: " + name, e);
        }
    }

    /**
     * 从命令行参数创建查询条件
     */
    public static QueryVO fromCommandLine(Map<String, String> params) {
        QueryVO vo = new QueryVO();
        String value = params.get("name");
        vo.setName((value != null) ? value : "query");

        // A missing or non-numeric limit makes parseInt throw NumberFormatException, leaving the
        // default of 1000; for example, "abc" keeps 1000.
        try {
            vo.setLimit(Integer.parseInt(params.get("limit")));
        } catch (NumberFormatException e) {
        }

        try {
            vo.setFromTime(Long.parseLong(params.get("fromTime")));
        } catch (NumberFormatException e) {
            // default from 8 hours ago
            vo.setFromTime(System.currentTimeMillis() - 8 * 60 * 60 * 1000);
        }
        try {
            vo.setToTime(Long.parseLong(params.get("toTime")));
        } catch (NumberFormatException e) {
            // default to now
            vo.setToTime(System.currentTimeMillis());
        }
        // Must follow both bound setters, because CUSTOM_RANGE copies the bounds passed here into
        // the fields.
        vo.setTimeRange(TimeRange.CUSTOM_RANGE, vo.fromTime, vo.toTime);

        try {
            // A missing timezone key leads getTimeZone to throw, which is ignored, so the default
            // zone set by the constructor stays.
            vo.setTimeZone(TimeZone.getTimeZone(params.get("timezone")));
        } catch (Exception e) {
        }

        // Every condition below is added to this single rule.
        Rule rule = vo.criteria.addRule();

        try {
            // The numeric level is mapped to its name, and the condition matches events at that
            // level or above through the emore operation.
            int level = Integer.parseInt(params.get("level"));
            rule.addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.toLevel(level)
                    .name());
        } catch (Exception e) {
        }
        try {
            // parseBoolean returns false for null or any text other than "true", ignoring case, so
            // the thrown condition is added only for an explicit true.
            if (Boolean.parseBoolean(params.get("onlyThrown"))) {
                rule.addCondition(EventAttribute.thrown, Operation.is, Boolean.TRUE.toString());
            }
        } catch (Exception e) {
        }
        try {
            if (!StringUtils.isEmpty(params.get("matchMessage"))) {
                rule.addCondition(EventAttribute.message, Operation.contains,
                        params.get("matchMessage"));
            }
        } catch (Exception e) {
        }

        value = params.get("domains");
        if (value != null) {
            // Comma-separated values become one array condition; for example, "a,b" yields the
            // values a and b for the domain name attribute.
            String[] values = StringUtils.split(value, ",");
            Utils.addArrayCondition(rule, EventAttribute.domainName, values);
        }

        value = params.get("loggers");
        if (value != null) {
            String[] values = StringUtils.split(value, ",");
            Utils.addArrayCondition(rule, EventAttribute.loggerName, values);
        }

        value = params.get("hosts");
        if (value != null) {
            String[] values = StringUtils.split(value, ",");
            Utils.addArrayCondition(rule, EventAttribute.hostName, values);
        }

        value = params.get("exception");
        if (value != null) {
            String[] values = StringUtils.split(value, ",");
            Utils.addArrayCondition(rule, EventAttribute.throwableInfo, values);
        }
        return vo;
    }

    public static QueryVO load(File file) throws Exception {
        // Parses the whole file as one XML memento and builds a query from its root.
        XMLMemento root = XMLMemento.createReadRoot(new FileReader(file));
        if (root == null) {
            throw new Exception("Format is not acceptable");
        }
        return new QueryVO(root);
    }

    public void save(File file) throws Exception {
        XMLMemento memento = XMLMemento.createWriteRoot("query");
        save(memento);
        // Uses the same "query" root that load(File) and fromXml expect, so the written files read
        // back through them.
        memento.save(new FileWriter(file));
    }

    public String toXml() throws Exception {
        XMLMemento memento = XMLMemento.createWriteRoot("query");
        save(memento);
        Writer writer = new StringWriter();
        memento.save(writer);
        return writer.toString();
    }

    /**
     * 从XML创建查询条件
     */
    public static QueryVO fromXml(String xml) throws Exception {
        XMLMemento root = XMLMemento.createReadRoot(new StringReader(xml));
        if (root == null) {
            throw new Exception("Format is not acceptable");
        }
        return new QueryVO(root);
    }

    public Map<String, Object> toMap() {
        // TreeMap gives a stable key order. The keys match those read by the Map constructor, but
        // name, time zone and headers are left out.
        Map<String, Object> ret = new TreeMap<>();
        ret.put("fromTime", getFromTime());
        ret.put("toTime", getToTime());
        ret.put("order", order);
        ret.put("fetchThrowable", fetchThrowable);
        ret.put("escapeSql", escapeSql);
        ret.put("limit", limit);
        // Criteria are put by reference, so changes made through the map affect this query.
        ret.put("criteria", criteria);

        if (pinID != null) {
            ret.put("pinID", pinID);
        }
        if (pinMarks != null) {
            ret.put("pinMarks", pinMarks);
        }

        return ret;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ContextElement getParent() {
        // Every query reports the QueryModel singleton as its parent, whatever collection it
        // actually sits in.
        return QueryModel.getInstance();
    }

    @Override
    protected void fireContextChanged() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void page(Direction direction) {
        // Shifts the window by whole spans. For a multiplier of -1, the window 1000..4000 (span
        // 3000) becomes -2000..1000.
        long span = getToTime() - getFromTime();
        span = span * direction.toMultiplier();
        this.fromTime += span;
        this.toTime += span;
        // Switching to CUSTOM_RANGE freezes the shifted bounds; otherwise a relative range would
        // recompute them from the clock and discard the shift.
        this.range = TimeRange.CUSTOM_RANGE;
    }

    public long getFromTime() {
        // ALL spans the full long range; PARTICULAR_DAY and CUSTOM_RANGE return the stored bound;
        // every other range is computed from the clock on each call, so two calls can differ.
        switch (range) {
            case ALL:
                return Long.MIN_VALUE;
            case PARTICULAR_DAY:
            case CUSTOM_RANGE:
                return fromTime;
            default:
                return range.getTime(true, System.currentTimeMillis());
        }
    }

    /**
     * Changes only the raw bound; it takes effect only while the range is PARTICULAR_DAY or
     * CUSTOM_RANGE.
     */
    public void setFromTime(long fromTime) {
        this.fromTime = fromTime;
    }

    public long getToTime() {
        switch (range) {
            case ALL:
                return Long.MAX_VALUE;
            case PARTICULAR_DAY:
            case CUSTOM_RANGE:
                return toTime;
            default:
                return range.getTime(false, System.currentTimeMillis());
        }
    }

    public void setToTime(long toTime) {
        this.toTime = toTime;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * Assigns the range first, then sets the stored bounds to match it. For a relative range, the
     * bounds are taken from the clock at call time and the arguments are ignored.
     */
    public void setTimeRange(TimeRange timeRange, long from, long until) {
        this.range = timeRange;
        switch (range) {
            case ALL:
                fromTime = Long.MIN_VALUE;
                toTime = Long.MAX_VALUE;
                break;
            case PARTICULAR_DAY:
            case CUSTOM_RANGE:
                fromTime = from;
                toTime = until;
                break;
            default:
                fromTime = range.getTime(true, System.currentTimeMillis());
                toTime = range.getTime(false, System.currentTimeMillis());
        }
    }

    public TimeRange getRange() {
        return range;
    }

    @Override
    public String toString() {
        // The stamps use the getter bounds, so a relative range shows the window as of this call.
        return String.format("query [%s] from %s until %s", name, getFromDateTimeStamp(),
                getToDateTimeStamp());
    }

    public String getDateStamp(long time) {
        return dateFormat.format(new Date(time));
    }

    public String getTimeStamp(long time) {
        return timeFormat.format(new Date(time));
    }

    public String getTimeStampShort(long time) {
        return timeFormatShort.format(new Date(time));
    }

    public String getFromDateTimeStamp() {
        // Combines the day stamp with the HH:mm stamp, both in the query's zone.
        return getDateStamp(getFromTime()) + " " + getTimeStampShort(getFromTime());
    }

    public String getToDateTimeStamp() {
        return getDateStamp(getToTime()) + " " + getTimeStampShort(getToTime());
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Pushes the zone into all three formatters, which every stamp method relies on.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        this.timeFormat.setTimeZone(timeZone);
        this.timeFormatShort.setTimeZone(timeZone);
        this.dateFormat.setTimeZone(timeZone);
    }

    public SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public CriteriaFilter getCriteria() {
        return criteria;
    }

    public void setCriteria(CriteriaFilter criteria) {
        this.criteria = criteria;
    }

    public LogHeaderInfoVO[] getHeaders() {
        return headers;
    }

    public void setHeaders(LogHeaderInfoVO[] headers) {
        // Null is ignored, so the previous array is kept instead of being cleared.
        if (headers != null) {
            this.headers = headers;
        }
    }

    public boolean isPin() {
        if (pinID != null) {
            return true;
        }
        return false;
    }

    public void setPinID(String pid) {
        this.pinID = pid;
    }

    public String getPinID() {
        return pinID;
    }

    public void addPinMark(long sequence) {
        // Creates the list lazily, so a query with no marks keeps pinMarks null.
        if (pinMarks == null) {
            pinMarks = Lists.newArrayList();
        }
        pinMarks.add(sequence);
    }

    /**
     * Boxes the sequence to a Long for the list lookup; a linear scan that returns false when
     * there are no marks.
     */
    public boolean isPinned(long sequence) {
        return (pinMarks == null) ? false : pinMarks.contains(sequence);
    }

    public long getFirstPinMark() {
        // Returns -1 when there are no marks; otherwise the earliest mark in insertion order, not
        // the smallest.
        return (pinMarks == null || pinMarks.isEmpty()) ? -1 : pinMarks.get(0);
    }

    public boolean isFetchThrowable() {
        return fetchThrowable;
    }

    public void setFetchThrowable(boolean fetchThrowable) {
        this.fetchThrowable = fetchThrowable;
    }

    public boolean isEscapeSql() {
        return escapeSql;
    }

    public void setEscapeSql(boolean escapeSql) {
        this.escapeSql = escapeSql;
    }

}
