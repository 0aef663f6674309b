/*
 * Serves log events from a Hibernate-backed store in three ways: forward-only pages, a piped
 * stream fed by a background task, and aggregate statistics. queryPage stores the query
 * parameters, and executeQuery opens a session and a forward-only scroll that nextBatch then reads
 * page by page until no rows remain; closeCursor releases that session and scroll. query and
 * queryOne each open their own stateless session, hold the DatabaseLock for the whole call and
 * close everything in finally. When an AccessFilter is set, events or records it rejects are
 * dropped. previous, first and last always throw.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.core.LogEvent;

import jakarta.persistence.criteria.CriteriaQuery;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.stats.Distribution;
import com.braterio.logfaces.server.stats.StatFactory;
import com.braterio.logfaces.server.util.SafeStopWatch;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.query.Query;

public class HibernateEventCursor implements EventCursor {

    static Logger log = LogManager.getLogger(HibernateEventCursor.class.getName());

    /**
     * Shared by every call on this cursor: executeQuery times "execution", queryPage then starts
     * "fetch", and closeCursor stops the watch only when a paging session was open.
     */
    SafeStopWatch stopwatch = new SafeStopWatch("EmbeddedCrawler");

    /**
     * session and results are the open paging state: executeQuery sets them and closeCursor nulls
     * them, and nextBatch needs results set, so it only works after queryPage.
     */
    Session session;
    QueryParams params;
    ScrollableResults results;
    private String name;
    private int batchSize;
    private int maxResults;
    /**
     * Set once the scroll has no further row; from then on nextBatch returns null until a new
     * query resets it.
     */
    private boolean exhausted;
    /**
     * The same list is cleared and refilled on every nextBatch, so a caller must copy a page
     * before asking for the next one.
     */
    private List buffer;

    AccessFilter filter;

    public HibernateEventCursor(String name) {
        this.name = name;
    }

    @Override
    public synchronized List queryPage(Map clientFilter, int batchSize, int maxResults) {
        this.params = new QueryParams(clientFilter);

        // Both values come through QueryParams from the client filter together with the given
        // arguments; maxResults later caps both the query and each page.
        this.batchSize = this.params.getPageSize(batchSize);
        this.maxResults = this.params.getLimitOrDefault(maxResults);
        exhausted = false;

        buffer = Lists.newArrayList();

        log.info(String.format("%s query starts", name));
        // executeQuery closes any earlier session first, so calling queryPage again restarts from
        // the first row.
        executeQuery();

        stopwatch.start("fetch");

        return nextBatch();
    }


    @Override
    @SneakyThrows
    public synchronized List query(Map clientFilter) {

        params = new QueryParams(clientFilter);

        // A Distribution gathers the records into statistics; a null one means the category is not
        // handled, and the call fails before any lock is taken.
        Distribution distribution = StatFactory.create(params);

        if (distribution == null) {
            throw new Exception("stat category not supported");
        }

        DatabaseLock.getInstance().acquire();
        stopwatch.start("distribution count");

        StatelessSession statelessSession = null;
        ScrollableResults scroller = null;

        try {
            statelessSession = ((DatabaseHandler) DatabaseManager.getInstance().getHandler()).openStatelessSession();

            // The same field list drives both the select clause and the naming of each row's
            // values in buildDbObject, so their order must match.
            List fields = QueryUtils.buildColumnNames(distribution, filter);
            CriteriaQuery cq = new EventQueryBuilder(statelessSession).buildStatsQuery(params, fields);
            Query query = statelessSession.createQuery(cq);


            scroller = query.scroll(ScrollMode.FORWARD_ONLY);
            while (scroller.next()) {

                Object[] o = (Object[]) scroller.get();

                DBObject obj = QueryUtils.buildDbObject(o, fields);

                // The per-record check runs only for a restricted filter; no filter or an
                // unrestricted one counts every row.
                if (filter == null || filter.isUnrestricted() || filter.acceptsRecord(obj))
                    distribution.recordDbObject(obj);
            }
            return distribution.getStats();

        } catch (Throwable e) {
            log.error("failed to start scroller: " + e.getMessage());
            throw e;
        } finally {
            if (scroller != null)
                scroller.close();
            if (statelessSession != null)
                statelessSession.close();
            DatabaseLock.getInstance().release();
            stopwatch.stop();
            log.info(String.format("%s query distribution%n%s", name, stopwatch.prettyPrint()));
        }
    }

    @Override
    @SneakyThrows
    public InputStream openStream(Map filterMap) {

        params = new QueryParams(filterMap);

        exhausted = false;
        this.maxResults = params.getLimitOrDefault(-1);

        log.info(String.format("turbo query starts %s - %s", params.getFromDate(), params.getToDate()));

        // A piped stream needs its writer on a thread other than the reader's, so the task writing
        // into out runs on a new thread while the caller reads in.
        PipedInputStream in = new PipedInputStream();
        PipedOutputStream out = new PipedOutputStream(in);

        // The task gets this cursor, whose params and maxResults were just set; a limit of -1
        // means no cap.
        TurboWriterTask task = new TurboWriterTask(this, out);
        new Thread(task).start();
        return in;
    }

    @Override
    public Object queryOne(Object selectClause, String singleFreeCondition) {

        StatelessSession statelessSession = null;
        ScrollableResults scroller = null;
        DatabaseLock.getInstance().acquire();
        try {
            log.info(String.format("query one '%s' in '%s'", singleFreeCondition, selectClause));
            statelessSession = ((DatabaseHandler) DatabaseManager.getInstance().getHandler()).openStatelessSession();

            // A restricted filter must accept the event, otherwise the answer is that of a missing id.
            if (filter != null && !filter.isUnrestricted()) {
                // selectClause is used as the entity's primary key, so a restricted filter can
                // check that one event before the real query runs.
                EventEntity event = statelessSession.get(EventEntity.class, selectClause);
                if (event == null || !filter.acceptsEvent(event.toEvent()))
                    return null;
            }

            CriteriaQuery cq = new EventQueryBuilder(statelessSession).buildSingleQuery(selectClause, singleFreeCondition);
            Query query = statelessSession.createQuery(cq);
            // Only the first matching row is fetched.
            query.setMaxResults(1);
            log.trace(query.getQueryString());
            scroller = query.scroll();
            scroller.next();

            return scroller.get();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            if (scroller != null)
                scroller.close();
            if (statelessSession != null)
                statelessSession.close();
            DatabaseLock.getInstance().release();
        }
    }

    @Override
    public synchronized int count() {
        return 0;
    }

    @Override
    public synchronized List nextBatch() {
        if (exhausted) {
            return null;
        }

        buffer.clear();

        int max = batchSize;
        // Take the smaller of page size and limit unless the limit is 0 or -1 (none). Example:
        // batchSize 500, maxResults 200 gives 200.
        if (maxResults > 0 && maxResults < batchSize)
            max = maxResults;

        // Rejected events do not fill the buffer, so the loop keeps reading until the page is full
        // or the scroll ends. Example: page 3 with filter rejecting 2 of the first 5 rows reads 5
        // rows.
        while (buffer.size() < max) {
            if (!results.next()) {
                exhausted = true;
                break;
            }
            EventEntity event = (EventEntity) results.get();
            LogEvent converted = event.toEvent();
            // Detaching each entity once converted keeps the session's cache from growing over a
            // long scroll.
            session.evict(event);

            if (filter == null || filter.acceptsEvent(converted))
                buffer.add(converted);
        }
        // The loop only stops early on exhaustion, so an empty buffer always means the scroll has
        // ended; null signals that instead of an empty page.
        return buffer.isEmpty() ? null : buffer;

    }

    @Override
    @SneakyThrows
    public synchronized List previous() {
        throw new Exception("backward scrolling not supported");
    }

    @Override
    @SneakyThrows
    public synchronized List first(int idx) {
        throw new Exception("backward scrolling not supported");
    }

    @Override
    @SneakyThrows
    public synchronized List last() {
        throw new Exception("backward scrolling not supported");

    }

    /**
     * The lock is held only while the session and scroll are set up and is released in finally,
     * not while pages are read. On any failure the cursor is reset and the error rethrown.
     */
    final void executeQuery() {
        resetCursor();

        try {
            stopwatch.start("execution");
            DatabaseHandler dbh = (DatabaseHandler) DatabaseManager.getInstance().getHandler();
            DatabaseLock.getInstance().acquire();
            session = dbh.openSession();


            CriteriaQuery query = new EventQueryBuilder(session).buildEventQuery(params);

            Query hquery = session.createQuery(query);
            // A limit of 0 or -1 leaves the query unlimited.
            if (maxResults > 0) {
                hquery.setMaxResults(maxResults);
            }

            results = hquery.scroll(ScrollMode.FORWARD_ONLY);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            resetCursor();
            throw e;
        } finally {
            DatabaseLock.getInstance().release();
            stopwatch.stop();
        }
    }

    /**
     * The output is closed even when no session is open (a query that failed to start), so its
     * reader sees the end; repeated close and reset calls are harmless.
     */
    synchronized void closeCursor(Writer output) {
        QueryUtils.closeResources(session, results, output);
        if (session != null) {
            stopwatch.stop();
            log.info(String.format("%s query ends%n%s", name, stopwatch.prettyPrint()));

            session = null;
            results = null;
        }
    }

    /**
     * Passes no writer, so only the session and scroll are closed.
     */
    private synchronized void resetCursor() {
        closeCursor(null);
    }

    @Override
    public void close() {
        resetCursor();
    }

    @Override
    public void setAccessFilter(AccessFilter filter) {
        this.filter = filter;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isExhausted() {
        return exhausted;
    }
}
