/*
 * Base for perspectives that take log events from a router, screen them and hand them to a
 * consumer on a dedicated thread. Once resume registers it with the router, events arrive through
 * onEvent. enqueue queues an event only while not paused and only if accepts passes both the
 * access filter and the criteria filter. A full queue passes the event to the overflow handler if
 * one is set. A DispatchLoop thread takes from the queue and calls consumer.handleEvent, and pause
 * or stop detaches from the router and interrupts that thread.
 */
package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.core.Detector;
import com.braterio.logfaces.server.core.EventSink;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.OverflowHandler;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AbstractPerspective implements Lifecycle, Detector, EventSink {

	/**
	 * Package-visible, like name, paused, queue and consumer, because DispatchLoop reads these
	 * fields directly from its own thread.
	 */
	Logger logger=LogManager.getLogger(getClass());
	private Thread dispatcher;
	protected EventSink router;
	/**
	 * Defaults to this, so a subclass's handleEvent receives the dispatched events unless
	 * setConsumer redirects them.
	 */
	protected EventSink consumer;
	protected BlockingQueue queue;
	protected CriteriaFilter filter;
	protected AccessFilter accessFilter;
	protected String name;
	protected boolean paused;
	protected int batchSize;
	protected OverflowHandler overflow;

	protected long commitCount;
	protected long commitTime;
	protected float throughput;
	
	public AbstractPerspective(String name){
		batchSize=500;
		this.name=name;
		// Starts paused: no dispatcher thread exists until resume is called.
		paused=true;
		consumer=this;
		// Fair queue with capacity batchSize; start4 rebuilds it so a later setBatchSize takes
		// effect.
		queue=new ArrayBlockingQueue(batchSize,true);
	}

	@Override
	public String toString(){
		StringBuilder str=new StringBuilder();
		str.append("[").append(name).append("]");
		return str.toString();
	}
	
	/**
	 * Replaces the queue with one sized to the current batchSize, so events left in the old queue
	 * are no longer reachable through queue; it does not start dispatching.
	 */
	public void start4() {
		queue=new ArrayBlockingQueue(batchSize,true);
		logger.trace(String.format("%s initialized, queue size: %d, overflow: %s", this,
				batchSize, overflow==null?"no":"yes"));
	}

	@Override
	public void start() {
		start4();
	}

	@Override
	public void stop() {
		// paused becomes false only in resume, which also creates dispatcher, so dispatcher is
		// non-null whenever this branch runs.
		if(! paused){
			paused=true;
			router.removeListener(this);
			// Interrupting wakes the dispatcher out of a blocking take so its loop ends.
			dispatcher.interrupt();
			logger.trace(this+" terminated");
		}
	}

	@Override
	public void restart() {
		stop();
		// In this class the perspective stays paused afterwards with a fresh queue; resume must be
		// called to dispatch again.
		start4();
	}

	public boolean isRunning() {
		return ! paused;
	}

	@Override
	public boolean isActive() {
		return isRunning();
	}

	public void setOverflow(OverflowHandler overflow) {
		this.overflow = overflow;
	}

	public OverflowHandler getOverflow() {
		return overflow;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void pause() {
		if(!paused){
			// Detaches from the router first, so no new events are offered, then ends the
			// dispatcher.
			router.removeListener(this);
			dispatcher.interrupt();
			paused=true;
			logger.trace(this+" paused");
		}
	}

	public void resume() {
		if(paused){
			paused=false;
			// A new thread is created on every resume, since a finished thread cannot be
			// restarted; paused is cleared before start so the loop's first check does not exit at
			// once.
			dispatcher=new Thread(new DispatchLoop(this));
			dispatcher.setName("lfs-perspective-"+name);
			dispatcher.start();
			router.addListener(this);
			logger.trace(this+" resumed");
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public void setFilter(CriteriaFilter filter) {
		this.filter=filter;
		if(this.filter==null)
			return;
		this.filter.prepare();
	}

	@Override
	public CriteriaFilter getFilter() {
		return filter;
	}

	public boolean hasFilterRules() {
		return filter!=null && ! filter.getRules().isEmpty();
	}

	/**
	 * A null event, an access-filter rejection or a missing criteria filter all give false, so a
	 * perspective without a filter accepts nothing.
	 */
	public boolean accepts(LogEvent event) {
		if (event == null)
			return false;
		
		if (accessFilter != null && !accessFilter.accepts(event))
			return false;

		return filter != null ? filter.qualify(event) : false;
	}

	public void enqueue(LogEvent event) {
		if(paused)
			return;

		if(accepts(event)){
			try{
				// A zero timeout never blocks the caller; when the queue is full the event goes to
				// overflow, or is dropped if no overflow is set.
				if(! queue.offer(event, 0, TimeUnit.MILLISECONDS) && overflow!=null)
					overflow.enqueue(event);
			}catch(InterruptedException ignore){
			}
			catch(Exception e){
				logger.error(this, e);
			}
		}
	}

	public void onStart() {
	}

	/**
	 * Events the router hands on are queued for the dispatcher.
	 */
	@Override
	public void onEvent(LogEvent event) {
		enqueue(event);
	}

	/**
	 * Does nothing here; subclasses override it to consume dispatched events.
	 */
	@Override
	public void handleEvent(LogEvent event) {
	}

	@Override
	public void addListener(Detector listener) {
	}

	@Override
	public void removeListener(Detector listener) {
	}

	public AccessFilter getAccessFilter() {
		return accessFilter;
	}

	public void setAccessFilter(AccessFilter accessFilter) {
		this.accessFilter = accessFilter;
	}

	public void setConsumer(EventSink consumer) {
		this.consumer = consumer;
	}

	public void setRouter(EventSink router) {
		this.router = router;
	}

}
