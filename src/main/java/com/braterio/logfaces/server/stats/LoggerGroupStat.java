/*
 * Counts events by named group of logger names. The query parameters supply a map from group name
 * to a list of name prefixes. Each record method extracts a timestamp and a logger name and calls
 * the overridden addSample. That method finds the first group with a prefix the name starts with
 * and passes the group name, not the logger name, on to the inherited addSample. Matches are
 * cached per logger name, so repeated loggers skip the prefix scan.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.QueryParams;
import com.braterio.logfaces.server.util.MiscUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This will compute the stats for logger groups
 *
 */
public class LoggerGroupStat extends BaseStat {
    /**
     * Maps each group name (String) to a List of String prefixes.
     */
    private Map groups;
    /**
     * Maps a logger name to the group it matched. Names that match no group are never stored, so
     * they are scanned again on every event.
     */
    private Map matchCache;

    public LoggerGroupStat(QueryParams pars) {
        super(pars);
        groups = pars.getComponents();
        matchCache = Maps.newHashMap();
    }

    @Override
    public void recordArray(Object[] values) {
        if (values == null || values.length < 2 || values[0] == null || values[1] == null) {
            return;
        }
        addSample(MiscUtils.toMillis(values[0]), values[1].toString());
    }

    @Override
    public void recordDbObject(DBObject dbObject) {
        final long ts = MiscUtils.toMillis(dbObject.get(EventAttribute.loggerTimeStamp.toMongoColumn()));
        String logger = dbObject.get(EventAttribute.loggerName.toMongoColumn()).toString();
        addSample(ts, logger);
    }

    @Override
    public void recordRow(FieldValueList row) {
        final FieldValue f1 = row.get(EventAttribute.loggerTimeStamp.toMongoColumn());
        // Rows without a timestamp field are skipped.
        if (f1 == null) {
            return;
        }
        // Microseconds are turned into milliseconds.
        long ts = f1.getTimestampValue() / 1000;
        final FieldValue f2 = row.get(EventAttribute.loggerName.toMongoColumn());
        if (f2.isNull()) {
            return;
        }
        addSample(ts, f2.getStringValue());
    }

    @Override
    public Collection columns() {
        return Lists.newArrayList(EventAttribute.loggerTimeStamp.name(), EventAttribute.loggerName.name());
    }

    @Override
    protected void addSample(long ts,String loggerName) {
        // A cached name goes straight to its group without scanning the prefixes again.
        if (matchCache.containsKey(loggerName)){
            super.addSample(ts,(String)matchCache.get(loggerName));
            return;
        }
        // When prefixes of several groups overlap, the first group in keySet iteration order wins,
        // and that choice is then fixed in the cache.
        for (Object o : groups.keySet()) {
            String group = (String) o;
            for (Object o1 : (List) groups.get(group)) {
                String match = (String) o1;
                // Matching is a plain prefix test. For example, the prefix "com.acme" matches both
                // "com.acme.db.Pool" and "com.acmetools.X".
                if (loggerName.startsWith(match)) {
                    super.addSample(ts, group);
                    matchCache.put(loggerName,group);
                    return;
                }
            }
        }
    }

}
