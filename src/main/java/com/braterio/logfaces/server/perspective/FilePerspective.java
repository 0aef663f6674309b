/*
 * Counts and stores events that match any of a set of numbered criteria filters. Each dispatched
 * event is checked against every filter, and each match increments that filter's counter. A
 * matching event is appended once to a file store in the temp directory named after the
 * perspective, and the loaded flag is set. snapshotCounters waits for that flag, reads all
 * counters and clears it, while queryEvents rereads the stored events for one filter. After more
 * than 10000 writes, reset zeroes the counters and closes the store.
 */
package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.util.FileEventStore;
import com.braterio.logfaces.server.vo.FilterCounter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilePerspective extends AbstractPerspective {

	private Logger logger= LogManager.getLogger(getClass());
	private Map filters;
	private Map counters;
	/**
	 * Kept apart from the base accessFilter, which stays null here; the overridden accepts
	 * consults this one.
	 */
	private AccessFilter accessFilter2;
	private boolean loaded;
	private FileEventStore fileStore;
	private int writeCount;
	/**
	 * The 10001st write since the last reset triggers reset.
	 */
	private int flushThreshold=10000;

	public FilePerspective(String name, Map filters,
			AccessFilter accessFilter) {
		super(name);
		this.filters=new HashMap();
		this.accessFilter2=accessFilter;
		this.counters=new HashMap();
		this.fileStore=new FileEventStore(new File(EnvironmentPaths.getTempDir()+File.separator+name));
		this.router=EventRouter.getInstance();
		updateFilters(filters);
		logger.debug("created: "+name);
	}

	@Override
	public void stop(){
		try {
			fileStore.close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		super.stop();
	}

	/**
	 * Polls once per second until loaded is set, e.g. a 5-second timeout allows about five polls
	 * before returning null. An interrupt ends the wait and takes the snapshot anyway. Clearing
	 * loaded makes the next call wait for a new match or reset.
	 */
	public Map snapshotCounters(long timeoutSeconds){
		long timelimit=System.currentTimeMillis()+timeoutSeconds*1000;

		while(!isLoaded()){
			if(System.currentTimeMillis()>timelimit)
				return null;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignore) {
				break;
			}
		}

		synchronized(this){
		Map res=new HashMap();
		for(Iterator iter=counters.keySet().iterator(); iter.hasNext();){
			int filterId=(Integer)iter.next();
			res.put(filterId, ((FilterCounter)counters.get(filterId)).getCount());
		}
		setLoaded(false);

		return res;
		}
	}

	/**
	 * Adds or replaces each given filter after preparing it and keeps existing counters for known
	 * ids. Ids absent from the new map are dropped afterwards, collected first so the key set is
	 * not changed while it is being iterated.
	 */
	public synchronized void updateFilters(Map filters) {
		for(Iterator iter=filters.keySet().iterator(); iter.hasNext();){
			int filterId=(Integer)iter.next();
			CriteriaFilter filter=(CriteriaFilter)filters.get(filterId);  
			filter.prepare();
			this.filters.put(filterId, filter);
			if(counters.get(filterId)==null)
				counters.put(filterId, new FilterCounter(filterId));
		}

		List toDrop=new ArrayList();
		for(Iterator iter=this.filters.keySet().iterator(); iter.hasNext();){
			int filterId=(Integer)iter.next();
			if(! filters.containsKey(filterId))
				toDrop.add(filterId);
		}
		for(Iterator iter=toDrop.iterator(); iter.hasNext();){
			int filterId=(Integer)iter.next();
			this.filters.remove(filterId);
			counters.remove(filterId);
		}
	}

	/**
	 * Setting loaded lets a waiting snapshot return the zeroed counters at once, and writeCount 0
	 * makes queryEvents return nothing until the next write.
	 */
	public synchronized void reset() {
		for(Iterator iter=counters.values().iterator(); iter.hasNext();)
			((FilterCounter)iter.next()).reset();
		try {
			fileStore.close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		writeCount=0;
		setLoaded(true);
	}

	public synchronized List queryEvents(int filterId) throws IOException{
		List found=new ArrayList();
		CriteriaFilter filter=(CriteriaFilter)filters.get(filterId);
		// An unknown filter id or no writes since the last reset gives an empty list without
		// opening the store.
		if(filter==null || writeCount==0)
			return found;
		
		fileStore.open();
		LogEvent event;
		while((event=(LogEvent)fileStore.read())!=null){
			if(filter.qualify(event))
				found.add(event);
		}
		return found;
	}

	@Override
	public synchronized void handleEvent(LogEvent event) {
		boolean accepted=false;
		for(Iterator iter=filters.keySet().iterator(); iter.hasNext();){
			int filterId=(Integer)iter.next();
			CriteriaFilter filter=(CriteriaFilter)filters.get(filterId);
			// Every matching filter is counted, even though the event is written only once.
			if(filter.qualify(event)){
				((FilterCounter)counters.get(filterId)).add(1);
				try {
					// the event is stored once, even if several filters match it
					if(! accepted){
						fileStore.append(event);
						// reset inside the loop also zeroes counters already incremented for this
						// event; later matching filters still count it.
						if(++writeCount>flushThreshold)
							reset();
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				accepted=true;
			}
		}
		if(accepted)
			setLoaded(true);
	}

	@Override
	public synchronized boolean accepts(LogEvent event) {
		if(accessFilter2!=null && ! accessFilter2.accepts(event))
			return false;
		// With no filters nothing is queued, so the dispatcher never sees events.
		return filters.size()>0;
	}

	public synchronized boolean isLoaded() {
		return loaded;
	}

	public synchronized void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

}
