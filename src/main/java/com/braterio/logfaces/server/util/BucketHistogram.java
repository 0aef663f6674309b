/*
 * Counts ascending values into consecutive buckets of one interval width each. The first value
 * fixes where the buckets start, and empty buckets fill any gaps: with interval 10, adding 100,
 * 105 and 137 gives {100:2, 110:0, 120:0, 130:1}.
 */
package com.braterio.logfaces.server.util;

import java.util.Map;
import java.util.TreeMap;

public class BucketHistogram {

	private Map buckets = new TreeMap();
	private long interval;
	private long lastKey = -1;
	
	public BucketHistogram(long interval) {
		this.interval = interval;
	}
	
	public void add(long value) {
		if (lastKey < 0) {
			buckets.put(value, 1L);
			lastKey = value;
			return;
		}
		if (value < lastKey + interval) { // same bucket
			Long v = (Long) buckets.get(lastKey);
			buckets.put(lastKey, ++v);
		}
		else { // create an empty bucket(s) in between
			do {
				lastKey = lastKey + interval;
				buckets.put(lastKey, 0L);
			} while (lastKey + interval <= value);
			buckets.put(lastKey, 1L); // and put new value
		}
	}
	
	public Map getBuckets() {
		return buckets;
	}
}
