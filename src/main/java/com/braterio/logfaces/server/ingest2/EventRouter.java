/*
 * Routes incoming log events through a single process-wide instance: onEvent applies the optional
 * pivot filter, counts the event and offers it to a bounded queue without waiting, passing it to
 * the overflow handler when the queue is full. One worker thread drains the queue and hands each
 * event to every registered listener. The inflow counters and rate figures are shared under the
 * instance monitor by onEvent, logInflowRate, getMetric and resetStatistics. start must run before
 * events arrive, because it creates the queue that onEvent and the worker use.
 */
package com.braterio.logfaces.server.ingest2;

import com.braterio.logfaces.server.core.DatabaseStats;
import com.braterio.logfaces.server.core.Detector;
import com.braterio.logfaces.server.core.EventSink;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Metric;
import com.braterio.logfaces.server.core.OverflowHandler;
import com.braterio.logfaces.server.core.PivotNode;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Main event dispatcher for incoming messages
 *
 * In case of overflow hands events to the overflow handler.
 */
public class EventRouter implements DatabaseStats, Lifecycle, Detector, EventSink {
	
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static EventRouter instance;
	private final Logger logger = LogManager.getLogger(getClass());
	private PivotNode filter;
	private List listeners; 
	/**
	 * Package-private so RouterWorker can read the queue and the running flag directly.
	 */
	BlockingQueue queue;
	/**
	 * Read only when start builds the queue, so a change made while running takes effect at the
	 * next start or restart.
	 */
	private int capacity = 1000;
	private Thread worker;
	boolean running;
	private OverflowHandler overflowHandler;
	// statistics
	private long inflowTotal = 0, inflowLast = 0, inflowAct = 0;
	private float rateAvg = 0, rateMax = 0; 
	/**
	 * Each timestamp marks the start of the window belonging to its counter.
	 */
	private long lastRateTime = System.currentTimeMillis(), actRateTime = System.currentTimeMillis();

	private EventRouter() {
		listeners = new CopyOnWriteArrayList();
	}
	
	public static synchronized EventRouter getInstance() {
		if (instance == null) instance = new EventRouter();
		return instance;
	}
	
	// Lifecycle
	
	public void start() {
		if (running) return;
		// A new queue is built on every start, and the fairness flag serves blocked producers in
		// arrival order.
		queue = new ArrayBlockingQueue(capacity, true);
		if (overflowHandler != null) {
			overflowHandler.start();
		}
		// running is set before the thread starts so the worker loop does not see false and exit
		// at once.
		worker = new Thread(new RouterWorker(this), "lfs-router");
		running = true;
		worker.start();
		logger.info("router is ready to dispatch events");
	}
	
	public void stop() {
		if (!running) return;
		// Cleared before the interrupt, so a worker woken out of take leaves its loop instead of
		// waiting again.
		running = false;
		worker.interrupt();
		// Listeners do not survive a stop; after restart they must register again.
		listeners.clear();
		if (overflowHandler != null) overflowHandler.stop();
		logger.info("router terminated");
		queue.clear();
	}
	
	public void restart() {
		stop();
		start();
	}
	
	public boolean isActive() {
		return running;
	}

	public String getName() {
		return "lfs-router";
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int value) {
		capacity = value;
	}
	
	public void onStart() {
	}

	public void onStop() {
	}

	public void setCriteria(CriteriaFilter crit) {
	}

	public CriteriaFilter getFilter() {
		return null;
	}

	public boolean isFiltered() {
		return false;
	}
	
	public OverflowHandler getOverflowHandler() {
		return overflowHandler;
	}

	public void setOverflowHandler(OverflowHandler handler) {
		this.overflowHandler = handler;
	}

