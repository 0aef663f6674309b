/*
 * Registers counter settings with the remote server under a perspective name built from the
 * session id, then runs a background thread that polls counter values into CountersModel.
 * activate() performs the first setup. After activation, CONNECTED events on the event bus re-run
 * setup, and DISCONNECTED events clear the initialized flag, which ends the polling loop. setup()
 * reloads settings from the model and either initializes or pushes the new settings to the
 * existing perspective.
 */
package com.braterio.logfaces.client.net;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.model.CountersModel;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.ui.PartInitException;

public class DashboardClient {
	private static DashboardClient instance;
	private String perspectiveName;
	/**
	 * This field is volatile so a running loop sees a replacement thread, and it exits once this
	 * field no longer holds its own thread.
	 */
	private volatile Thread pollingThread;
	private boolean activated;
	private boolean initialized;
	private Map<Integer, CriteriaFilter> settings;
	private LfsConnector connector = LfsConnector.getInstance();
	private static Logger log = LogManager.getLogger(DashboardClient.class);

	private DashboardClient() {
		settings = CountersModel.getInstance().getSettings();
		LfsEventBus.getInstance().register(this);
	}

	public static synchronized DashboardClient getInstance() {
		if (instance == null) {
			instance = new DashboardClient();
		}
		return instance;
	}

	public void activate() throws Exception {
		initialize();
		activated = true;
	}

	private void initialize() throws Exception {
		// Returns early when already initialized or when there are no counters. activate() still
		// sets activated afterwards, so a later CONNECTED event retries.
		if (isInitialized() || settings.size() == 0)
			return;
		try {
			LfsRemote connection = connector.getConnection();
			if (connection == null)
				throw new NotConnectedException();
			// For example, session id "abc" gives "counters-abc".
			perspectiveName = "counters-" + connector.getSid();
			connection.setupCounters(connector.getSid(), perspectiveName, settings);
			connection.activatePerspective(connector.getSid(), perspectiveName);
			// The flag must be set before the thread starts, because the loop checks it first and
			// would otherwise exit immediately.
			setInitialized(true);
			pollingThread = new Thread(new PollingHandler());
			pollingThread.start();
		} catch (Throwable e) {
			// Every failure, including NotConnectedException, is rethrown as a PartInitException
			// that carries only the message.
			throw new PartInitException(e.getMessage());
		}
	}

	/**
	 * Clearing the flag stops the polling loop at its next check. Nothing is sent to the server.
	 */
	private void terminate() {
		setInitialized(false);
	}

	@Subscribe
	public void handleLfcEvent(LfcEvent event) {
		if (event.is(LfcEvent.TYPE.CONNECTED) && activated) {
			try {
				initialize();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

		} else if (event.is(LfcEvent.TYPE.DISCONNECTED) && activated) {
			terminate();
		}
	}

	/**
	 * Uses the perspective name from the last initialization, which is null if none has happened
	 * yet.
	 */
	public void resetAll() throws Exception {
		LfsRemote connection = LfsConnector.getInstance().getConnection();
		if (connection != null)
			connection.resetCounters(connector.getSid(), perspectiveName);
	}

	public synchronized void setup() {
		settings = CountersModel.getInstance().getSettings();
		// With no counters configured, polling is stopped instead of registering an empty set.
		if (settings.size() == 0) {
			terminate();
			return;
		}
		try {
			if (!isInitialized()) {
				initialize();
			} else {
				LfsRemote connection = connector.getConnection();
				// Already running, so the new settings replace the counters on the current
				// perspective.
				connection.setupCounters(connector.getSid(), perspectiveName, settings);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dashboardUpdated(List<Integer> values) {

	}

	class PollingHandler implements Runnable {
		@Override
		public void run() {
			boolean reconnect = false;
			LfsConnector connector = LfsConnector.getInstance();
			// Runs until initialized is cleared or a newer polling thread replaces this one. Errors
			// are logged and retried after a pause so one failed poll does not end the loop.
			while (isInitialized() && pollingThread == Thread.currentThread()) {
				Map<Integer, Integer> values = null;
				try {
					LfsRemote connection = connector.getConnection();
					if (connection == null) {
						// Waits three seconds without a connection and marks that the perspective
						// must be recreated once one appears.
						Thread.sleep(3000);
						reconnect = true;
						continue;
					}

					if (reconnect) {
						reconnect = false;
						// A new connection may bring a new session id, so the name and
						// registration are rebuilt to match it.
						perspectiveName = "counters-" + connector.getSid();
						connection.setupCounters(connector.getSid(), perspectiveName, settings);
						connection.activatePerspective(connector.getSid(), perspectiveName);
					}

					// A null result leaves the model's values unchanged.
					values = connection.pollCounters(connector.getSid(), perspectiveName, LfsConnector.getInstance().getPollingTimeout());
					if (values != null)
						CountersModel.getInstance().setValues(values);
				} catch (Throwable e) {
					log.error(e.getMessage(), e);
					// After any error, the next pass registers and activates the counters again
					// before polling.
					reconnect = true;
					try {
						Thread.sleep(3000);
					} catch (InterruptedException ie) {
					}
				}
			}
		}
	}

	/**
	 * These accessors are synchronized so the polling thread sees flag changes made from event and
	 * setup threads.
	 */
	private synchronized boolean isInitialized() {
		return this.initialized;
	}

	private synchronized void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public String getPerspectiveName() {
		return this.perspectiveName;
	}

}
