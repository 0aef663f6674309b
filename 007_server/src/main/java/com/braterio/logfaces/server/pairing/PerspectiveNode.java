/*
 * Runs one thread per perspective that pulls log events from a paired peer node and hands each one
 * to a local LogProcessor. Each loop pass first ensures a session: it reads the pairing's current
 * remote and, if no pair id is held, fetches one, sends the processor's filter as criteria and
 * activates the remote perspective. When setup fails, the thread waits the retry interval. Any
 * other error clears the pair id so the next pass repeats setup. stop3 clears the running flag,
 * interrupts the thread and removes the perspective on the peer.
 */
package com.braterio.logfaces.server.pairing;

import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.LogProcessor;
import com.braterio.logfaces.server.remoting.LfsRemote;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread functionality for pulling log events from a peer node associated with
 * a group of perspectives.
 * 
 */
public class PerspectiveNode extends Thread implements Lifecycle {

	private Logger logger = LogManager.getLogger(getClass());

	private Pairing pairing;
	private LogProcessor processor;
	private LfsRemote remote;
	private String pairId;
	private String nodeName;
	/**
	 * Starts at 30. Each activation recomputes it as 80% of the remote session timeout divided by
	 * 1000: for example, 60000 gives 60 and then 48.
	 */
	private long pollTimeout = 30;
	/**
	 * Volatile because stop3 writes it from another thread while run reads it on every loop pass.
	 */
	private volatile boolean running;

	public PerspectiveNode(Pairing pairing, LogProcessor processor) {
		this.pairing = pairing;
		this.processor = processor;
		this.nodeName = processor.getName();
		setName("perspective-node-" + pairing.getNode().toString());
	}

	@Override
	public void start3() {
		// A Thread can only be started once, so a second start3 on a running node is ignored.
		if (running) {
			return;
		}
		start();
	}

	@Override
	public synchronized void start() {
		// Set before super.start so the loop condition already holds when run begins.
		running = true;
		super.start();
	}

	@Override
	public void stop3() {
		if (!running) {
			return;
		}
		running = false;
		// The interrupt wakes a pending sleep, and run then leaves its loop through the
		// InterruptedException handler.
		interrupt();
		try {
			remote.removePerspective(pairId, nodeName);
			logger.info(String.format("perspective node '%s' terminated at '%s'", nodeName, pairing.getNode()));
		} catch (Exception e) {
			// Failure to remove the remote perspective is only logged, because the local thread is
			// already told to stop.
			logger.info(String.format("perspective node '%s' at '%s' terminated with error: %s", nodeName, pairing.getNode(), e.getMessage()));
		}
	}

	@Override
	public void restart() {
		// A thread starts only once: a running node drops its pair id instead, and its loop sets
		// the perspective up again on its next cycle.
		if (running) {
			pairId = null;
		} else {
			start3();
		}
	}

	@Override
	public boolean isActive() {
		return running;
	}

	public void updateCriteria() {
		// Needs remote and pairId set first; ensureSession calls it right after it obtains the
		// pair id.
		remote.setupPerspective(pairId, nodeName, processor.getFilter());
		logger.info(String.format("perspective node '%s' criteria modified at '%s'", nodeName, pairing.getNode()));
	}

	public void setActive(boolean active) {
		if (active) {
			pollTimeout = remote.getSessionTimeout() / 1000;
			pollTimeout = (long) (pollTimeout * 0.8);
			remote.activatePerspective(pairId, nodeName);
			logger.info(String.format("perspective node '%s' activated at '%s'", nodeName, pairing.getNode()));
		} else {
			remote.deactivatePerspective(pairId, nodeName);
			logger.info(String.format("perspective node '%s' deactivated at '%s'", nodeName, pairing.getNode()));
		}
	}

	/**
	 * Ensures a remote and a pair id for this node.
	 */
	private boolean ensureSession() {
		// The remote is read again on every pass, so a pairing that reconnects supplies its new
		// remote. Losing the remote also drops the pair id, which forces a full setup later.
		remote = pairing.getRemote();
		if (remote != null && pairId != null) {
			return true;
		}

		if (remote == null) {
			pairId = null;
			return false;
		}
		try {
			// Setup order is pair id, then criteria, then activation; activation also recomputes
			// pollTimeout.
			pairId = pairing.getPairId();
			updateCriteria();
			setActive(true);
			return true;
		} catch (Exception e) {
			// Clearing the id makes the next pass retry the whole setup after the retry interval.
			pairId = null;
			logger.warn(String.format("perspective node '%s' setup failed at '%s': %s", nodeName, pairing.getNode(), e.getMessage()));
			return false;
		}
	}

	@Override
	public void run() {
		logger.info(String.format("perspective node '%s' node starts at '%s'", nodeName, pairing.getNode()));
		while (running) {
			// poll for data
			try {

				if (!ensureSession()) {
					Thread.sleep(pairing.getRetryInterval());
					continue;
				}

				// poll another batch of data for peer perspective
				List data = remote.pollPerspective(pairId, nodeName, pollTimeout);
				// No data from this poll; the loop polls again at once without sleeping.
				if (data == null) {
					continue;
				}
				for (Iterator itr = data.iterator(); itr.hasNext();) {
					LogEvent e = (LogEvent) itr.next();
					processor.process(e);
				}
			} catch (InterruptedException e) {
				// Interrupted during a sleep, which stop3 causes, so the thread ends.
				break;
			} catch (Throwable e) {
				if (running) {
					try {
						// Any other error drops the session id so the next pass sets the
						// perspective up again, after waiting the poll interval.
						pairId = null;
						logger.warn(String.format("perspective node '%s' at %s: %s", getName(), pairing.getNode(), e.getMessage()));
						Thread.sleep(pairing.getPollInterval());
					} catch (InterruptedException ie) {
						break;
					}
				} else {
					// Errors that arrive after running was cleared come from shutdown and end the
					// loop.
					break;
				}
			}
		}
		logger.info(String.format("perspective node '%s' node dies at '%s'", nodeName, pairing.getNode()));
	}

	public Pairing getPairing() {
		return pairing;
	}

}
