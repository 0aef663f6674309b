/*
 * Runs log-event queries against one MongoDB collection for a named client, in four forms: paged
 * forward-only reads, a streamed export, a statistical distribution, and a lookup of one attribute
 * of one event. queryPage prepares the shared state (batch size, clamped limit, converter,
 * reusable buffer, cursor) and returns the first batch; nextBatch then keeps draining that cursor,
 * and close releases it and logs the timing. Every form builds the same filter from buildFilter,
 * which combines the inclusive time range with the criteria rules. When an access filter is set,
 * each event is checked before it is returned or counted.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.core.Order;
import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.stats.Distribution;
import com.braterio.logfaces.server.stats.StatFactory;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.util.SafeStopWatch;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.joda.time.Interval;

public class MongoCrawler implements EventCursor {

    private static Logger logger = LogManager.getLogger(MongoCrawler.class.getName());

    protected String name;

    /**
     * Largest number of accepted events that one nextBatch call returns.
     */
    protected int batchSize;
    /**
     * Cap on the number of documents the cursor yields; after clampLimit it is 0 or more, and 0
     * passed to the driver's limit means no cap.
     */
    protected int limit;
    /**
     * Running total of accepted events across all batches; only reported by close.
     */
    protected int eventCount;

    /**
     * Shared by queryPage, nextBatch, isExhausted and close, and also assigned by query.
     */
    protected MongoCursor cursor;
    protected MongoCollection collection;
    protected MongoDatabaseHandler store;
    protected LogEventConverter converter;
    protected AccessFilter accessFilter;

    /**
     * One list is reused: nextBatch clears and refills it, so a caller must consume a batch before
     * asking for the next.
     */
    protected List buffer;

    protected SafeStopWatch timer = new SafeStopWatch("MongoCrowler");


    public MongoCrawler(String name) {
        this.name = name;
        // The cast requires the configured database to be a MongoDatabaseHandler; any other
        // handler makes construction fail with ClassCastException.
        this.store = (MongoDatabaseHandler) DatabaseManager.getInstance().getDatabase();
        this.collection = store.getLogCollection();
        }

    private void clampLimit() {
        // Negative values become 0, so a default of -1 ends up as an unlimited query.
        limit = limit > 0 ? limit : 0;
        }

    /**
     * @param accessFilter the accessFilter to set
     */
    @Override
    public void setAccessFilter(AccessFilter accessFilter) {
        this.accessFilter = accessFilter;
        }

    @Override
    public String getName() {
        return name;
        }

    @Override
    public List queryPage(Map json, int pageSize, int limit) {
        QueryParams qp = new QueryParams(json);
        // Buffer, converter and cursor must all be in place before nextBatch runs at the end of
        // this method.
        this.batchSize = qp.getPageSize(pageSize);
        this.limit = qp.getLimitOrDefault(limit);
        this.buffer = Lists.newArrayList();
        // Clamping happens before the limit is logged and passed to the cursor, so both see the
        // same value.
        clampLimit();
        timer.start("execution");
        converter = new LogEventConverter();
        Bson filter = buildFilter(qp);
        logger.info("{} ({}) query starts (limit = {}): {}", name, 
                        (accessFilter != null? accessFilter.getUserName() : "anon"), 
                        this.limit, filter.toBsonDocument().toJson());
        FindIterable<DBObject> dbObjects = collection.find(filter);
        // The sort is placed on the iterable before limit and iterator, so it becomes part of the
        // query sent to the server.
        applySort(dbObjects, qp.getOrder());
        this.cursor = dbObjects.limit(this.limit).iterator();
        timer.restart("fetch");
        return nextBatch();
    }

    @Override
    public InputStream openStream(Map json) {
        QueryParams qp = new QueryParams(json);
        Bson filter = buildFilter(qp);
        BasicDBObject projection = buildProjection(qp);
        QueryStreamer stream = new QueryStreamer(name, accessFilter);
        // The -1 default is passed to the streamer unclamped, unlike in queryPage.
        stream.setLimit(qp.getLimitOrDefault(-1));
        stream.setQuery(filter);
        stream.setProjection(projection);
        stream.setReadPreference(this.store.getSettings().getReadPreference());
        stream.setPartitions(this.store.getPartitions(new Interval(0, 0)));
        stream.setCompressed(qp.isCompress());
        stream.setOrder(qp.getOrder());
        // Sorting in the streamer is tied only to whether the timestamp is indexed.
        stream.setSorted(store.isTimestampIndexed());
        stream.setTimer(timer);
        stream.start();
        return stream.getInputStream();
        }

    @Override
    public synchronized List query(Map json) {
        try {
            QueryParams qp = new QueryParams(json);
            Distribution distribution = StatFactory.create(qp);
            // A request whose stat category the factory does not recognise fails here, before any
            // database work.
            if (distribution == null)
                throw new Exception("stat category not supported");
            timer.start("execution");
            logger.info("{} ({}) distribution query starts", name, (accessFilter != null? accessFilter.getUserName() : "anonimous"));
            Bson filter = buildFilter(qp);
            // Only the columns the distribution reads plus those the access filter needs are
            // fetched.
            BasicDBObject projection = buildStatProjection(distribution);
            cursor = collection.find(filter).
                projection(projection).
                iterator();
            try {
                timer.restart("fetch");
                while (cursor.hasNext()) {
                    DBObject event = (DBObject) cursor.next();
                    // The access check runs on the raw document, which is why the projection must
                    // include the filter's attributes.
                    if (accessFilter != null && !accessFilter.accepts(event))
                        continue;
                    distribution.recordDbObject(event);
                    }
                }
            finally {
                cursor.close();
                }
            timer.stop();
            logger.info(String.format("%s query ends%n%s", name, timer.prettyPrint()));
            return distribution.getStats();
            }
        catch (Throwable t) {
            // Checked exceptions, such as the one for an unsupported category, reach the caller
            // unwrapped even though the method declares none.
            throw sneakyThrow(t);
            }
        }

    @Override
    public Object queryOne(Object id, String attr) {
        try {
            if (id == null || attr == null)
                return null;
            EventAttribute ea = EventAttribute.fromString(attr);
            if (ea == null)
                return null;
            String column = ea.toMongoColumn();
            BasicDBObject projection = new BasicDBObject();
            projection.put(column, 1);
            BasicDBObject filter = new BasicDBObject();
            filter.put("_id", new ObjectId(id.toString()));
            // A restricted filter must accept the event, otherwise the answer is that of a missing id.
            if (accessFilter != null && !accessFilter.isUnrestricted()) {
                // The full document is read here so that the filter can judge every attribute, not
                // just the projected one.
                DBObject event = (DBObject) collection.find(filter).first();
                if (event == null || !accessFilter.accepts(event))
                    return null;
            }
            MongoCursor cursor = collection.find(filter).
                projection(projection).
                limit(1).
                iterator();
            return cursor.hasNext()? cursor.next() : null;
            }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            }
        return null;
        }


    @Override
    public List nextBatch() {
        if (cursor == null) 
            return null;
        buffer.clear();
        while (cursor.hasNext() && buffer.size() < batchSize) {
            DBObject event = (DBObject) cursor.next();
            LoggingEventVO ev = converter.dbObjectToLoggingEvent(event);
            if (accessFilter != null && !accessFilter.accepts(ev))
                continue;
            buffer.add(ev);
            }
        if (buffer.isEmpty())
            return null;
        eventCount += buffer.size();
        return buffer;
        }


    @Override
    public void close() {
        // Safe to call repeatedly: the cursor is nulled, and the summary is logged only while the
        // timer is still running.
        if (cursor != null)
            cursor.close();
        cursor = null;
        if (timer.isRunning()) {
            timer.stop();
            logger.info(String.format("%s query ends, served %d events%n%s", name, eventCount, timer.prettyPrint()));
            }

        }

    @Override
    public boolean isExhausted() {
        // No cursor at all, before queryPage or after close, counts as exhausted.
        return cursor == null || ! cursor.hasNext();
        }


    @Override
    public int count() {
        // No total is computed; callers always get 0.
        return 0;
        }

    @Override
    public List first(int size) {
        try {
            throw new Exception("only forward scrolling supported");
            }
        catch (Throwable t) {
            throw sneakyThrow(t);
            }
        }

    @Override
    public List previous() {
        try {
            throw new Exception("backward scrolling not supported");
            }
        catch (Throwable t) {
            throw sneakyThrow(t);
            }
        }

    @Override
    public List last() {
        try {
            throw new Exception("backward scrolling not supported");
            }
        catch (Throwable t) {
            throw sneakyThrow(t);
            }
        }


    /**
     * The timestamp sort is applied only for a non-natural order, and only when the timestamp is
     * indexed or the limit is between 1 and 19999. For example, an unindexed query with limit 0
     * stays in natural order, while one with limit 5000 is sorted.
     */
    protected void applySort(FindIterable<DBObject> dbObjects, Order order) {
        if ((store.isTimestampIndexed() || (limit > 0 && limit < 20000) ) && ! order.isNatural())
            dbObjects.sort(new BasicDBObject(EventAttribute.loggerTimeStamp.toMongoColumn(), order.toMongo()));
        }

    protected BasicDBObject buildStatProjection(Distribution stat) {
        // The TreeSet removes duplicate column names before the access filter's attributes are
        // merged in.
        Collection<String> attrs = Sets.newTreeSet(stat.columns());
        if (accessFilter != null)
            attrs.addAll(accessFilter.getAttributeNames());
        BasicDBObject projection = new BasicDBObject();
        for (String attr : attrs)
            projection.put(EventAttribute.toMongoColumn(attr), 1);
        return projection;
        }

    /**
     * Fetches every non-MDC attribute, and the throwable only when the request asks for it. MDC
     * values are read from columns named "p_" plus each configured name, skipping null or empty
     * names. Access-filter attributes are added so that filtering still works on the projected
     * documents.
     */
    protected BasicDBObject buildProjection(QueryParams qp) {
        boolean throwableFetch = qp.isFetchThrowable();
        BasicDBObject projection = new BasicDBObject();
        for (EventAttribute a : EventAttribute.values()) {
            if (a.isMDC())
                continue;
            if (a.equals(EventAttribute.throwableInfo) && !throwableFetch) {
                continue;
                }
            projection.put(a.toMongoColumn(), 1);
            }
        for (String name : MdcMapping.getMdcNames()) {
            if (name != null && !name.isEmpty())
                projection.put(String.format("p_%s", name), 1);
            }
        if (accessFilter != null)
            for (String attr : accessFilter.getAttributeNames())
                projection.put(EventAttribute.toMongoColumn(attr), 1);
        return projection;
        }


    //primitive filter builder
    //does not support nested AND
    protected Bson buildFilter(QueryParams qp) {
        // A missing criteria object is replaced by a fresh JexlCriteria, so getRules is always
        // called on a non-null criteria.
        CriteriaFilter criteria = qp.getCriteria();
        if (criteria == null)
            criteria = new JexlCriteria();
        List<Rule> rules = criteria.getRules();
        // Both time bounds are inclusive, and every branch below includes them.
        Bson f1 = Filters.gte(EventAttribute.loggerTimeStamp.toMongoColumn(), new Date(qp.getFromTime()));
        Bson f2 = Filters.lte(EventAttribute.loggerTimeStamp.toMongoColumn(), new Date(qp.getToTime()));
        if (rules.isEmpty()) {
            return Filters.and(f1, f2);
            }
        //single rule
        else if (rules.size() == 1) {
            // The rule's conditions are ANDed next to the time bounds.
            List<Bson> list = Lists.newArrayList(f1, f2);
            for (Condition c : rules.get(0).getConditions()) {
                Bson fC = buildCondition(c);
                list.add(fC);
                }
            return Filters.and(list);
            }
        //compound 'or' filter
        List<Bson> orFilters = Lists.newArrayList();
        for (Rule rule : rules) {
            List<Bson> andFilters = Lists.newArrayList(f1, f2);
            for (Condition c : rule.getConditions()) {
                andFilters.add(buildCondition(c));
                }
            orFilters.add(Filters.and(andFilters));
            }
        return Filters.or(orFilters);
        }

    private Bson buildCondition(Condition c) {
        String attr = EventAttribute.toMongoColumn(c.getAttribute());
        Object cv = QueryUtils.normalizeValue(c);
        switch (c.getOperation()) {
            case is:
                return Filters.eq(attr, cv);
            case isnot:
                return Filters.ne(attr, cv);
            case contains:
                // Pattern.quote makes the value match literally as a substring, so characters like
                // '.' or '*' lose their regex meaning; the regex operations below use the value as
                // written.
                return Filters.regex(attr, compilePattern(Pattern.quote(cv.toString())));
            case notcontains:
                return Filters.not(Filters.regex(attr, compilePattern(Pattern.quote(cv.toString()))));
            case regex:
                return Filters.regex(attr, compilePattern(cv.toString()));
            case noregex:
                return Filters.not(Filters.regex(attr, compilePattern(cv.toString())));
            case more:
                return Filters.gt(attr, cv);
            case emore:
                return Filters.gte(attr, cv);
            case less:
                return Filters.lt(attr, cv);
            case eless:
                return Filters.lte(attr, cv);
            default:
                break;
            }
        // Reached for any operation the switch does not handle.
        throw new IllegalArgumentException(
            String.format("not supported operation '%s' in criteria condition", c.getOperation().name()));
        }

    private Pattern compilePattern(final String re) {
        return Pattern.compile(re);
        }

    // rethrows any throwable as is, without wrapping checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
        }

    }
