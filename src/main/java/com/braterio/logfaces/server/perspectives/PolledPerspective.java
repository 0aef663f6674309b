/*
 * A perspective whose dispatcher copies accepted events into a second queue of 500, from which
 * clients fetch batches with poll. It subscribes to the Router singleton once resumed.
 */
package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.receivers.Router;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class PolledPerspective extends LogPerspective {
	
	private Logger log = Logger.getLogger(getClass());
	
	private BlockingQueue<LogEvent> pollQueue;
	private boolean fullWarning;
	
	public PolledPerspective(String name, CriteriaFilter filter, AccessFilter role) {
		super(name);
		setRole(role);
		setCriteria(filter);
		pollQueue = new ArrayBlockingQueue<LogEvent>(500, true);
		producer = Router.getInstance();
		log.debug("created: " + name);
	}
	
	public List<LogEvent> poll(long timeout) {
		try {
			List<LogEvent> ret = new ArrayList<LogEvent>();
			// Waits up to timeout seconds for the first event, then takes only what is already
			// queued. On timeout or interrupt it returns null and never an empty list.
			LogEvent event = pollQueue.poll(timeout, TimeUnit.SECONDS);
			if(event == null) return null;
			do {
				ret.add(event);
				event = pollQueue.poll();
			} while(event != null);
			return ret;
		} catch (InterruptedException e) {
			log.warn(name + " polling is dropped");
			return null;
		}
	}
	
	@Override
	public void dispatchEvent(LogEvent event) {
		try {
			// Can hold the dispatcher up to 10 seconds when clients stop polling. fullWarning is
			// never reset, so this is logged once per instance.
			boolean ok = pollQueue.offer(event, 10, TimeUnit.SECONDS);
			if(!ok && !fullWarning) {
				fullWarning = true;
				log.warn(name + " poll queue is full, events are dropped");
			}
		} catch(InterruptedException ie) {
			// Restores the flag so the dispatcher's next take throws and its loop ends.
			Thread.currentThread().interrupt();
		} catch(Exception e) {
			log.warn("queueEvent failed: ", e);
		}
	}
	
}
