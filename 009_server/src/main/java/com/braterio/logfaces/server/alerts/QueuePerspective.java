/*
 * Perspective that buffers accepted events in a second 500-slot queue, from which a client fetches
 * them in batches with pollEvents. The dispatcher thread moves events from the base queue into it.
 */
package com.braterio.logfaces.server.alerts;

import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class QueuePerspective extends AbstractPerspective {
	private Logger logger;
	private BlockingQueue queue2;
	private boolean dropped;

	public QueuePerspective(String name, PerspectiveSettingsVO settings) {
		super(name);
		logger = Logger.getLogger(getClass());
		setSettings(settings);
		queue2 = new ArrayBlockingQueue(500, true);
		logger.debug("created: " + name);
	}

	/**
	 * Waits up to seconds for the first event and returns null if none arrives, then drains what
	 * else is queued without waiting.
	 */
	public LoggingEventVO[] pollEvents(long seconds) {
		LoggingEventVO events[];
		try {
			Vector vector = new Vector();
			LoggingEventVO eventVO = (LoggingEventVO) queue2.poll(seconds,
					TimeUnit.SECONDS);
			if (eventVO == null)
				return null;
			do {
				vector.add(eventVO);
				eventVO = (LoggingEventVO) queue2.poll();
			} while (eventVO != null);
			events = (LoggingEventVO[]) vector
					.toArray(new LoggingEventVO[vector.size()]);
		} catch (InterruptedException e) {
			logger.warn(name + " polling is dropped");
			return null;
		}
		return events;
	}

	protected void dispatch(LoggingEventVO event) {
		try {
			// Waits up to 10 seconds for space; if none frees up, the event is discarded and
			// dropped is set.
			boolean handled = queue2.offer(event, 10L, TimeUnit.SECONDS);
			if (!handled) {
				if (dropped)
					return;
				dropped = true;
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			logger.warn("queueEvent failed: ", e);
		}
	}
}
