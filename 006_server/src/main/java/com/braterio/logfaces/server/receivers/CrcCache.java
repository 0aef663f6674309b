/*
 * Keeps fingerprints of imported files (Crc records with head, tail and seek) in a disk-backed
 * BigArray, so that content seen before can be recognized and a grown file can resume where it
 * stopped. One instance is created lazily and shared. initialize must run before find, add or
 * cleanup, because it opens the array under location, which defaults to ".". add appends
 * serialized records and trims the oldest ones, and find scans the records from oldest to newest.
 */
package com.braterio.logfaces.server.receivers;

import com.bluejeans.common.bigqueue.BigArray;
import com.braterio.logfaces.server.core.Initializable;

import java.io.IOException;

import org.apache.commons.lang.SerializationUtils;
import org.apache.log4j.Logger;

public class CrcCache implements Initializable {
	
	private static CrcCache instance;
	private Logger log = Logger.getLogger(getClass());
	
	private BigArray cache;
	private boolean initialized;
	
	private String location;
	/**
	 * initialize replaces this with the system property value, or 1000 when the property is unset;
	 * setMaxSize also changes it.
	 */
	private long maxSize = 10000;
	
	private CrcCache() { }
	
	public static CrcCache getInstance() {
		if(instance == null) {
			instance = new CrcCache();
		}
		return instance;
	}
	
	@Override
	public void initialize() throws Exception {
		// A second call does nothing, so every receiver sharing the instance may call it.
		if(initialized) return;
		
		if(location == null) {
			location = ".";
		}
		
		try {
			// A value that does not parse as an int is ignored and the current maxSize is kept.
			maxSize = Integer.parseInt(System.getProperty("com.braterio.logfaces.dzone.crcCacheSize", "1000"));
		} catch(Exception e) { }
		
		cache = new BigArray(location, "dzcache");
		log.info(String.format("crc cache initialized, size=%d", cache.size()));
		initialized = true;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void restart() throws Exception {
		terminate();
		initialize();
	}
	
	@Override
	public void terminate() {
		try {
			cache.close();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		initialized = false;
	}
	
	public void cleanup() {
		try {
			cache.removeAll();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * An exact head and tail match means the content was fully imported, so seek is set to -1. A
	 * record with the same head but another tail is a grown file, and the newest such record wins
	 * so its seek is the resume point. Without a match the result is a new Crc with seek 0. Any
	 * read or deserialize error ends the scan quietly with what was found so far.
	 */
	public Crc find(long head, long tail) {
		Crc lastAppend = null;
		
		try {
			long tailIndex = cache.getTailIndex();
			for(long i = tailIndex; i < tailIndex + cache.size(); i++) {
				byte[] bytes = cache.get(i);
				Crc crc = (Crc) SerializationUtils.deserialize(bytes);
				if(crc.getHead() == head && crc.getTail() == tail) {
					crc.setSeek(-1);
					return crc;
				}
				if(crc.getHead() == head && crc.getTail() != tail) {
					lastAppend = crc;
				}
			}
		} catch(Exception e) { }
		
		return lastAppend != null ? lastAppend : new Crc(head, tail, 0L);
	}
	
	public void add(Crc crc) {
		try {
			byte[] bytes = SerializationUtils.serialize(crc);
			long index = cache.append(bytes);
			// This drops entries before index - maxSize: with maxSize 1000 and append index 1500,
			// entries below 500 go.
			if(cache.size() > maxSize) {
				cache.removeBeforeIndex(index - maxSize);
			}
			// Each added record is flushed to disk at once.
			cache.flush();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	public String getLocation() {
		return location;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public long getSize() {
		// Before initialize, cache is null, so 0 is returned instead.
		if(!initialized) return 0;
		return cache.size();
	}
	
	public long getMaxSize() {
		return maxSize;
	}
	
	public void setMaxSize(long max) {
		this.maxSize = max;
	}
	
}
