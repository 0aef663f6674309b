package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.access.Role;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Polled perspectives are dedicated for processing over the network. Instead
 * push event via socket they are polled. Perspective puts events into the
 * internal queue. When client calls poll() method the whole accumulated
 * collection of logging events transfered over the wire.
 */

public class PolledPerspective extends LogPerspective {

	private Logger log = Logger.getLogger(getClass());

	/** polling queue */
	private BlockingQueue<LoggingEventVO> pollQueue;

	/** queue full already detected? */
	private boolean fullWarning;

	/**
	 * create remoting perspective.
	 * 
	 * @param name
	 *            perspective name
	 * @param criteria
	 *            perspective criteria filter
	 * @param role
	 *            client's role
	 */
	public PolledPerspective(String name, CriteriaFilter criteria, Role role) {
		super(name);

		this.settings.setCriteria(criteria);
		this.settings.setRole(role);

		// This is a second bounded stage: the dispatcher thread moves events here from eventQueue,
		// and poll() drains them. It is fixed at 500 whatever queueSize is.
		this.pollQueue = new ArrayBlockingQueue<LoggingEventVO>(500, true);

		log.debug("created: " + name);
	}

	/**
	 * polls the events from the buffer. Polling method will return a last list
	 * of events when any of the following occurs: 1. When single event appears
	 * in the queue, 2. When timeout expired.
	 * 
	 * @param timeout
	 *            timeout to wait before return, secs
	 * @return list of logging events
	 */
	public List<LoggingEventVO> poll(long timeout) {
		try {

			List<LoggingEventVO> ret = new ArrayList<LoggingEventVO>();

			// Waits up to timeout seconds for the first event. Returns null, not an empty list,
			// when nothing arrives or the wait is interrupted.
			LoggingEventVO event = pollQueue.poll(timeout, TimeUnit.SECONDS);

			if (event == null) {
				return null;
			}

			// After the first event, takes whatever is already queued without waiting, so one call
			// returns the whole backlog.
			do {
				ret.add(event);
				event = pollQueue.poll();
			} while (event != null);

			return ret;

		} catch (java.lang.InterruptedException e) {
			log.warn(name + " polling is dropped");
		}
		return null;
	}

	protected void dispatchEvent(LoggingEventVO event) {
		try {
			// Waiting up to 10 seconds here holds the dispatcher thread, so eventQueue fills and
			// handleLogEvent turns to overflow or drops events. When the offer times out, this
			// event is not kept.
			boolean offered = pollQueue.offer(event, 10, TimeUnit.SECONDS);
			if (!offered) {
				if (!fullWarning) {
					fullWarning = true;
					log.warn(name + " poll queue is full, events are discarded");
				}
			}
		} catch (InterruptedException e) {

		} catch (Exception e) {
			log.warn("queueEvent failed: ", e);
		}
	}

}
