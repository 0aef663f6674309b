/*
 * Counts events per combination of time window and log level. The constructor pre-builds, for each
 * step-sized window, a map from every LfsLevel to its own StatVO counter. Each record method reads
 * a timestamp and an integer level code, converts the code with LfsLevel.toLevel, and increments
 * the matching counter found by bucketFor. getStats flattens the grid into one list, sorted by
 * window and then by the order of LfsLevel.toList. A step of zero or less collapses the grid to a
 * single window that takes every event.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Computes the stats for time/level combinations
 */
public class LevelTimeStat implements Distribution {

    /**
     * Window origin; bucketFor subtracts it from each timestamp before dividing by step.
     */
    private long start;
    //rrsolution of each bucket in millis
    private long step;
    List/* <Map <Level,StatVO>> */ buckets = new ArrayList();

    public LevelTimeStat(long start,long end , long step){
        this.start = start;
        this.step = step;
        // create the buckets
        long curr = start;
        while (curr <= end) {
            // Each window gets one counter per level, so a window with no events still reports a
            // zero for every level.
            Map levelMap = new HashMap();
            for (LfsLevel level : LfsLevel.toList()) {
                StatVO vo = new StatVO();
                vo.setT1(curr);
                vo.setT2(curr+step);
                vo.setCategory(StatCategory.level);
                vo.setProjection(level.toString());
                levelMap.put(level,vo);
            }
            buckets.add(levelMap);
            curr += step;
            // With a step that is not positive, curr never passes end, so the loop
            // stops after the first bucket.
            if (step <= 0){
                break;
            }
        }
    }

    @Override
    public Collection columns() {
        return Lists.newArrayList(EventAttribute.loggerTimeStamp.name(),EventAttribute.loggerLevel.name());
    }

    @Override
    public void recordArray(Object[] values) {
        if (values == null || values.length < 2 || values[0] == null || values[1] == null) {
            return;
        }
        // The level must arrive as an Integer code; any other type throws ClassCastException here.
        StatVO out = bucketFor(MiscUtils.toMillis(values[0]),LfsLevel.toLevel(((Integer)values[1]).intValue()));
        if (out != null){
            out.increment();
        }
    }

    @Override
    public void recordDbObject(DBObject dbObject) {
        // MongoDB stores the level as an Integer code, which is cast and converted in the same way
        // as in recordArray.
        StatVO out = bucketFor(MiscUtils.toMillis(dbObject.get(EventAttribute.loggerTimeStamp.toMongoColumn())),LfsLevel.toLevel(((Integer)dbObject.get(EventAttribute.loggerLevel.toMongoColumn())).intValue()));
        if (out != null){
            out.increment();
        }
    }

    @Override
    public void recordRow(FieldValueList row) {
        // The timestamp is turned from microseconds into milliseconds, and the NUMERIC level value
        // is narrowed to int before the level lookup.
        StatVO out = bucketFor(row.get(EventAttribute.loggerTimeStamp.toMongoColumn()).getTimestampValue() / 1000,LfsLevel.toLevel(row.get(EventAttribute.loggerLevel.toMongoColumn()).getNumericValue().intValue()));
        if (out != null) {
            out.increment();
        }
    }

    @Override
    public List getStats() {
        List result = new ArrayList();
        // The outer loop runs over windows in time order and the inner loop over levels, so the
        // output for window 0 lists every level before window 1 starts.
        for (Object value : buckets) {
            Map map = (Map) value;
            for (Object o : LfsLevel.toList()) {
                LfsLevel level = (LfsLevel) o;
                StatVO val = (StatVO) map.get(level);
                // A level with no counter in the map is left out rather than reported as null.
                if (val != null) {
                    result.add(val);
                }
            }
        }
        return result;
    }

    private StatVO bucketFor(long ts, LfsLevel level) {
        // For start=0, step=60000 and ts=125000 the index is 2. A step of zero or less always
        // gives index 0, the single window built by the constructor.
        long index = step > 0 ? (ts - start) / step : 0;
        if (index >= 0 && index < buckets.size()) {
            Object o = buckets.get((int) index);
            // Returns null when the level is not a key of the window map, and the caller then
            // ignores the event.
            return (StatVO) ((Map) o).get(level);
        }
        return null;
    }

}
