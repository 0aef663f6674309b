/*
 * Runs event queries against the relational store in three forms. queryPage opens a forward-only
 * scroll that nextBatch reads page by page until close. query folds matching rows into a
 * statistics distribution in one pass. openStream hands the crawler to a TurboWriter thread
 * feeding a pipe, and queryOne fetches a single value. The paging state (query, limit, finished,
 * buffer, session and results) lives in fields shared across calls, and the paging methods are
 * synchronized on the crawler. An access filter, when set, drops events or rows it does not
 * accept.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.stats.Distribution;
import com.braterio.logfaces.server.stats.StatFactory;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.util.SafeStopWatch;

import jakarta.persistence.criteria.CriteriaQuery;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.StatelessSession;
import org.hibernate.query.Query;

public class EventCrawler implements EventCursor {

    static Logger log = LogManager.getLogger(EventCrawler.class.getName());
    SafeStopWatch timer = new SafeStopWatch("StatelessCrawler");
    StatelessSession statelessSession;
    QueryParams query;
    ScrollableResults results;
    private String name;
    private int pageSize;
    private int limit;
    private boolean finished;
    boolean turbo;
    private List buffer;
    AccessFilter filter;

    public EventCrawler(final String name) {
        this.name = name;
    }

    public EventCrawler(final String name, final boolean turbo) {
        this.name = name;
        this.turbo = turbo;
    }

    @Override
    public void setAccessFilter(final AccessFilter filter) {
        this.filter = filter;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized List queryPage(final Map items, final int pageSize, final int limit) {
        query = new QueryParams(items);
        // Page size and limit are resolved through QueryParams, with the passed values handed to
        // it.
        this.pageSize = query.getPageSize(pageSize);
        this.limit = query.getLimitOrDefault(limit);
        this.finished = false;
        buffer = Lists.newArrayList();
        log.info(String.format("query starts %s %s", MiscUtils.formatDate(query.getFromTime()), MiscUtils.formatDate(query.getToTime())));
        // The scroll stays open after this returns. Later nextBatch calls read from it until
        // close() or another query releases it.
        openScroll();
        timer.start("fetch");
        return nextBatch();
    }

    @Override
    @SneakyThrows
    public synchronized List query(final Map items) {
        ScrollableResults stmt = null;
        // Any scroll left open by earlier paging is released first, because the statistics pass
        // uses its own session.
        closeQuietly();
        query = new QueryParams(items);
        final Distribution stat = StatFactory.create(query);
        if (stat == null) {
            throw new Exception("stat category not supported");
        }
        final DatabaseHandler m = (DatabaseHandler) DatabaseManager.getInstance().getDatabase();
        StatelessSession session = null;
        boolean locked = false;
        try {
            session = m.openStatelessSession();
            final List fields = QueryUtils.buildColumnNames(stat, filter);
            final Query sq = session.createQuery(new EventQueryBuilder(session).buildStatsQuery(query, fields));
            // The lock is taken only around executing and reading the scroll. The locked flag
            // ensures it is released only if it was acquired.
            DatabaseLock.getInstance().acquire();
            locked = true;
            stmt = sq.scroll(ScrollMode.FORWARD_ONLY);
            while (stmt.next()) {
                DBObject dbObject = null;
                final Object[] objects = (Object[]) stmt.get();
                dbObject = QueryUtils.buildDbObject(objects, fields);
                // Rows rejected by a restricted filter are skipped before they reach the
                // distribution, so the statistics count only visible events.
                if (filter != null && !filter.isUnrestricted()) {
                    if (!filter.acceptsObject(dbObject)) {
                        continue;
                    }
                }
                stat.recordDbObject(dbObject);
            }
            return stat.getStats();
        }
        catch (Throwable t) {
            log.error("failed to start scroller: " + t.getMessage());
            throw t;
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
            if (session != null) {
                session.close();
            }
            if (locked) {
                DatabaseLock.getInstance().release();
            }
            timer.stop();
            log.info(String.format("%s query distribution%n%s", name, timer.prettyPrint()));
        }
    }

    @Override
    @SneakyThrows
    public InputStream openStream(final Map items) {
        query = new QueryParams(items);
        finished = false;
        // A limit of -1 passed as the default, so an unlimited stream is the fallback when the
        // parameters give none.
        limit = query.getLimitOrDefault(-1);
        log.info(String.format("turbo query starts %s - %s", query.getFromDate(), query.getToDate()));
        final PipedInputStream in = new PipedInputStream();
        final PipedOutputStream out = new PipedOutputStream(in);
        // The reader gets the piped end at once while a TurboWriter thread, sharing this crawler's
        // fields, writes into the other end.
        new Thread(new TurboWriter(this, out)).start();
        return in;
    }

    @Override
    public Object queryOne(final Object what, final String queryName) {
        StatelessSession session = null;
        ScrollableResults sqlQuery = null;
        try {
            log.info(String.format("query one '%s' in '%s'", queryName, what));
            session = ((DatabaseHandler) DatabaseManager.getInstance().getDatabase()).openStatelessSession();
            // A restricted filter must accept the event, otherwise the answer is that of a missing id.
            if (filter != null && !filter.isUnrestricted()) {
                final EventEntity pvo = session.get(EventEntity.class, what);
                if (pvo == null || !filter.acceptsEvent(pvo.toEvent()))
                    return null;
            }
            final EventQueryBuilder s = new EventQueryBuilder(session);
            final Query sq = session.createQuery(s.buildSingleQuery(what, queryName));
            // Only the first matching row is fetched, and its value is returned as is.
            sq.setMaxResults(1);
            log.trace(sq.getQueryString());
            sqlQuery = sq.scroll();
            sqlQuery.next();
            return sqlQuery.get();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
        finally {
            if (sqlQuery != null)
                sqlQuery.close();
            if (session != null)
                session.close();
        }
    }

    @Override
    public synchronized int count() {
        // Always returns 0; this cursor does not compute a total count.
        return 0;
    }

    @Override
    public synchronized List nextBatch() {
        if (finished)
            return null;
        buffer.clear();
        int events = pageSize;
        // The page is capped at a positive limit smaller than the page size. For example, pageSize
        // 100 and limit 30 give pages of at most 30 events.
        if (limit > 0 && limit < pageSize) {
            events = limit;
        }
        // Events rejected by the filter do not fill the page, so the loop keeps reading rows until
        // the page is full or the scroll runs out.
        while (buffer.size() < events) {
            if (results.next()) {
                final EventEntity pvo = (EventEntity) results.get();
                final LogEvent le = pvo.toEvent();
                if (filter != null) {
                    if (filter.acceptsEvent(le)) {
                        buffer.add(le);
                    }
                    continue;
                }
                buffer.add(le);
            }
            else {
                // Running out of rows marks the crawler finished, but the partial page gathered so
                // far is still returned. The next call then returns null.
                finished = true;
                break;
            }
        }
        if (buffer.isEmpty())
            return null;
        // The same list object is cleared and refilled on each call, so a caller keeping it will
        // see its contents change.
        return buffer;
    }

    @Override
    public boolean isExhausted() {
        return finished;
    }

    @Override
    @SneakyThrows
    public synchronized List previous() {
        throw new Exception("backward scrolling not supported");
    }

    @Override
    @SneakyThrows
    public synchronized List first(int count) {
        throw new Exception("backward scrolling not supported");
    }

    @Override
    @SneakyThrows
    public synchronized List last() {
        throw new Exception("backward scrolling not supported");
    }

    final void openScroll() {
        closeQuietly();
        try {
            timer.start("execution");
            statelessSession = ((DatabaseHandler) DatabaseManager.getInstance().getDatabase()).openStatelessSession();
            final EventQueryBuilder builder = new EventQueryBuilder(statelessSession);
            final CriteriaQuery bq = builder.buildEventQuery(query);
            // The local variable shadows the query field. The field holds the parameters, while
            // this holds the Hibernate query.
            final Query query = this.statelessSession.createQuery(bq);
            // A positive limit is pushed into the query as a maximum row count, so the database
            // stops after that many rows even before filtering.
            if (limit > 0) {
                query.setMaxResults(limit);
            }
            results = query.scroll(ScrollMode.FORWARD_ONLY);
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
            // On failure the half-open session is released before rethrowing, so the fields are
            // not left pointing at a broken scroll.
            closeQuietly();
            throw t;
        }
        finally {
            timer.stop();
        }
    }

    synchronized void closeScroll(final Writer turboWriter) {
        // The session, results and writer are handed to QueryUtils.closeResources. The timing is
        // logged and the fields cleared only when a session was open, so repeated closes skip that
        // part.
        QueryUtils.closeResources(statelessSession, results, turboWriter);
        if (statelessSession != null) {
            timer.stop();
            log.info(String.format("%s query ends%n%s", name, timer.prettyPrint()));
            statelessSession = null;
            results = null;
        }
    }

    private synchronized void closeQuietly() {
        closeScroll(null);
    }

    @Override
    public void close() {
        closeQuietly();
    }
}
