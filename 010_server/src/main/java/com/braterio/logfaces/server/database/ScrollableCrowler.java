/*
 * Pages through logging events that match a map of query parameters by keeping one forward-only
 * Hibernate scroll open between calls. queryBegin stores the parameters, compiles the optional
 * message regex, takes the MDC filter map, opens a session, builds the database criteria and
 * returns the first page. Each queryNext reads further rows from the same cursor and filters them
 * in memory by regex and MDC before filling the shared buffer. queryFirst restarts by reopening
 * the scroll, backward moves throw, and queryEnd closes the scroll and session, so queryBegin must
 * come before any paging call.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Implementation of DatabaseCrowler interface using Hibernate scrollable query
 */
public class ScrollableCrowler implements DatabaseCrowler {

    private static Logger log = Logger.getLogger(ScrollableCrowler.class
            .getName());

    private Session querySession;
    private Map queryParams;
    /**
     * Maps a property key to a regular expression that the event's property value must match in
     * full; null means no MDC filter.
     */
    private Map<String, String> mdc;
    private ScrollableResults results;
    private String sessionID;
    private Criteria criteria;
    private int pageSize;
    private int maxResults;
    /**
     * Set once the cursor runs out; after that queryNext returns null until queryFirst or
     * queryBegin resets it.
     */
    private boolean done;
    private Pattern pattern;
    /**
     * The same list object is returned by every queryNext and cleared at the start of the next
     * call.
     */
    private ArrayList buffer;

