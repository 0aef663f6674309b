/*
 * Static helpers for the query code. They close a Hibernate session together with its cursor and
 * output writer, and coerce filter condition values to the types the event columns hold. They also
 * put a time window on a MongoDB query, list the columns a stats query needs, turn a result row
 * into a MongoDB document, and read non-comment lines from a file.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;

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
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;

public class QueryHelper {

    private final static Logger logger = LogManager.getLogger(QueryHelper.class);

    /**
     * Cleans up in a fixed order of writer, cursor, then session, each in its own try so a failure
     * is logged and the next step still runs. The session is typed Object so either a Session or a
     * StatelessSession fits; an active transaction is committed before the session is closed, and
     * any other object type is left untouched.
     */
    public static void closeSession(Object session, ScrollableResults cursor, Writer writer) {

        try {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        if (session != null) {

            if (session instanceof Session) {

                Session hsession = (Session) session;
                Transaction tx = hsession.getTransaction();

                if (tx != null && tx.isActive()) {
                    try {
                        tx.commit();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                try {
                    hsession.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                return;
            }

            if (session instanceof StatelessSession) {

                StatelessSession ssession = (StatelessSession) session;
                Transaction tx = ssession.getTransaction();

                if (tx != null && tx.isActive()) {
                    try {
                        tx.commit();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                try {
                    ssession.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                return;
            }
        }
    }

    /**
     * Coerces by attribute: a null value becomes an empty string. loggerLevel becomes an int level
     * (Integer as is, LfsLevel via intLevel, a numeric string parsed, e.g. "30" to 30, anything
     * else looked up by its text with LfsLevel.toLevel). thrown becomes a Boolean, where a String
     * is true only for "true" in any case. A sequenceNumber string becomes a Long when it parses.
     * Other attributes and unparsable sequence numbers pass through unchanged.
     */
    public static Object toConditionValue(Condition condition) {

        Object dm = condition.getValue();

        if (dm == null) {
            return "";
        }

        if (EventAttribute.loggerLevel.name().equals(condition.getAttribute())) {

            if (dm instanceof Integer) {
                return dm;
            } else if (dm instanceof LfsLevel) {
                return ((LfsLevel) dm).intLevel();
            } else if (dm instanceof String) {
                try {
                    return Integer.parseInt(((String) dm).toString());
                } catch (NumberFormatException e) {
                }
            }

            LfsLevel level = LfsLevel.toLevel(dm.toString());
            dm = level.intLevel();
        } else if (EventAttribute.thrown.name().equals(condition.getAttribute())) {

            if (dm instanceof Boolean) {
                return dm;
            } else if (dm instanceof String) {
                dm = Boolean.parseBoolean(((String) dm).toString());
            }
        } else if (EventAttribute.sequenceNumber.name().equals(condition.getAttribute())) {

            if (dm instanceof String) {
                try {
                    dm = Long.parseLong(((String) dm).toString());
                } catch (NumberFormatException e) {
                }
            }
        }

        return dm;
    }

    /**
     * The query must already hold a DBObject under the timestamp column; that object gets
     * inclusive $gte and $lte bounds from the request interval, overwriting any bounds it had.
     */
    public static void applyTimeRange(DBObject query, QueryRequest params) {

        Date start = params.getInterval().getStart().toDate();
        Date end = params.getInterval().getEnd().toDate();
        DBObject eventDate = (DBObject) query.get(EventAttribute.loggerTimeStamp.toMongoColumn());

        eventDate.put("$gte", start);
        eventDate.put("$lte", end);
    }

    /**
     * Stats attributes come first, then access-filter attributes not already listed, before the
     * names are mapped to columns; e.g. stats [a, b] with filter [b, c] give the columns for a, b,
     * c in that order.
     */
    public static List collectColumns(com.braterio.logfaces.server.stats.StatsRequest stats, com.braterio.logfaces.server.access.AccessFilter accessFilter) {

        List columns = Lists.newArrayList(stats.getAttributes());

        if (accessFilter != null) {
            for (String name : (Collection<String>) accessFilter.getAttributes()) {
                if (!columns.contains(name)) {
                    columns.add(name);
                }
            }
        }

        List cols = Lists.newArrayList();

        for (String name : (List<String>) columns) {
            cols.add(EventAttribute.toColumnName(name));
        }

        return cols;
    }

    /**
     * Pairs row[i] with names[i]; MDC attributes are renamed with toMdcName before the Mongo
     * column is derived. A failure on one field, including a names list shorter than the row, is
     * logged and only that field is left out.
     */
    public static DBObject toMongoDocument(Object[] row, List names) {

        DBObject doc = new BasicDBObject();

        for (int i = 0; i < row.length; i++) {

            try {
                String name = (String) names.get(i);
                if (EventAttribute.fromString(name).isMDC()) {
                    String mdc = com.braterio.logfaces.server.conf.MdcAttributes.toMdcName(name);
                    doc.put(EventAttribute.toMongoColumn(mdc), row[i]);
                } else {
                    doc.put(EventAttribute.toMongoColumn(name), row[i]);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        return doc;
    }

    /**
     * Any failure, including a missing file, yields an empty list instead of an exception.
     */
    public static List readLines(File file) {

        try {
            return readLines(file.getCanonicalPath());
        } catch (Exception e) {
            return Lists.newArrayList();
        }
    }

    /**
     * Returns trimmed lines, skipping blank ones and those starting with #; the text is decoded
     * with the platform default charset. Read errors are rethrown unchanged through sneakyThrow,
     * and the finally block closes the reader whether or not reading finished.
     */
    public static List readLines(String file) {

        List list = Lists.newArrayList();
        BufferedReader br = null;
        String line = null;
        try {

            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            while ((line = br.readLine()) != null) {
                String trim = line.trim();
                if (trim.startsWith("#") || trim.length() <= 0) {
                    continue;
                }
                list.add(trim);
            }
            br.close();
        } catch (Throwable ioe) {
            throw sneakyThrow(ioe);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        return list;
    }

    /**
     * The cast to the erased type parameter lets a checked exception leave without a throws
     * clause; the RuntimeException return type only lets callers write throw sneakyThrow(e), since
     * the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
