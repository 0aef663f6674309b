package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Implementation of DatabaseCrowler interface using Hibernate primary key query
 */
public class PrimaryKeyCrowler implements DatabaseCrowler {

    private static Logger log = Logger.getLogger(PrimaryKeyCrowler.class
            .getName());


    private Session querySession;
    private Map queryParams;
    private String sessionID;
    private int currentPage;
    private int pageSize;
    private int maxResults;
    //we store primary keys
    Object[] keys;    // NOSONAR
    private boolean descendingOrder =false;

    public PrimaryKeyCrowler(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * Init the query.
     *
     * @param params    query parameters
     * @param pageSize  number of items to fetch per iteration
     * @param maxResults maximum number of keys to fetch, -1 for no limit
     * @return          list of the first page, if the result set is empty, the list would be null
     * @throws Exception
     */
    public synchronized List queryBegin(Map params, int pageSize, int maxResults) throws Exception {
        queryParams = params;
        this.pageSize = pageSize;
        this.maxResults = maxResults;

        // fromTime and toTime must be present as Long values, or this line throws before any
        // session is opened.
        log.debug(sessionID + " query starts; time range: " + Utils.timeStamp(((Long) queryParams.get("fromTime")).longValue()) + " - " + Utils.timeStamp(((Long) queryParams.get("toTime")).longValue()));

        //close the previous query if needed
        closeQuery();
        //create new
        querySession = DatabaseManager.getInstance().getSessionFactory().openSession();
        // The session is used only to read, so caching and flushing are turned off for it.
        querySession.setCacheMode(CacheMode.IGNORE);
        querySession.setFlushMode(FlushMode.NEVER);
        querySession.connection().setAutoCommit(false);
        Criteria pkCriteria = makeCriteria();
        //get all matching primary keys
        keys = pkCriteria.list().toArray();
        //evict everything from the session
        querySession.clear();
        log.debug(sessionID + " - there are " + keys.length + " records");
        // An empty result gives null, not an empty list.
        if (keys.length == 0) {
            return null;
        }
        //load the first page
        return queryFirst(pageSize);
    }

    public synchronized int queryCount() {
        if ( keys == null ) {
            return 0;
        }
        return keys.length;
    }

    public synchronized List queryNext() throws Exception {
        // The page number goes up even past the end; doQuery then returns null for that page.
        currentPage++;
        return doQuery();
    }

    public synchronized List queryPrev() throws Exception {
        // On the first page this returns null and the page number stays at 0.
        if (currentPage == 0) {
            return null;
        }
        currentPage--;
        return doQuery();
    }

    public synchronized List queryFirst(int pageSize) throws Exception {
        currentPage = 0;
        this.pageSize = pageSize;
        return doQuery();
    }

    public synchronized List queryLast() throws Exception {
        // Integer division gives the last page index; for example, 25 keys with pageSize 10 gives
        // 24 / 10 = 2.
        currentPage = (queryCount() - 1) / pageSize;
        return doQuery();
    }

    private synchronized void closeQuery() {
        if (querySession != null) {
            try {
                querySession.close();
                keys = null;
            } catch (HibernateException e) {
                log.warn("problem closing the session: " + e.getMessage());
            }
            querySession = null;
            log.debug(sessionID + " query ends");
        }
    }

    public void queryEnd() {
        closeQuery();
    }

    protected boolean isLastPage() {
        // The page is last when its end runs past the key count; for example, page 2 of size 10
        // ends at 30, which is more than 25 keys.
        return currentPage * pageSize + pageSize > queryCount();
    }

    /**
     * Load the current page to list
     *
     * @return              list of the current page or null if the current page is past the end of the results
     */
    protected List doQuery() throws Exception {

        querySession.beginTransaction();

        //we load the keys with the current page from the whole results
        Object[] pageIds = new Long[pageSize];
        int fetchSize = pageSize;
        if ( isLastPage() ) { //this page is less that pageSize
          // Gives the size of a short page; for example, 25 keys, page 2 and size 10 give 25 - 20
          // = 5.
          fetchSize = queryCount() - currentPage * pageSize;
        }
        // This is negative once the page starts past the key count; for example, page 3 gives 25 -
        // 30 = -5.
        if ( fetchSize< 0 ) {
          //current page is past the end of the results
          return null;
        }
        System.arraycopy(keys, currentPage * pageSize, pageIds, 0, fetchSize);
        //load objects
        Criteria criteria = querySession.createCriteria(LoggingEventVO.class);
        criteria.setMaxResults(pageSize);
        criteria.add(Restrictions.in("id", pageIds));
        criteria.addOrder(Order.asc("loggerTimeStamp"));
        List list = criteria.list();
        // Loaded events are detached so the session does not grow from page to page.
        querySession.clear();
        querySession.getTransaction().commit();
        // The page query orders by ascending timestamp; the list is reversed when descending order
        // was asked for.
        postProcess(list);
        return list;
    }

    /**
     * The list is reversed in place, so it must be mutable.
     */
    private void postProcess(List input) {
        if (descendingOrder) {
            ArrayList temp = new ArrayList(input);
            input.clear();
            for (int i = temp.size() - 1; i >= 0; i--) {
                input.add(temp.get(i));
            }
        }
    }


    /**
     * Prepare the query criteria with all needed parameters from queryParams
     */
    protected Criteria makeCriteria() {
        Criteria criteria = querySession.createCriteria(LoggingEventVO.class);
        criteria.setCacheable(false); //avoid L2 caching for query
        //just fetch keys!!
        criteria.setProjection(Projections.id());
        // -1 means no limit on the number of keys.
        if (maxResults != -1) {
            criteria.setMaxResults(maxResults);
        }

        criteria.add(Restrictions.ge("loggerLevel", queryParams.get("level")));
        criteria.add(Restrictions.ge("loggerTimeStamp", queryParams.get("fromTime")));
        criteria.add(Restrictions.le("loggerTimeStamp", queryParams.get("toTime")));
        if (queryParams.get("descendingOrder") != null && (Boolean) queryParams.get("descendingOrder")) {
            criteria.addOrder(Order.desc("loggerTimeStamp"));
            // This flag is read later by postProcess, so makeCriteria must run before any page is
            // loaded.
            descendingOrder =true;
        } else {
            criteria.addOrder(Order.asc("loggerTimeStamp"));
            descendingOrder =false;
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
        if (queryParams.get("matchMessage") != null && ((String)queryParams.get("matchMessage")).length()>0 && ((queryParams.get("regex")==null) || !(Boolean) queryParams.get("regex"))) { //plain substring match when no regex is requested
            criteria.add(Restrictions.like("message", (String) queryParams.get("matchMessage"), MatchMode.ANYWHERE));
        }
        if (queryParams.get("onlyThrown") != null && (Boolean) queryParams.get("onlyThrown")) {
            criteria.add(Restrictions.eq("thrown", queryParams.get("onlyThrown")));
        }
        return criteria;
    }
}