    public ScrollableCrowler(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * Init the query.
     *
     * @param params    query parameters
     * @param pageSize  number of items to fetch per iteration
     * @param maxResults maximum number of items per page, -1 for no limit
     * @return          list of the first page, if the result set is empty, the list would be null
     * @throws Exception
     */
    public synchronized List queryBegin(Map params, int pageSize, int maxResults) throws Exception {
        queryParams = params;
        this.pageSize = pageSize;
        this.maxResults = maxResults;

        // Per-query filter state is reset here so nothing carries over from an earlier query on
        // this object.
        pattern = null;
        mdc = null;
        done = false;
        buffer = new ArrayList();
        buffer.ensureCapacity(pageSize);

        String matchPattern = (String) queryParams.get("matchMessage");
        // A regex is compiled only when the regex flag is true and the text is non-empty; an
        // invalid pattern throws here, before any session is opened.
        if (matchPattern != null && queryParams.get("regex")!=null && (Boolean) queryParams.get("regex") && matchPattern.length() > 0) {
          pattern = Pattern.compile(matchPattern);
        }
        mdc = (Map<String, String>) queryParams.get("matchMDC");
        // An empty map is treated the same as no MDC filter.
        if (mdc!=null && mdc.size() == 0) mdc = null;

        //close the previous query if needed
        closeQuery();
        log.debug(sessionID + " query starts; time range: " + Utils.timeStamp(((Long) queryParams.get("fromTime")).longValue()) + " - " + Utils.timeStamp(((Long) queryParams.get("toTime")).longValue()));

        //create new
        querySession = DatabaseManager.getInstance().getSessionFactory().openSession();
        querySession.setCacheMode(CacheMode.IGNORE);
        querySession.setFlushMode(FlushMode.NEVER);
        querySession.connection().setAutoCommit(false);
        criteria = makeCriteria();
        // A forward-only cursor reads each row once in order, which is why rewinding needs a new
        // scroll and backward paging is refused.
        results = criteria.scroll(ScrollMode.FORWARD_ONLY);
        return queryNext();
    }

    /**
     * Not supported: the total count is unknown without
     * iterating over all events, so this always returns 0.
     */
    public synchronized int queryCount() throws Exception {
        return 0;
    }

    public synchronized List queryNext() throws Exception {
        if (done) {
            return null;
        }
        querySession.beginTransaction();
        buffer.clear();
        int limit = pageSize;
        // maxResults caps each page, not the total; for example pageSize 100 and maxResults 30
        // give pages of 30 events.
        if (maxResults != -1 && maxResults < pageSize) {
           limit = maxResults;
        }
        // Rejected rows do not count toward the limit, so one call may read many rows before the
        // page fills or the cursor ends.
        while (buffer.size()<limit)  { //filters applied, silently ignore not matching records
          if (!results.next()) {
              done = true;
              break;
          }
          // The criteria has no projection, so column 0 of each row is the whole event entity.
          LoggingEventVO vo = (LoggingEventVO) results.get(0);
          //if matches add to result
          if ( matchMDC(vo) && matchMessage(vo) ) {
             buffer.add(vo);
             // Every row read is evicted, matched or not, so the session does not grow while
             // scanning a large result.
             querySession.evict(vo);
          } else {
              querySession.evict(vo);
          }
        }
        querySession.flush();
        querySession.clear();        
        querySession.getTransaction().commit();
        // A call that reaches the end without any match returns null, the same as a call made
        // after the cursor is done.
        if ( buffer.isEmpty()) {
            return null;
        }
        return buffer;
    }

    private boolean matchMDC(LoggingEventVO vo) {
        if (mdc==null) {
           return true;
        }
        Iterator<String> it = mdc.keySet().iterator();
        while (it.hasNext()) {
           String key = it.next();
           String value = vo.getProperty(key);
           // An event lacking the property fails the filter, and String.matches needs the whole
           // value to match, unlike the message filter's find.
           if ( value ==null ) return false;
           if ( !value.matches(mdc.get(key)) ) return false;                  
        }
        return true;
    }

    private boolean matchMessage(LoggingEventVO vo) {
        if (pattern == null) {
            return true;
        }
        String msg = vo.getMessage();
        // Events with no message pass the regex filter.
        if ( msg==null ) {
            return true;
        }
        // find accepts a match anywhere in the message, like the SQL substring filter.
        if (!pattern.matcher(msg).find()) {
            return false;
        }
        return true;
    }    


    public synchronized List queryPrev() throws Exception {
        throw new Exception("backward scrolling not supported");
    }

    public synchronized List queryFirst(int pageSize) throws Exception {
        //rewind the results
        querySession.beginTransaction();
        this.pageSize = pageSize;
        // The old cursor is closed and the same criteria re-run, so results start again from the
        // first matching row with the new page size.
        results.close();
        results = criteria.scroll(ScrollMode.FORWARD_ONLY);
        done = false;
        querySession.getTransaction().commit();
        return queryNext();
    }

    public synchronized List queryLast() throws Exception {
        throw new Exception("backward scrolling not supported");
    }

    private synchronized void closeQuery() {
        if (querySession != null) {
            try {
                buffer.clear();
                // A HibernateException is only logged, and querySession is still set to null so a
                // later close does nothing.
                results.close();
                querySession.close();                                
            } catch (HibernateException e) {
                log.warn("problem closing the session: " + e.getMessage());
            }
            log.debug(sessionID + " query ends");
            querySession = null;
        }
    }

    public void queryEnd() {
        closeQuery();
    }


    /**
     * Prepare the query criteria with all needed parameters from queryParams
     */
    protected Criteria makeCriteria() {
        Criteria criteria = querySession.createCriteria(LoggingEventVO.class);
        criteria.setCacheable(false); //avoid L2 caching for query
        // The level is a minimum, and the time range includes both ends.
        criteria.add(Restrictions.ge("loggerLevel", queryParams.get("level")));
        criteria.add(Restrictions.ge("loggerTimeStamp", queryParams.get("fromTime")));
        criteria.add(Restrictions.le("loggerTimeStamp", queryParams.get("toTime")));
        if (queryParams.get("descendingOrder") != null && (Boolean) queryParams.get("descendingOrder")) {
            criteria.addOrder(Order.desc("loggerTimeStamp"));
        } else {
            criteria.addOrder(Order.asc("loggerTimeStamp"));
        }
        if (queryParams.get("loggers") != null && ((String[]) queryParams.get("loggers")).length > 0) {
            criteria.add(Restrictions.in("loggerName", (String[]) queryParams.get("loggers")));
        }
        if (queryParams.get("domains") != null && ((String[]) queryParams.get("domains")).length > 0) {
            criteria.add(Restrictions.in("domainName", (String[]) queryParams.get("domains")));
        }
        if (queryParams.get("hosts") != null && ((String[]) queryParams.get("hosts")).length > 0) {
            criteria.add(Restrictions.in("hostName", (String[]) queryParams.get("hosts")));
        }
        // With regex off or absent the message text is matched in SQL as a substring; with regex
        // on it is left to matchMessage.
        if (queryParams.get("matchMessage") != null && ((String)queryParams.get("matchMessage")).length()>0 && ((queryParams.get("regex")==null) || !(Boolean) queryParams.get("regex"))) { //plain substring match when no regex is requested
            criteria.add(Restrictions.like("message", (String) queryParams.get("matchMessage"), MatchMode.ANYWHERE));
        }
        // A false onlyThrown adds no filter; only true restricts to events with a thrown flag.
        if (queryParams.get("onlyThrown") != null && (Boolean) queryParams.get("onlyThrown")) {
            criteria.add(Restrictions.eq("thrown", queryParams.get("onlyThrown")));
        }
        return criteria;
    }
}
