/*
 * Counts events per fixed time window. The constructor builds one StatVO counter for each
 * step-sized window from start through end. Each record method reads only the event timestamp,
 * converts it to milliseconds and maps it to a window index in bucketFor, then increments that
 * window's counter. Events outside the windows are ignored. getStats returns the bucket list
 * itself, so the counters keep changing if more records arrive later.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Computes the count for exceptions by time period
 */
public class ExceptionTimeStat implements Distribution {
    private long start;
    private long step;

    /**
     * Holds StatVO windows ordered by start time; the list index is the window number that
     * bucketFor computes.
     */
    private List/* StatVO */ buckets = new ArrayList();

    public ExceptionTimeStat(long start, long end, long step) {
        // create the buckets
        this.start = start;
        this.step = step;
        long curr = start;
        // For start=0, end=10000 and step=5000 this builds windows starting at 0, 5000 and 10000.
        // The last window covers 10000 to 15000, so it reaches past end. step is expected to be
        // positive.
        while (curr <= end) {
            StatVO vo = new StatVO();
            vo.setT1(curr);
            vo.setT2(curr + step);
            vo.setCategory(StatCategory.exception);
            vo.setProjection(StatCategory.exception.toString());
            buckets.add(vo);
            curr += step;
        }
    }

    @Override
    public Collection columns() {
        return Lists.newArrayList(EventAttribute.loggerTimeStamp.name(), EventAttribute.thrown.name());
    }

    @Override
    public void recordArray(Object[] values) {
        if (values == null || values.length < 1 || values[0] == null) {
            return;
        }

        // A null from bucketFor means the timestamp fell outside every window, and the event is
        // not counted.
        StatVO out = bucketFor(MiscUtils.toMillis(values[0]));
        if (out != null) {
            out.increment();
        }
    }

    @Override
    public void recordDbObject(DBObject dbObject) {
        StatVO out = bucketFor(MiscUtils.toMillis(dbObject.get(EventAttribute.loggerTimeStamp.toMongoColumn())));
        if (out != null) {
            out.increment();
        }
    }

    @Override
    public void recordRow(FieldValueList row) {
        // BigQuery timestamps are in microseconds; dividing by 1000 matches the millisecond window
        // bounds.
        StatVO out = bucketFor(row.get(EventAttribute.loggerTimeStamp.toMongoColumn()).getTimestampValue() / 1000);
        if (out != null) {
            out.increment();
        }
    }

    @Override
    public List getStats() {
        return buckets;
    }


    private StatVO bucketFor(long ts) {
        // For start=0, step=5000 and ts=12000, the index is 2. Integer division truncates toward
        // zero, so ts=-3000 gives index 0 and lands in the first window.
        long index = (ts -start) / step;
        if (index >= 0 && index < buckets.size()) {
            Object o = buckets.get((int) index);
            return (StatVO) o;
        }
        return null;
    }


}
