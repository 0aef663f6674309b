package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.Router;
import com.braterio.logfaces.server.net.LogEventListener;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Base for perspectives. Events that pass the filters go into a bounded queue, and a dedicated
 * thread hands them to dispatchEvent while the perspective is running.
 */
public abstract class LogPerspective implements LogEventListener {

	private Logger log = Logger.getLogger(getClass());

	private Thread dispatcherThread;

	protected BlockingQueue<LoggingEventVO> eventQueue;

	/** perspective name */
	protected String name;

	/** perspective status */
	protected boolean paused;

	/** perspective settings */
	protected PerspectiveSettings settings;

	/** in-memory queue size */
	protected int queueSize = 500;

	/** overflow */
	protected Overflowable overflow;

	/** events total */
	protected long totalCounter;

	/** time total to enqueue/dequeue events */
	protected long commitTimeCounter;

	/** number of events to dispatch */
	protected float throughput;

	/**
	 * Business logic must be implemented to dispatch the Logging Event
	 * 
	 * 
	 * @param event
	 *            Event to dispatch
	 */
	protected abstract void dispatchEvent(LoggingEventVO event);

	/**
	 * assert event returns true if event has to be dispatched.
	 * 
	 * @param event
	 *            assert this event
	 */
	protected boolean assertEvent(LoggingEventVO event) {
		if (settings != null) {
			return settings.assertEvent(event);
		}
		// With null settings nothing passes, so such a perspective drops every event.
		return false;
	}

	/**
	 * create perspective objects with the specified name.
	 * 
	 * @param name
	 *            perspective name
	 */
	public LogPerspective(String name) {

		this.name = name;
		// Perspectives start paused. resume() starts the dispatcher thread and registers with the
		// Router.
		this.paused = true;

		// Field initializers run before this body, so capacity is the current queueSize (500 by
		// default). setQueueSize only takes effect when initialize() rebuilds the queue.
		this.eventQueue = new ArrayBlockingQueue<LoggingEventVO>(queueSize, true);

		this.settings = new PerspectiveSettings();
	}

	public String toString() {
		return "[" + name + "]";
	}

	/**
	 * Pause.
	 */
	public void pause() {
		if (!paused) {
			Router.getInstance().removeListener(this);
			dispatcherThread.interrupt();
			paused = true;
			log.trace(this + " paused");
		}
	}

	/**
	 * Resume.
	 */
	public void resume() {
		if (paused) {
			paused = false;
			// Each resume creates a new thread. The previous one was interrupted by pause and has
			// left its loop.
			dispatcherThread = new Thread(new Dispatcher());
			dispatcherThread.setName("lfs-perspective-" + name);
			dispatcherThread.start();
			// Registration comes after the thread has started, so events the Router delivers
			// already have a consumer.
			Router.getInstance().addListener(this);
			log.trace(this + " resumed");
		}
	}

	/**
	 * Initialize perspective following termination.
	 * 
	 * @throws Exception
	 *             if fails
	 */
	public void initialize() throws Exception {
		// Replacing the queue discards any buffered events and applies the current queueSize.
		this.eventQueue = new ArrayBlockingQueue<LoggingEventVO>(queueSize, true);
		log.trace(this + " initialized, queue size: " + queueSize + ", disk overflow: " + ((overflow != null) ? "yes" : "no"));
	}

	/**
	 * Terminate the perspective.
	 */
	public void terminate() {

		if (!paused) {
			paused = true;
			Router.getInstance().removeListener(this);
			dispatcherThread.interrupt();
			log.trace(this + " terminated");
		}

	}

	/**
	 * return perspective name.
	 * 
	 * @return perspective name
	 */
	public String getName() {
		return name;
	}

	/**
	 * returns perspective's settings.
	 * 
	 * @return settings
	 */

	public PerspectiveSettings getSettings() {
		return settings;
	}

	/**
	 * assign settings to this perspective.
	 * 
	 * @param settings
	 *            perspective settings
	 */

	public void setSettings(PerspectiveSettings settings) {
		this.settings = settings;
	}

	public void handleLogEvent(LoggingEventVO event) {
		if (paused) {
			return;
		}

		if (assertEvent(event)) {
			try {
				// The zero wait means a full queue never blocks the Router's caller. The event
				// goes to overflow if one is set; otherwise it is dropped.
				boolean accepted = eventQueue.offer(event, 0, TimeUnit.MILLISECONDS);

				if (!accepted && (overflow != null)) {
					overflow.put(event);
				}

			} catch (Exception e) {
				log.error(this, e);
			}
		}
	}

	class Dispatcher implements Runnable {

		public void run() {
			log.trace("[" + name + "] dispatcher thread started");

			// The loop ends on an interrupt from pause or terminate, or when it sees paused set.
			// Any other Throwable from dispatchEvent is logged and the loop goes on, so one bad
			// event does not stop the thread.
			while (!paused) {
				try {
					LoggingEventVO event = eventQueue.take();
					dispatchEvent(event);
				} catch (java.lang.InterruptedException iex) {
					log.trace("[" + name + "] dispatcher thread ended");
					return;
				} catch (Throwable t) {
					log.error(this, t);
				}
			}
		}
	}

	/**
	 * @return max number of events in the buffers
	 */
	public int getQueueSize() {
		return queueSize;
	}

	/**
	 * max events number in the buffer.
	 * 
	 * @param queueSize
	 *            max number of events
	 */
	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	/**
	 * @param overflow
	 *            buffer to receive events when the queue is full
	 */
	public void setOverflow(Overflowable overflow) {
		this.overflow = overflow;
	}
}
