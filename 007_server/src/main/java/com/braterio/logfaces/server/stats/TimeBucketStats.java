/*
 * Counts events into consecutive fixed-width time buckets that are laid out once by the
 * constructor and later filled by any of the three record methods. Each record method pulls the
 * logger timestamp out of its row format, converts it to milliseconds and hands it to findBucket,
 * which maps it to a list index by integer division. stats returns the same bucket list that the
 * record methods keep incrementing.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.util.Util;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TimeBucketStats implements StatAccumulator {
  private long startTime;
  private long interval;
  private List buckets = new ArrayList<>();

  public TimeBucketStats(long from, long to, long timeInterval) {
    this.startTime = from;
    this.interval = timeInterval;

    // Buckets start at from and step by interval while the start is at most to, so the last bucket
    // can run past to: from=0, to=100, interval=30 gives starts 0, 30, 60 and 90, and the last
    // bucket ends at 120.
    for (long nextTime = from; nextTime <= to; nextTime += interval) {
      StatVO stats = new StatVO(); //bucket
      stats.setT1(nextTime);
      stats.setT2(nextTime + interval);
      stats.setCategory(StatCategory.exception);
      stats.setProjection(StatCategory.exception.toString());
      buckets.add(stats);
    }
  }

  @Override
  public Collection attributeNames() {
    // The order matters: the array form of record reads the timestamp from position 0.
    return Lists.newArrayList(EventAttribute.loggerTimeStamp.name(), EventAttribute.thrown.name());
  }

  @Override
  public void record(Object[] values) {
    if (values==null || values.length<1) return;
    if (values[0] == null) return;
    long timeStamp = Util.toMillis(values[0]);

    StatVO bucket = findBucket(timeStamp);
    if (bucket != null) bucket.increment();
  }

  @Override
  public void record(DBObject values) {
    Object time = values.get(EventAttribute.loggerTimeStamp.toMongoColumn());
    long millis = Util.toMillis(time);
    StatVO bucket = findBucket(millis);
    if (bucket != null) bucket.increment();
  }
  @Override
  public void record(FieldValueList values) {
    // The BigQuery timestamp value is in microseconds since the epoch, so dividing by 1000 gives
    // the milliseconds the buckets use.
    long millis = values.get(EventAttribute.loggerTimeStamp.toMongoColumn()).getTimestampValue() / 1000;
    StatVO bucket = findBucket(millis);
    if (bucket != null) bucket.increment();
  }

  @Override
  public List stats() {
    return buckets;
  }

  private StatVO findBucket(long time) {
    // With startTime 0 and interval 30, a time of 95 gives index 3, the bucket covering 90 to 120;
    // indices at or beyond the list size return null and the event is not counted.
    long index = (time - startTime) / interval;
    if (index < 0 || index >= buckets.size()) return null;
    return (StatVO) buckets.get((int) index);
  }
}
