package com.braterio.logfaces.server.cursor;

import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.util.StringUtils;

/**
 * This class contains filters definition and builds a {@link Criteria} based on
 * a parameters map.
 *
 */
public class LogQueryCriteria {

    /** returns true if result set is sorted in descending time order**/
    public static boolean isDescending(Map params) {
        // A missing key counts as ascending. Any value that is not a Boolean throws
        // ClassCastException.
        Object value = params.get("descendingOrder");
        if(value!=null && (Boolean)value) {
            return true;
        }
        return false;
    }

    /**
     * Build a criteria with post conditions, such as max results. You can add
     * to this criteria further conditions before using it in a query
     */
    public static Criteria buildCriteria(Session session, Map params, int maxRows) {
        // A maxRows of -1 means no row limit. Any other value caps the rows the query returns.
        Criteria criteria = session.createCriteria(LoggingEventVO.class);
        criteria.setCacheable(false);
        if(maxRows!=-1){
        	criteria.setMaxResults(maxRows);
        }
        applyFilters(criteria,params);
        return criteria;
    }

    /**
     * Build criteria for id queries. You can add
     * to this criteria further conditions before using it in a query
     */
    public static Criteria buildIdCriteria(Session session, Map params, int maxRows) {
        Criteria criteria = session.createCriteria(LoggingEventVO.class);
        criteria.setCacheable(false);
        // Only the ids are selected, so the caller gets a list of ids rather than whole events.
        criteria.setProjection(Projections.id());
        if(maxRows!=-1){
        	criteria.setMaxResults(maxRows);
        }
        applyFilters(criteria,params);
        return criteria;
    }

    /**
     * The level and time restrictions are always added. The time range includes both ends.
     */
    private static void applyFilters(Criteria criteria, Map params) {
        criteria.add( Restrictions.ge("loggerLevel", params.get("level")));
        criteria.add( Restrictions.ge("loggerTimeStamp", params.get("fromTime")));
        criteria.add( Restrictions.le("loggerTimeStamp", params.get("toTime")));
        // Results are ordered by timestamp, ascending unless descendingOrder is true.
        if(params.get("descendingOrder")!=null && (Boolean)params.get("descendingOrder")){
        	criteria.addOrder(Order.desc("loggerTimeStamp"));
        }else{
        	criteria.addOrder(Order.asc("loggerTimeStamp"));
        }
        // An empty array adds no restriction, so every logger passes. Domains and hosts work the
        // same way.
        if(params.get("loggers")!=null && ((String[])params.get("loggers")).length>0){
        	criteria.add( Restrictions.in("loggerName",(String[])params.get("loggers")));
        }
        if(params.get("domains")!=null && ((String[])params.get("domains")).length>0){
        	criteria.add( Restrictions.in("domainName",(String[])params.get("domains")));
        }
        if(params.get("hosts")!=null && ((String[])params.get("hosts")).length>0){
        	criteria.add( Restrictions.in("hostName",(String[])params.get("hosts")));
        }
        //advanced filters
        if(params.get("matchLoggers")!=null){
            // The string is passed even when empty; an empty filter still excludes events with no
            // logger name.
            applyLoggerFilter((String)params.get("matchLoggers"),criteria);
        }
        // When regex is true, no message restriction is added here at all. An empty string also
        // adds nothing.
        if(params.get("matchMessage")!=null && ((String)params.get("matchMessage")).length()>0 && (params.get("regex")==null || !((Boolean)params.get("regex"))) ){
        	criteria.add( Restrictions.like("message", (String)params.get("matchMessage"),MatchMode.ANYWHERE));
        }
        // When onlyThrown is false or missing, thrown and non-thrown events both pass.
        if(params.get("onlyThrown")!=null && ((Boolean)params.get("onlyThrown"))){
            criteria.add( Restrictions.eq("thrown", params.get("onlyThrown")));
        }
        //add MDC filter, attributes mdc1..mdc5
        Map mdcFilter = (Map)params.get("matchMDC");
        // Only the keys mdc1 to mdc5 are read; other keys in the map are ignored.
        if(mdcFilter!=null && mdcFilter.size()>0){
            for(int i=1; i<=5; i++){
                applyMdcFilter(mdcFilter,"mdc"+i,criteria);
            }
        }
    }

    /** adds criteria for certain MDC attribute **/
    @SuppressWarnings("unchecked")
    private static void applyMdcFilter(Map params,String name, Criteria criteria){
        // A missing attribute adds no restriction.
        String matchMdc = (String)params.get(name);
        if(matchMdc==null){
            return;
        }
        if(matchMdc.length()==0) {
            // The empty string becomes a match-anything pattern. SQL LIKE is never true on null,
            // so this keeps only rows where the attribute has a value.
            criteria.add( Restrictions.like(name, "%", MatchMode.ANYWHERE));
        }else if(matchMdc.indexOf(',')!=-1){
            //token list, any token may match
            String[] tokens = StringUtils.tokenizeToStringArray(matchMdc, ",");
            // Matches are ORed; for "a, b" the rows match %a% or %b%. Tokens are trimmed and empty
            // tokens are dropped.
            Disjunction anyToken = Restrictions.disjunction();
            for(int i=0; i<tokens.length;i++){
                anyToken.add( Restrictions.like(name, tokens[i].trim(), MatchMode.ANYWHERE));
            }
            criteria.add(anyToken);
        }else{
            //single token
            criteria.add( Restrictions.like(name, matchMdc, MatchMode.ANYWHERE));
        }
    }

    /** adds criteria selecting only loggers with name matching given expression **/
    @SuppressWarnings("unchecked")
    private static void applyLoggerFilter(String matchLoggers, Criteria criteria){
        if(matchLoggers==null){
            return;
        }
        // An empty filter matches any non-null logger name.
        String name = "loggerName";
        if(matchLoggers.length()==0) {
            criteria.add( Restrictions.like(name, "%", MatchMode.ANYWHERE));
        }else {
            // The user's '*' wildcard becomes SQL '%'.
            matchLoggers = StringUtils.replace(matchLoggers, "*", "%");
            if(matchLoggers.indexOf(',')!=-1){
                //token list, any token may match
                String[] tokens = StringUtils.tokenizeToStringArray(matchLoggers, ",");
                Disjunction anyToken = Restrictions.disjunction();
                for(int i=0; i<tokens.length;i++){
                    // List tokens get no MatchMode, unlike the single-token case. So "com.x*,org"
                    // matches names starting with "com.x" or equal to "org".
                    anyToken.add( Restrictions.like(name, tokens[i].trim()));
                }
                criteria.add(anyToken);
            }else{
                //single token
                criteria.add( Restrictions.like(name, matchLoggers, MatchMode.ANYWHERE));

            }
        }
    }

}
