/*
 * Perspective with a set of numbered filters that counts how many events each filter accepts. It
 * writes every event matched by at least one filter to an object file, named after the
 * perspective, in the temp directory. dispatch and reset set a ready flag, and collectCounters
 * waits for it, copies the counter values and clears it. readEvents replays the file through one
 * filter. Filters and counters share keys, and setFilters keeps both maps in step.
 */
package com.braterio.logfaces.server.alerts;

import com.braterio.logfaces.server.config.LfsEnvironment;
import com.braterio.logfaces.server.util.ObjectFile;
import com.braterio.logfaces.server.vo.CounterVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FilePerspective extends AbstractPerspective {
	private Logger logger = Logger.getLogger(getClass());
	private Map filters;
	private Map counters;
	private boolean ready;
	private ObjectFile store;
	private int count;
	private int threshold;

	public FilePerspective(String name, Map newFilters) {
		super(name);
		threshold = 10000;
		filters = new HashMap();
		counters = new HashMap();
		store = new ObjectFile(new File(LfsEnvironment.getTempDir()
				+ File.separator + name));
		setFilters(newFilters);
		logger.debug("created: " + name);
	}

	public void stop() {
		try {
			store.destroy();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		super.stop();
	}

	/**
	 * Checks ready once a second and returns null if the timeout passes first, e.g. seconds = 5
	 * gives about five checks. An interrupt ends the wait and returns the current counts anyway.
	 * The result maps each filter key to its counter value.
	 */
	public Map collectCounters(long seconds) {
		// wait until new counts are available or the timeout expires
		long timeToQuit = System.currentTimeMillis() + seconds * 1000L;
		do {
			if (isReady())
				break;
			if (System.currentTimeMillis() > timeToQuit)
				return null;
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				break;
			}
		} while (true);
		HashMap counterMap;
		synchronized (this) {
			counterMap = new HashMap();
			Iterator iter = counters.keySet().iterator();
			do {
				if (!iter.hasNext())
					break;
				int key = ((Integer) iter.next()).intValue();
				counterMap.put(Integer.valueOf(key),
						((CounterVO) counters.get(Integer.valueOf(key)))
								.getValue());
			} while (true);
			setReady(false);
		}
		return counterMap;
	}

	/**
	 * Every filter is rebuilt from newFilters, but existing counters are kept for keys still
	 * present, so their counts survive a settings change. Keys absent from newFilters are
	 * collected first, then removed from both maps, so filters is not changed while being
	 * iterated.
	 */
	public synchronized void setFilters(Map newFilters) {
		for (Iterator iter = newFilters.keySet().iterator(); iter.hasNext();) {
			int key = ((Integer) iter.next()).intValue();
			PerspectiveFilter filter = new PerspectiveFilter();
			filter.setSettings((PerspectiveSettingsVO) newFilters.get(Integer
					.valueOf(key)));
			filters.put(Integer.valueOf(key), filter);
			if (counters.get(Integer.valueOf(key)) == null)
				counters.put(Integer.valueOf(key), new CounterVO(key));
		}

		List list = new ArrayList();
		for (Iterator iter = filters.keySet().iterator(); iter.hasNext();) {
			int key = ((Integer) iter.next()).intValue();
			if (!newFilters.containsKey(Integer.valueOf(key)))
				list.add(Integer.valueOf(key));
		}

		for (Iterator iter = list.iterator(); iter.hasNext();) {
			int key = ((Integer) iter.next()).intValue();
			filters.remove(Integer.valueOf(key));
			counters.remove(Integer.valueOf(key));
		}

	}

	/**
	 * The loop's update clause resets each counter just fetched, and ready is set so a waiting
	 * collectCounters sees the zeroed counts.
	 */
	public synchronized void reset() {
		CounterVO counterVO;
		for (Iterator iter = counters.values().iterator(); iter.hasNext(); counterVO
				.reset())
			counterVO = (CounterVO) iter.next();

		try {
			store.destroy();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		count = 0;
		setReady(true);
	}

	public synchronized List readEvents(int key) throws IOException {
		List list = new ArrayList();
		PerspectiveFilter filter = (PerspectiveFilter) filters
				.get(Integer.valueOf(key));
		if (filter == null)
			return list;
		// A count of zero means nothing was written since the last reset, so the file is not
		// opened.
		if (count == 0)
			return list;
		store.openReader();
		Object event;
		do {
			event = store.read();
			if (event == null)
				break;
			if (filter.accepts((LoggingEventVO) event))
				list.add(event);
		} while (true);
		return list;
	}

	protected synchronized void dispatch(LoggingEventVO event) {
		boolean wasHit = false;
		for (Iterator iter = filters.keySet().iterator(); iter.hasNext();) {
			int key = ((Integer) iter.next()).intValue();
			PerspectiveFilter filter = (PerspectiveFilter) filters.get(Integer
					.valueOf(key));
			if (filter.accepts(event)) {
				((CounterVO) counters.get(Integer.valueOf(key))).count(1);
				try {
					// the event is stored only once, even if several filters accept it
					if (!wasHit) {
						store.write(event);
						// With threshold 10000, the 10001st write triggers reset, which deletes
						// the file together with that event.
						if (++count > threshold)
							reset();
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				wasHit = true;
			}
		}

		if (wasHit)
			setReady(true);
	}

	/**
	 * Every event passes while any filter exists; the per-filter test happens in dispatch on the
	 * dispatcher thread.
	 */
	protected synchronized boolean accepts(LoggingEventVO loggingeventvo) {
		return filters.size() > 0;
	}

	public synchronized boolean isReady() {
		return ready;
	}

	public synchronized void setReady(boolean newReady) {
		ready = newReady;
	}
}
