/*
 * Keeps a disk-backed BigArray named "dzcache" of serialized TimeWindow records, each holding a
 * start and end checksum, so a drop zone can tell whether a file matches one it has already seen.
 * The single shared instance comes from getInstance, and initialize must run before the other
 * methods touch the array. addRecord appends a record and trims the oldest entries past cacheSize.
 * findRecord deserializes the stored records from oldest to newest and compares their start and
 * end values.
 */
package com.braterio.logfaces.server.ingest2;

import com.bluejeans.common.bigqueue.BigArray;
import com.braterio.logfaces.server.core.Lifecycle;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CrcCache implements Lifecycle {
    
    private static CrcCache instance;
    private Logger logger = LogManager.getLogger(getClass());
    private BigArray cache;
    private boolean initialized;
    private String path;
    /**
     * Bound on stored records. initialize replaces it with the crcCacheSize system property, or
     * 1000 when that property is unset; an unparsable value keeps the current one.
     */
    private long cacheSize = 10000;
    
    private CrcCache() {
    }
    
    public static CrcCache getInstance() {
        if (instance == null) {
            instance = new CrcCache();
        }
        return instance;
    }
    
    @Override
    public void initialize() {
        // Repeated calls do nothing; restart works only because shutdown clears this flag first.
        if (initialized) {
            return;
        }
        // A path given through setPath before initialize wins over the lfs.home system property.
        if (path == null) {
            path = String.format(System.getProperty("lfs.home"));
        }
        try {
            cacheSize = Integer.parseInt(System.getProperty("com.braterio.logfaces.dzone.crcCacheSize", "1000"));
        } catch (Exception ignored) {
        }
        cache = new BigArray(path, "dzcache");
        logger.info(String.format("crc cache initialized, size=%d", cache.size()));
        initialized = true;
    }
    
    @Override
    public boolean isInitialized() {
        return initialized;
    }
    
    @Override
    public void restart() {
        shutdown();
        initialize();
    }
    
    @Override
    public void shutdown() {
        if (!initialized) {
            return;
        }
        try {
            cache.close();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        initialized = false;
    }
    
    public void clear() {
        if (!initialized) {
            return;
        }
        try {
            cache.removeAll();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
    
    // exact match on both checksums wins; otherwise the last record with the same head checksum, else a new record
    public TimeWindow findRecord(long start, long end) {
        TimeWindow partial = null;
        try {
            final long tailIndex = cache.getTailIndex();
            // Indices run from the tail for size() entries, oldest to newest, so the partial match
            // kept is the newest one. For example, with stored (A,B) and (A,C), a query for (A,D)
            // yields (A,C).
            for (long index = tailIndex; index < tailIndex + cache.size(); index++) {
                byte[] bytes = cache.get(index);
                TimeWindow record = (TimeWindow) SerializationUtils.deserialize(bytes);
                if (record.getStart() == start && record.getEnd() == end) {
                    // The record is a fresh deserialized copy, so marking elapsed as -1 changes
                    // only the returned object, not the stored entry.
                    record.setElapsed(-1L);
                    return record;
                } else if (record.getStart() == start && record.getEnd() != end) {
                    partial = record;
                }
            }
        } catch (Exception ignored) {
        }
        // A scan that fails, including one made before initialize, falls through to here with
        // whatever partial match it found so far.
        return partial != null ? partial : new TimeWindow(start, end, 0);
    }
    
    public void addRecord(TimeWindow window) {
        try {
            byte[] bytes = SerializationUtils.serialize(window);
            long appendIndex = cache.append(bytes);
            // Entries with an index below appendIndex - cacheSize are removed, which keeps the
            // newest ones. flush then writes the change to disk. Failures are only logged.
            if (cache.size() > cacheSize) {
                cache.removeBeforeIndex(appendIndex - cacheSize);
            }
            cache.flush();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
    
    public String getPath() {
        return path;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    public long getSize() {
        // Before initialize or after shutdown, the size is reported as 0 without touching the
        // array.
        if (!initialized) {
            return 0;
        }
        return cache.size();
    }
    
    public long getCacheSize() {
        return cacheSize;
    }
    
    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }
}