	/**
	 * 
	 * Applies filter to event by one of server filters
	 * 
	 * @param event
	 * @return true if the event passes the filters 
	 *
	 */
	public boolean passesFilter(LogEvent event) {
		// With no pivot node set, every event passes.
		return filter == null ? true : filter.handle(event);
	}
	

	
	/**
	 * Counts an event that passes the filter and queues it for the listeners;
	 * when the queue is full the event goes to the overflow handler.
	 * 
	 * @param event
	 *            Log event object to route.
	 */
	public synchronized void onEvent(LogEvent event) {
		// Events that arrive while stopped or are rejected by the filter are not counted in any
		// statistic.
		if (!running || !passesFilter(event)) return;			
		try {
			inflowLast++;
			inflowAct++;
			inflowTotal++;
			// A zero timeout makes this return at once; when the queue is full and no overflow
			// handler is set, the event is not routed.
			if (!queue.offer(event, 0, TimeUnit.MILLISECONDS)) {
				if (overflowHandler != null) {
					overflowHandler.enqueue(event);
				}
			}
		} catch (InterruptedException e) {
			// keep the event and the interrupt status
			Thread.currentThread().interrupt();
			// The untimed offer cannot block or throw InterruptedException, so the retry returns
			// at once even with the interrupt flag restored.
			if (!queue.offer(event) && overflowHandler != null) {
				overflowHandler.enqueue(event);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			ErrorReporter.getInstance().report(ErrorCode.NET_ROUTE_FAILED);
		}
	}
	
	public void onIdle() {
		
	}

	/**
	 * Takes back an event the overflow handler kept. It passed the filter and was counted when it
	 * first came, so it only waits for room in the queue.
	 */
	public void handleEvent(LogEvent event) {
		try {
			// Blocks until the queue has room; the method is not synchronized, so a waiting put
			// does not hold up onEvent.
			queue.put(event);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	
	// EventSink
	
	public void addListener(Detector listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Detector listener) {
		listeners.remove(listener);
	}

	public void notifyListeners(LogEvent event) {
		// Iterates a snapshot of the copy-on-write list, so listeners added or removed during
		// dispatch do not change the current pass.
		for (Detector d : (List<Detector>) listeners) {
			try {
				d.onEvent(event);
			} catch (Exception e) {
				logger.error("notifyListeners", e);
				ErrorReporter.getInstance().report(ErrorCode.NET_ROUTE_FAILED);
			}	
		}
	}

	public synchronized void logInflowRate() {
		// Events per second since the last call; for example, 500 events over 250 ms gives 500 /
		// 250 * 1000 = 2000.
		float rate = ((float)inflowLast)/(System.currentTimeMillis() - lastRateTime)*1000;
		// Halves the weight of the history on each call: an average of 1000 followed by a rate of
		// 2000 gives 1500.
		rateAvg = (rateAvg + rate)/2;
		if (rate > rateMax) {
			rateMax = rate;			
		}
		lastRateTime = System.currentTimeMillis();
		inflowLast = 0;
		logger.trace(String.format("inflow rate avg %.0f (evt/sec), max %.0f (evt/sec), total rxed: %d", rateAvg, rateMax, inflowTotal));		
	}


	
	

	// DatabaseStats
	

	public synchronized float getMetric(Metric stat) {
		switch (stat) {
			case INFLOW_LAST:	 return inflowLast; 
			case INFLOW_TOTAL:	 return inflowTotal; 
			case INFLOW_RATE_AVG: return rateAvg; 
			case INFLOW_RATE_MAX: return rateMax; 
			case INFLOW_RATE_ACT: 
				// Reading this metric also restarts its window, so every caller that reads it
				// shares and resets the same counter.
				float rate = ((float)inflowAct)/(System.currentTimeMillis() - actRateTime)*1000;
				if (rate > rateMax) rateMax = rate;
				inflowAct = 0;
				actRateTime = System.currentTimeMillis();
				return rate; 
		}
		
		// Any metric not handled above reads as 0.
		return 0;
	}

	public synchronized void resetStatistics() {
		lastRateTime = System.currentTimeMillis();
		actRateTime = lastRateTime;
		inflowTotal = 0;
		inflowAct = 0;
		inflowLast = 0;
		rateAvg = 0;
		rateMax = 0;
		
	}


	public PivotNode getPivotNode() {
		return filter;
	}

	public void setFilter(PivotNode filter) {
		this.filter = filter;
	}


}
