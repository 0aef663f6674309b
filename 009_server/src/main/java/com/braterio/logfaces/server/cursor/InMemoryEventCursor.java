/*
 * Pages through matching logging events by first loading only their ids with one query, then
 * fetching each page's events by id when it is asked for. query stores the filter and page size,
 * opens a fresh session, fills rows from LogQueryCriteria.buildIdCriteria and returns the first
 * page. The navigation methods only move pageIndex and call fetchPage, so they need the session
 * and rows left by an earlier query. When the filter asks for descending order, ids arrive newest
 * first and each fetched page is then reversed, so pages run newest to oldest while events within
 * a page run oldest first.
 */
package com.braterio.logfaces.server.cursor;

import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * This is {@link LogCursor} implementation which keeps the ids of all matching
 * records in memory and loads each page by its ids.
 *
 */
public class InMemoryEventCursor implements LogCursor{

    private static Logger logger = Logger.getLogger( InMemoryEventCursor.class.getName() );

    private Session session;
    private Map params;
    private String label;
    private int pageIndex;
    private int pageSize;
    /**
     * Ids of all matching events in query order; null before the first query and after
     * closeSession, and size() reports 0 for null.
     */
    Object[] rows;

    /** if true, records in current page are reversed **/
    private boolean reverse = false;

    public InMemoryEventCursor(String label) {
        this.label = label;
    }

    @SneakyThrows
    public synchronized List query(Map params, int pageSize, int maxResults) {

        this.params = params;
        this.pageSize = pageSize;
	    this.reverse = LogQueryCriteria.isDescending(params);
        logger.debug(  label + " query starts; time range: " + Utils.timeStamp( (Long)params.get("fromTime") ) + " - " + Utils.timeStamp( (Long)params.get("toTime") ) );

        // Drops any session left by a previous query before a new one is opened; closeSession also
        // nulls rows, which is refilled below.
        closeSession();

        session = LogDatabase.getInstance().openSession();
        session.setCacheMode( CacheMode.IGNORE );
        session.setFlushMode( FlushMode.MANUAL );
        // With auto-commit off, the beginTransaction and commit pair in fetchPage marks the
        // transaction bounds for each page load.
        session.connection().setAutoCommit( false );

        List ids = LogQueryCriteria.buildIdCriteria(session, params, maxResults ).list();
        this.rows = ids.toArray();
        // Once the ids are copied into the array, the list is emptied and the session cleared, so
        // only the array stays in memory.
        ids.clear();
        session.clear();
        ids = null;
        logger.debug( label + " - there are " + this.rows.length + " records" );
        // Returns null rather than an empty list when nothing matches.
        return rows.length==0 ? null : firstPage(pageSize);
    }

    public synchronized int size() {
        return rows==null ? 0 : rows.length;
    }

    public synchronized List nextPage() {
        // There is no upper bound check here; past the end fetchPage returns null, e.g. 25 rows,
        // pageSize 10, pageIndex 3 gives realSize 25 - 30 = -5.
        pageIndex++;
        return fetchPage();
    }

    public synchronized List previousPage() {
        // At the first page this returns null and leaves pageIndex unchanged.
        if(pageIndex==0){
            return null;
        }
        pageIndex--;
        return fetchPage();
    }

    public synchronized List firstPage(int pageSize) {
        pageIndex = 0;
        this.pageSize = pageSize;
        return fetchPage();
    }

    public synchronized List lastPage() {
        // Integer division picks the page holding the last row, e.g. 25 rows and pageSize 10 give
        // (25 - 1) / 10 = 2, covering rows 20 to 24.
        pageIndex = (size() - 1) / pageSize;
        return fetchPage();
    }

    private synchronized void closeSession() {
        if ( session != null ) {
            try {
                session.close();
                rows = null;
            } catch ( Exception e ) {
                logger.error( "", e );
            }
            session = null;
            logger.trace( label + " query ends" );
        }
    }

    public void close() {
        closeSession();
    }

    /**
     * True when the page's end passes the row count, e.g. pageIndex 2, pageSize 10, 25 rows: 30 >
     * 25. A page that ends exactly on the count, such as index 1 of 20 rows, is not treated as the
     * last page and keeps the full pageSize.
     */
    protected boolean isLastPage(){
        return pageIndex*pageSize+pageSize>size();
    }

    protected List fetchPage(){
        int realSize = pageSize;
        if(isLastPage()){
            realSize = size() - pageIndex*pageSize;
        }
        if(realSize<=0){
            return null;
        }
        // Copies this page's slice of rows, e.g. index 2 with pageSize 10 copies 5 ids starting at
        // offset 20 when there are 25 rows.
        Long[] pageIds = new Long[Math.min( pageSize, realSize)];
        System.arraycopy( rows, pageIndex*pageSize, pageIds, 0, pageIds.length);
        session.beginTransaction();
        Criteria criteria = session.createCriteria(LoggingEventVO.class);
        criteria.setMaxResults( Math.min( pageSize, realSize ) );
        criteria.add( Restrictions.in("id", pageIds));
		List results = criteria.list();
        // Put the events back in the order of their ids, which follows the query's timestamp order.
        final List idOrder = Arrays.asList( pageIds );
        Collections.sort( results, new Comparator() {
            public int compare(Object a, Object b) {
                return idOrder.indexOf( session.getIdentifier( a ) ) - idOrder.indexOf( session.getIdentifier( b ) );
            }
        });
        // Clearing after each load detaches the returned events so the session cache does not grow
        // from page to page.
        session.clear();
        session.getTransaction().commit();
	reverseIfNeeded( results );
	    return results;
    }

	/**
	 * Copies the page and refills the same list object, so the list returned by fetchPage is the
	 * one that ends up reversed.
	 */
	private void reverseIfNeeded(List results) {
		if(reverse){
			//descending query: reverse the order of the page in place
			ArrayList reversed = new ArrayList( results );
			results.clear();
			for(int i=reversed.size()-1; i>=0; i--){
				results.add( reversed.get( i ));	
			}
		}
		
	}

}
