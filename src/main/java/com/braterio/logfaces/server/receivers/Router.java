/*
 * Receives log events from the receivers, holds them in a bounded queue and passes each one on to
 * every registered listener on its own thread. handleLogEvent drops any event that matches the
 * blacklist, counts the rest and offers each one to the queue without waiting; if the queue is
 * full, the event goes to the overflow when there is one. A single dispatcher thread takes events
 * from the queue and calls dispatchEvent, which delivers them to the listeners one at a time.
 * initialize must run before any events are accepted, and the queue capacity is read only there,
 * so setQueueSize takes effect after a restart. The counters behind the benchmark methods are
 * shared by handleLogEvent and the synchronized benchmark methods.
 */
package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.BenchType;
import com.braterio.logfaces.server.Benchmarked;
import com.braterio.logfaces.server.core.Initializable;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.core.LogOverflow;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The single point of contact for the ReceiverHub. Listens to incoming
 * logging events, possibly filters and distributes them to its listeners.
 * The core router method is "handleLogEvent".
 *
 */
public class Router 
implements Initializable, LogEventConsumer, LogEventProducer, Benchmarked {

	private static Router instance;
	
	private final Logger log = Logger.getLogger(getClass());
	
	/**
	 * CopyOnWriteArrayList lets the dispatcher thread loop over the listeners while other threads
	 * add or remove them.
	 */
	private List<LogEventConsumer> listeners;
	
	private BlockingQueue<LogEvent> eventQueue;
	
	/**
	 * Read only by initialize, when the queue is built.
	 */
	private int queueSize = 1000;
	private Thread dispatcherThread;
	private boolean initialized;	
	private LogOverflow overflow;
	private CriteriaFilter blacklist;
	
	/**
	 * totalCount is cleared only by resetBenchmark, lastAvgCount by updateBenchmark, and
	 * lastActCount by each INFLOW_RATE_ACT query.
	 */
	private long totalCount = 0;
	private long lastAvgCount = 0;
	private long lastActCount = 0;
	private float eventRateAvg = 0.0f;
	private float eventRateMax = 0.0f;
	private long lastCheckTime = System.currentTimeMillis();
	private long lastBenchmarkTime = System.currentTimeMillis();
	
	private Router() {
		listeners = new CopyOnWriteArrayList<LogEventConsumer>();
	}
	
	/**
	 * Method returns the singleton instance of {@link Router}
	 * @return the router instance
	 */
	public static synchronized Router getInstance() {
		
		if (instance == null) {
			instance = new Router();
		}
		
		return instance;
		
	}
	
	@Override
	public void initialize() throws Exception {
		
		//if we don't know how long the queue can grow,
		//then we can't completely rely on it. instead we must
		//always offer it a new item and if it says no, we'll
		//put that item into overflow
		eventQueue = new ArrayBlockingQueue<LogEvent>(queueSize, true);
		
		if (overflow != null) {
			overflow.initialize();
		}
		
		dispatcherThread = new Thread(new Dispatcher(), "lfs-router");
		// The flag is set before the thread starts; otherwise the dispatcher's while (initialized)
		// loop could see false and end at once.
		initialized = true;
		dispatcherThread.start();
		
		log.info("ready to dispatch incoming events");
		
	}

	@Override
	public void terminate() {

		if (!initialized) {
			return;
		}
		
		initialized = false;
		// The flag is already false, and the interrupt wakes the dispatcher if it is blocked in
		// take, so its loop ends.
		dispatcherThread.interrupt();
		listeners.clear();
		
		if (overflow != null) {
			overflow.terminate();
		}
		
		log.info("router terminated");
		
		// Any events still in the queue are discarded, not dispatched.
		eventQueue.clear();
		
	}

	@Override
	public void restart() throws Exception {
		
		terminate();
		initialize();
		
	}

	@Override
	public boolean isInitialized() {
		
		return initialized;
		
	}
	
	@Override
	public String getName() {
		return "lfs-router";
	}
	
	@Override
	public int getQueueSize() {
		
		return queueSize;
		
	}
	
	@Override
	public void setQueueSize(int queueSize) {
		
		this.queueSize = queueSize;
		
	}
	
	@Override
	public void pause() {
	}
	
	@Override
	public void resume() {
	}
	
	@Override
	public void setCriteria(CriteriaFilter criteria) {
		
		this.blacklist = criteria;
		
		if (blacklist == null) {
			return;
		}
		
		// An empty rule set counts as no blacklist, so assertEvent lets every event through
		// without calling qualify.
		if (blacklist.getRules().isEmpty()) {
			blacklist = null;
		} else {
			blacklist.prepare();
		}
		
	}

	@Override
	public CriteriaFilter getCriteria() {
		
		return blacklist;
		
	}
	
	@Override
	public boolean hasCriteria() {
		
		return false;
		
	}
	
	@Override
	public LogOverflow getOverflow() {
		
		return overflow;
		
	}
	
	@Override
	public void setOverflow(LogOverflow overflow) {
		
		this.overflow = overflow;
		
	}
	
	@Override
	public boolean assertEvent(LogEvent event) {
		
		// An event that qualifies against the blacklist gives false and is dropped by
		// handleLogEvent.
		return blacklist == null ? true : ! blacklist.qualify(event);
		
	}
	
	@Override
	public synchronized void handleLogEvent(LogEvent event) throws Exception {
		
		if (!initialized) {
			return;
		}
		
		if (assertEvent(event) == false) {
			return;
		}
		
		try {

			// Events are counted before the offer, so an event that ends up in the overflow, or is
			// lost when there is no overflow, still counts.
			lastAvgCount++;
			lastActCount++;
			totalCount++;
			
			//offer the new item without waiting, otherwise hand it to the overflow
			if (! eventQueue.offer(event, 0, TimeUnit.MILLISECONDS)) {
				if (overflow != null) {
					overflow.put(event);								
				}
			}
			
		} catch (InterruptedException e1) {
			// The interrupt flag is set again so that callers further up can still see it.
			Thread.currentThread().interrupt();
			if (overflow != null) {
				overflow.put(event);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			ErrorReporter.getInstance().report(ErrorCode.NET_ROUTE_FAILED);
		}

	}
	
	@Override
	public void flush() throws Exception {
	}
	
	@Override
	public void addListener(LogEventConsumer listener) {
		
		// A listener already in the list is not added a second time, so each event reaches it only
		// once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		
	}
	
	@Override
	public void removeListener(LogEventConsumer listener) {
		
		listeners.remove(listener);
		
	}
	
	/**
	 * Dispatches to all known listeners
	 * @param event The LogEvent to dispatch
	 */
	@Override
	public void dispatchEvent(LogEvent event) {
		
		for (LogEventConsumer l : listeners) {
			
			try {
				
				// A failing listener is logged and reported, and the event still reaches the
				// remaining listeners.
				l.handleLogEvent(event);
				
			} catch (Exception x) {
				
				log.error("notifyListeners", x);
				ErrorReporter.getInstance().report(ErrorCode.NET_ROUTE_FAILED);
				
			}
			
		}
		
	}
	
	class Dispatcher implements Runnable {

		@Override
		public void run() {
			
			while (initialized) {
				
				try {
					
					// take blocks until an event arrives or the thread is interrupted.
					LogEvent event = eventQueue.take();
					
					try {
						dispatchEvent(event);
					} catch (Throwable t) {}
					
				} catch (InterruptedException e) {
					//usually happens during shutdown
					break;
				} catch (Throwable t) {
				}
				
			}

		}
		
	}

	@Override
	public synchronized void updateBenchmark() {
		
		// Events per millisecond, scaled to per second: 500 events in 250 ms give 2 per ms and
		// then 2000 per second.
		float rate = (float) lastAvgCount / (System.currentTimeMillis() - lastCheckTime);
		rate *= 1000;
		// Each new rate is averaged with the old one, so older rates count for less and less; from
		// 0, a rate of 2000 gives 1000.
		eventRateAvg = (eventRateAvg + rate) / 2;
		if (rate > eventRateMax) {
			eventRateMax = rate;
		}
		lastCheckTime = System.currentTimeMillis();
		lastAvgCount = 0;
		log.trace("event rate MA = " + eventRateAvg + ", max = " + eventRateMax);
		
	}
	
	@Override
	public synchronized float getBenchmark(BenchType type) {

		switch (type) {
		
		case INFLOW_LAST:
			return lastAvgCount;
		case INFLOW_TOTAL:
			return totalCount;
		case INFLOW_RATE_AVG:			
			return eventRateAvg;
		case INFLOW_RATE_MAX:
			return eventRateMax;
		case INFLOW_RATE_ACT:
			
			// Reading this value resets its counter and clock, so each read measures only the
			// events since the previous read.
			float rate = (float) lastActCount / (System.currentTimeMillis() - lastBenchmarkTime);
			rate *= 1000;
			
			if (rate > eventRateMax) {
				eventRateMax = rate;
			}
			
			lastActCount = 0;
			lastBenchmarkTime = System.currentTimeMillis();
			
			return rate;
			
		default:
			return 0.0f;
		
		}
		
	}
	
	@Override
	public void resetBenchmark() {
		
		// Both timers restart together, so the next rate of each kind is measured from this
		// moment.
		lastCheckTime =
		lastBenchmarkTime = System.currentTimeMillis();
		
		totalCount = lastActCount = lastAvgCount = 0;
		eventRateAvg = eventRateMax = 0;
		
	}

}
