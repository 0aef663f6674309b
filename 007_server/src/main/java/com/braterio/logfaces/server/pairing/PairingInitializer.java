/*
 * Runs on its own thread, started by the pairing manager: it opens a connection to each address in
 * the manager's pairs list and stores it in the manager's shared connection map. It then logs how
 * many pairs it initialized, or "no pairing" when the map is empty.
 */
package com.braterio.logfaces.server.pairing;

import com.braterio.logfaces.server.ServerAddress;

import java.util.Iterator;

/**
 * Creates the required pairing connections, executed in separate thread.
 */
class PairingInitializer implements Runnable {

	final PairingManager manager;

	PairingInitializer(PairingManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		for (Iterator itr = manager.pairs.iterator(); itr.hasNext();) {
			ServerAddress address = (ServerAddress) itr.next();
			PairingConnection connection = new PairingConnection();
			connection.start(address);
			manager.connections.put(address, connection);
		}
		manager.logger.info(manager.connections.isEmpty() ? "no pairing" : String.format("initialized with %d pairs", manager.connections.size()));
	}

}
