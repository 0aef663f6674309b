/*
 * Log4j appender that stamps each event with application "LFS" and the local host name, then
 * queues it for a daemon thread that passes it to the Router singleton. append only offers to the
 * bounded queue, and Dispatcher takes from it and calls Router.handleLogEvent. activateOptions
 * must run before append or close, because it creates the queue, router and thread. When the queue
 * is full, new events are dropped rather than blocking the logging thread.
 */
package com.braterio.logfaces.server.log4j;

import com.braterio.logfaces.server.Router;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class LfsInternalAppender extends AppenderSkeleton {

	private BlockingQueue<LoggingEvent> queue;
	private Dispatcher dispatcher;

	// options
	private boolean locationInfo = false;
	private String hostName = "localhost";

	private Router router;

	public LfsInternalAppender() {
		super(true);
	}

	public LfsInternalAppender(boolean isActive) {
		super(isActive);
	}

	public void activateOptions() {
		
		// Holds at most 100 pending events; the second argument makes waiting threads get access
		// in arrival order.
		queue = new ArrayBlockingQueue<LoggingEvent>(100, true);
		router = Router.getInstance();

		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// hostName stays "localhost"
		}

		this.dispatcher = new Dispatcher();
		dispatcher.setName("LfsInternalAppenderDispatcher");
		dispatcher.setDaemon(true);
		dispatcher.start();
	}

	/**
	 * This method called by {@link AppenderSkeleton#doAppend} method to do most
	 * of the real appending work.
	 */
	public synchronized void append(LoggingEvent event) {
		try {
			// The getters make the event capture NDC, thread name and MDC now, on the logging
			// thread, because the dispatcher thread reads the event later in a different thread
			// context.
			event.getNDC();
			event.getThreadName();
			// Get a copy of this thread's MDC.
			event.getMDCCopy();
			if (locationInfo) {
				event.getLocationInformation();
			}

			event.setProperty("application", "LFS");
			event.setProperty("hostname", hostName);

			// A zero timeout makes offer return false at once when all 100 slots are taken; the
			// result is ignored, so that event is discarded.
			queue.offer(event, 0, TimeUnit.MILLISECONDS);
		} catch (Exception ex) {
		}
	}

	public boolean requiresLayout() {
		return false;
	}

	public void setLocationInfo(boolean locationInfo) {
		this.locationInfo = locationInfo;
	}

	/**
	 * When this Appender is closed
	 */
	public synchronized void close() {
		// The interrupt wakes the blocked take(), whose InterruptedException ends run; the flag
		// stops the loop if the interrupt arrives while an event is being routed.
		dispatcher.interrupted = true;
		dispatcher.interrupt();
	}

	class Dispatcher extends Thread {
		boolean interrupted = false;

		public void run() {

			while (!this.interrupted) {
				try {

					LoggingEvent event = queue.take(); // will block

					router.handleLogEvent(event);

				} catch (InterruptedException intEx) {

					return;

				} catch (Exception ex) {
					ex.printStackTrace();
				}// catch
			}// while
		}
	}

}
