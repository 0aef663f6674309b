/*
 * Pages forward through matching events by holding one open database cursor over the full event
 * query and reading up to a page of rows from it on each call. query stores the filter, opens a
 * session, starts a forward-only scroll under the shared ConditionalLock and returns the first
 * page; nextPage keeps reading from that scroll until it runs out, then returns null. previousPage
 * and lastPage throw, firstPage reruns the whole query, and size always reports 0. The session,
 * scroll and page buffer stay open between calls until close or the next query.
 */
package com.braterio.logfaces.server.cursor;

import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.springframework.util.StopWatch;

/**
 * This is {@link LogCursor} implementation based on a direct SQL cursor, used
 * for Oracle, Derby and DB2 databases.
 *
 *
 * NOTE: this class only supports forward scrolling.
 *
 *
 */
public class ScrollingEventCursor implements LogCursor{

    private static Logger logger = Logger.getLogger( ScrollingEventCursor.class.getName() );
    /** only used in logger.trace mode **/
    private StopWatch stopWatch = new StopWatch( "ScrollableCrowler" );

    private Session session;
    private Map params;
    private ScrollableResults results;
    private String label;
    private Criteria criteria;
    private int pageSize;
    private int maxResults;
    /** this flag becomes true when the scroller has no data beyond current position **/
    private boolean exhausted;
    /**
     * One list reused for every page; nextPage returns this same object and clears it on the next
     * call, so a returned page stays valid only until the next nextPage.
     */
    private ArrayList buffer;

    public ScrollingEventCursor(String label) {
        this.label = label;
    }

    /**
     * Starts the query and returns the first page
     */
    @SneakyThrows
    public synchronized List query(Map params, int pageSize, int maxResults) {

        this.params = params;
        this.pageSize = pageSize;
        this.maxResults = maxResults;
        // Reset so that reading works again after an earlier query ran out.
        this.exhausted = false;
        buffer = new ArrayList();
        buffer.ensureCapacity(pageSize);

        // buffer is assigned before this call because closeSession clears it.
        closeSession();

        if ( logger.isTraceEnabled() ) {
            logger.trace( label + " query starts; time range: " + Utils.timeStamp( (Long)this.params.get("fromTime") ) + " - " + Utils.timeStamp( (Long)this.params.get("toTime") ) );
            stopWatch.start( label );
        }

        session = LogDatabase.getInstance().openSession();
        session.setCacheMode( CacheMode.IGNORE );
        session.setFlushMode( FlushMode.MANUAL );
        session.connection().setAutoCommit( false );
        criteria = LogQueryCriteria.buildCriteria(session, this.params, maxResults );
        try {
            //start the query
            ConditionalLock.getInstance().lock();
            results = criteria.scroll( ScrollMode.FORWARD_ONLY );
        } catch ( Exception e ) {
            logger.error( "failed to start scroller: " + e.getMessage() );
            // On failure the session is closed before the exception is rethrown.
            closeSession();
            throw e;
        } finally {
            ConditionalLock.getInstance().unlock();
        }
        return nextPage();
    }

    public synchronized int size() {
        // The total is unknown until the scroll has been read to its end, so 0 is reported.
        return 0;
    }

    public synchronized List nextPage() {
        if(exhausted){
            return null;
        }
        session.beginTransaction();
        buffer.clear();
        int maxRows = pageSize;
        // A page is capped by maxResults when that is smaller, e.g. pageSize 100 and maxResults 30
        // give at most 30 rows per call; -1 means no cap.
        if(this.maxResults!=-1 && maxResults<pageSize){
            maxRows = maxResults;
        }
        while ( buffer.size() < maxRows ) {
            //iterate to next
            if ( !results.next() ) {
                //we are done
                exhausted = true;
                break ;
            }
            LoggingEventVO vo = (LoggingEventVO)results.get( 0 );
            buffer.add( vo );
            // Each event is evicted as it is read so the session does not collect entities over a
            // long scroll, and the returned events are detached.
            session.evict( vo );
        }
        session.flush();
        session.clear();
        session.getTransaction().commit();
        // Returns null rather than an empty list when no row was read.
        return buffer.isEmpty() ? null : buffer;
    }

    @SneakyThrows
    public synchronized List previousPage() {
        throw new Exception("backward scrolling not supported");
    }

    public synchronized List firstPage(int pageSize) {
        // Reruns the query with the stored filter and limit, so it needs an earlier query call,
        // the only place params is set.
        return query(this.params, pageSize, this.maxResults);
    }

    @SneakyThrows
    public synchronized List lastPage() {
        throw new Exception("backward scrolling not supported");
    }

    /**
     * Closes the scroll before its session; errors are logged, and session is nulled either way so
     * the next query opens a new one.
     */
    private synchronized void closeSession() {
        if ( session != null ) {
            try {
                buffer.clear();
                if(results!=null){
                    results.close();
                }
                session.close();
            } catch ( Exception e ) {
                logger.error( "", e );
            }
            if ( logger.isTraceEnabled() ) {
                // The stop watch is stopped only under trace, matching where query starts it.
                stopWatch.stop();
                logger.trace(String.format( "%n%s", stopWatch.prettyPrint() ) );
            }
            session = null;
        }
    }

    public void close() {
        closeSession();
    }
}
