package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.conf.ConfigKeys;
import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.stats.StatAccumulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;

public class QueryUtils {
    
    private static final Logger LOG = LogManager.getLogger(QueryUtils.class);
    
    /**
     * Each step has its own try, so a failure is logged and the remaining resources are still
     * released. An active transaction is committed before its session closes. A session that is
     * neither Session nor StatelessSession is left alone.
     */
    public static void closeQuietly(Object session, ScrollableResults sources, Writer vscroll) {
        try  {
            if (vscroll != null) {
                vscroll.flush();
                vscroll.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        try  {
            if (sources != null) {
                sources.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        if (session == null) {
            return;
        }
        if (session instanceof Session) {
            final Session ss = (Session) session;
            final Transaction tx = ss.getTransaction();
            if (tx != null && tx.isActive()) {
                try {
                    tx.commit();
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                }
            }
            try {
                ss.close();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        } else if (session instanceof StatelessSession) {
            final StatelessSession ss = (StatelessSession) session;
            final Transaction tx = ss.getTransaction();
            if (tx != null && tx.isActive()) {
                try {
                    tx.commit();
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                }
            }
            try {
                ss.close();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }        
    }
    
    public static Object toCriteriaValue(Condition con) {
        final Object  value = con.getValue();
        // A null value becomes the empty string, which CriteriaBuilder relies on when it calls
        // toString on the result.
        if (value == null) {
            return "";
        }
        if (EventAttribute.loggerLevel.name().equals(con.getAttribute())) {
            if (value instanceof Integer) {
                return value;
            }
            if (value instanceof LfsLevel) {
                return ((LfsLevel) value).intLevel();
            }
            // A numeric string such as "40000" is used as the level number directly. Anything
            // else, like "ERROR", is looked up by name through LfsLevel.toLevel.
            if (value instanceof String) {
                try {
                    return Integer.parseInt(value.toString());
                } catch (NumberFormatException e) { /* empty */ }
            }
            return LfsLevel.toLevel(value.toString()).intLevel();
        }
        if (EventAttribute.thrown.name().equals(con.getAttribute())) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof String) {
                // parseBoolean gives true only for "true" in any letter case, so "yes" becomes
                // false. A thrown value of any other type falls through and comes back unchanged.
                return Boolean.parseBoolean(value.toString());
            }            
        }
        // Sequence numbers compare as longs, so "42" becomes 42L; a string that is not a number
        // stays a string.
        if (EventAttribute.sequenceNumber.name().equals(con.getAttribute()) && 
            (value instanceof String)) {
            try {
                return Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
                return value;
            }   
        }
        return value;
    }    
    
    public static void applyTimeRange(DBObject query, Partition partition) {
        // Both partition bounds are inclusive and replace the query's range in place. The query
        // must already hold a range object under the timestamp column, or range is null.
        final Date fd = partition.getInterval().getStart().toDate();        
        final Date td = partition.getInterval().getEnd().toDate();  
        DBObject range = (DBObject) query.get(EventAttribute.loggerTimeStamp.toMongoColumn());
        range.put("$gte", fd);
        range.put("$lte", td);
    }    
          

    public static ProjectionList addProjections(StatAccumulator acc, Criteria cr, Authorization access) {
        // Copied into a new list, so adding access attributes leaves the accumulator's own
        // collection unchanged.
        final Collection<String> fields = Lists.newArrayList(acc.attributeNames());  
        if (access != null) { // also project the attributes the access filter relies on
            for (String contributor : (Collection<String>) access.getAttributeNames()) {
                // Access attributes are added only when absent, so [level, host] plus [host, app]
                // gives [level, host, app].
                if (!fields.contains(contributor)) {
                    fields.add(contributor);
                }
            }
        }
        final ProjectionList list = Projections.projectionList();
        for (String field : fields) {
            list.add(Projections.property(EventAttribute.toColumnName(field)));
        }
        cr.setProjection(list);
        return list;
    }
    
    public static DBObject toDocument(final Object[] cursor, ProjectionList columns) {
        final DBObject dbo = new BasicDBObject();
        for (int i = 0; i < cursor.length; i++) {
            try {
                // The projection's string form is used as the attribute name, and an MDC attribute
                // is stored under its MDC key.
                final String att = columns.getProjection(i).toString();
                if (EventAttribute.fromString(att).isMDC()) {
                    dbo.put(EventAttribute.toMongoColumn(ConfigKeys.toMdcKey(att)), cursor[i]);
                } else {
                    dbo.put(EventAttribute.toMongoColumn(att), cursor[i]);
                }
            } catch (Exception e) {
                // A column that fails is logged and left out, and the rest of the row is still
                // converted.
                LOG.error(e.getMessage(), e);
            }
        } // for
        return dbo;
    }
    
    public static List readLines(File file) {
        try {
            return readLines(file.getCanonicalPath());
        } catch (Exception e) {
            // Any failure, including a missing file, gives an empty list.
            return Lists.newArrayList();
        }
    }
    
    public static List readLines(String fileName) {
        try {
            final List lines = Lists.newArrayList();
            // Reads in the platform's default charset.
            final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
            try {
                String line = null;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    // Lines are trimmed first, so an indented '#' line also counts as a comment;
                    // blank lines are dropped.
                    if (!line.startsWith("#") && line.length() > 0) {
                        lines.add(line);
                    }
                }
            } finally {
                br.close();
            }
            return lines;
        } catch (Throwable t) {
            // Failures, checked ones included, propagate unwrapped.
            throw sneakyThrow(t);
        }
    }

    // rethrows the throwable as it is, without declaring or wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased and never checked at runtime. The RuntimeException return type
        // only lets callers write throw before the call, so the compiler sees that path end.
        throw (T) t;
    }

}
