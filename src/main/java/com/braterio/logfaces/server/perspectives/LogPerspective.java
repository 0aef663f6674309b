/*
 * Subscribes to a producer as a consumer and filters each event by role and criteria. Accepted
 * events go into a bounded, fair queue, and a dispatcher thread hands them to dispatchEvent, which
 * does nothing here and is overridden by subclasses. An instance starts paused. resume starts a
 * new dispatcher thread and registers with producer, and pause or terminate unregisters and
 * interrupts it. The producer field must be set before resume.
 */
package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.core.Initializable;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.core.LogOverflow;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class LogPerspective implements LogEventConsumer, LogEventProducer, Initializable {
	
	private Logger log = Logger.getLogger(getClass());
	
	private Thread dispatcherThread;

	protected LogEventProducer producer;
	protected BlockingQueue<LogEvent> eventQueue;
	protected CriteriaFilter criteria;
	protected AccessFilter role;
	
	protected String name;
	protected boolean paused;
	protected int queueSize = 500;
	
	protected LogOverflow overflow;
	
	protected long totalCounter;
	protected long commitTimeCounter;
	protected float throughput;
	
	public LogPerspective(String name) {
		this.name = name;
		this.paused = true;
		// Built with the default 500; initialize rebuilds it from queueSize, so setQueueSize only
		// takes effect through initialize or restart.
		this.eventQueue = new ArrayBlockingQueue<LogEvent>(queueSize, true);
	}
	
	@Override
	public String toString() {
		return "[" + name + "]";
	}
	
	@Override
	public void initialize() throws Exception {
		this.eventQueue = new ArrayBlockingQueue<LogEvent>(queueSize, true);
		log.trace(String.format("%s initialized, queue size: %d, overflow: %s", this, queueSize, overflow == null ? "no" : "yes"));
	}

	@Override
	public void terminate() {
		// Only a running perspective is stopped; queued events stay in the queue.
		if(!paused) {
			paused = true;
			producer.removeListener(this);
			dispatcherThread.interrupt();
			log.trace(this + " terminated");
		}
	}

	@Override
	public void restart() throws Exception {
		terminate();
		initialize();
	}
	
	@Override
	public boolean isInitialized() {
		// Here initialized means running, that is, not paused.
		return !paused;
	}
	
	@Override
	public void setOverflow(LogOverflow overflow) {
		this.overflow = overflow;
	}
	
	@Override
	public LogOverflow getOverflow() {
		return overflow;
	}
	
	@Override
	public int getQueueSize() {
		return queueSize;
	}
	
	@Override
	public void setQueueSize(int size) {
		this.queueSize = size;
	}
	
	@Override
	public void pause() {
		if(!paused) {
			producer.removeListener(this);
			dispatcherThread.interrupt();
			paused = true;
			log.trace(this + " paused");
		}
	}
	
	@Override
	public void resume() {
		if(paused) {
			paused = false;
			// Each resume creates a new thread, started before registering so the queue is drained
			// from the first event.
			dispatcherThread = new Thread(new Dispatcher());
			dispatcherThread.setName("lfs-perspective-" + name);
			dispatcherThread.start();
			producer.addListener(this);
			log.trace(this + " resumed");
		}
	}
	
	@Override
	public void flush() throws Exception { }
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setCriteria(CriteriaFilter filter) {
		this.criteria = filter;
		// A null filter skips prepare, and assertEvent then rejects every event.
		if(criteria == null) return;
		this.criteria.prepare();
	}
	
	@Override
	public CriteriaFilter getCriteria() {
		return this.criteria;
	}

	@Override
	public boolean hasCriteria() {
		return criteria != null && !criteria.getRules().isEmpty();
	}
	
	@Override
	public boolean assertEvent(LogEvent event) {
		if(event == null) return false;
		if(role != null && !role.accepts(event)) return false;
		// Without criteria nothing qualifies, even when the role accepts the event.
		return criteria != null ? criteria.qualify(event) : false;
	}

	@Override
	public void handleLogEvent(LogEvent event) throws Exception {
		if(paused) return;
		if(this.assertEvent(event)) {
			try {
				// A zero wait keeps the producer's thread from ever blocking. A full queue sends
				// the event to overflow when one is set; otherwise the event is lost.
				boolean ok = eventQueue.offer(event, 0, TimeUnit.MILLISECONDS);
				if(!ok && overflow != null) overflow.put(event);
			} catch(InterruptedException ie) {
			} catch(Exception e) {
				log.error(this, e);
			}
		}
	}
	
	@Override
	public void addListener(LogEventConsumer consumer) { }
	
	@Override
	public void removeListener(LogEventConsumer consumer) { }
	
	@Override
	public void dispatchEvent(LogEvent event) { }
	
	public AccessFilter getRole() {
		return role;
	}
	
	public void setRole(AccessFilter role) {
		this.role = role;
	}
	
	class Dispatcher implements Runnable {

		@Override
		public void run() {
			log.trace("[" + name + "] dispatcher thread started");
			// paused is rechecked after each event. Interrupt breaks take(), and any other failure
			// is logged and the loop keeps running.
			while(!paused) {
				try {
					LogEvent event = eventQueue.take();
					dispatchEvent(event);
				} catch(InterruptedException e) {
					log.trace("[" + name + "] dispatcher thread ended");
					break;
				} catch(Throwable t) {
					log.error("[" + name + "] dispatch failed", t);
				}
			}
		}
		
	}
	
}
