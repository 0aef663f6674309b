package com.braterio.logfaces.server.edition;

import com.braterio.logfaces.server.NodeAddress;

import java.util.List;

/**
 * Runs once on its own thread from start and connects each configured address in turn. Each
 * connect waits for one attempt.
 */
class PairingInitializer implements Runnable
{
	final PairingManager manager;

	PairingInitializer(PairingManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		for (NodeAddress address : (List<NodeAddress>) manager.pairedNodes)
		{
			PairedNodeConnection peer = new PairedNodeConnection();
			peer.connect(address);
			// Added after connect returns, so connections grows as each attempt finishes.
			manager.connections.put(address, peer);
		}
		
		String msg = manager.connections.isEmpty() ? "no pairing" 
				: String.format("initialized with %d pairs", manager.connections.size());
		manager.log.info(msg);
	}
}
