/*
 * Counts events in fixed-width time buckets, each keyed by its start time in a sorted map. The
 * first recorded time becomes the origin, and later buckets fall at whole multiples of interval
 * after it, so gaps show up as zero-count entries.
 */
package com.braterio.logfaces.server.util;

import java.util.Map;
import java.util.TreeMap;

public class TimeBucketCounter
{
    private Map buckets = new TreeMap();
    private long interval;
    private long currentBucket = -1L;

    public TimeBucketCounter(long interval_)
    {
        interval = interval_;
    }

    /**
     * Example with interval 10: record(100) gives {100=1} and record(105) gives {100=2}. Then
     * record(127) adds 110=0 and 120=0 and sets 120=1. A time earlier than the current bucket is
     * counted in the current bucket.
     */
    public void record(long time)
    {
        if (currentBucket < 0)
        {
            buckets.put(time, 1L);
            currentBucket = time;
        }
        else
        if (time < currentBucket + interval)
        {
            long count = (Long) buckets.get(currentBucket);
            buckets.put(currentBucket, count + 1);
        }
        else
        {
            do
            {
                currentBucket += interval;
                buckets.put(currentBucket, 0L);
            }
            while (currentBucket + interval <= time);
            
            buckets.put(currentBucket, 1L);
        }
    }

    /**
     * Returns the live map, so later records show through it and changes made through it affect
     * the counts.
     */
    public Map getBuckets()
    {
        return buckets;
    }

}
