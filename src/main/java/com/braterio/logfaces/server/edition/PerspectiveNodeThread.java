package com.braterio.logfaces.server.edition;

import com.braterio.logfaces.server.core.Detector;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.remoting.LfsRemote;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread associated with a pairing node used for a perspective. Paired node executes 
 * tasks: setting up criteria, removing perspective, activating, deactivating and so on. 
 * 
 * 
 */
public class PerspectiveNodeThread extends Thread implements Lifecycle
{
	private Logger log = LogManager.getLogger(getClass());
	private PairedNode node;
	private Detector perspective;
	private LfsRemote remote;
	private String sessionId;
	private String ownerName;
	/**
	 * Replaced on activation with 80% of the remote session timeout, in seconds.
	 */
	private long pollTimeout = 30; // in seconds
	private boolean running;
	
	public PerspectiveNodeThread(PairedNode node, Detector perspective)
	{
		this.node = node;
		this.perspective = perspective;
		this.ownerName = perspective.getName();

		setName("perspective-node-" +node.getAddress().toString());
	}

	@Override
	public void launch()
	{
		if (running) return;

		running = true;
		start();
	}
	
	@Override
	public void shutdown() 
	{
		// A runner that was never launched is not running, so nothing is removed remotely.
		if (!running) return;

		running = false;
		// Interrupting wakes the retry sleeps so the loop sees running false and ends.
		interrupt();
		
		try
		{
			// If no remote was ever obtained this call fails, and the failure is only logged.
			remote.removePerspective(sessionId, ownerName);
			log.info(String.format("perspective node '%s' terminated at '%s'", 
					ownerName, node.getAddress()));
		}
		catch (Exception e)
		{
			log.info(String.format("perspective node '%s' at '%s' terminated with error: %s", 
				ownerName, node.getAddress(), e.getMessage()));
		}
	}

	@Override
	public void restart()
	{
		// A thread starts only once: a running one drops its session instead, and its loop sets
		// the perspective up again (criteria, then activation) on its next cycle.
		if (running) sessionId = null;
		else launch();
	}

	@Override
	public boolean isRunning()
	{
		return running;
	}
		
	public void applyCriteria() throws RemoteException
	{
		// setup this node with perspectives' criteria
		remote.setupPerspective(sessionId, ownerName, perspective.getFilter());
		log.info(String.format("perspective node '%s' criteria modified at '%s'", 
			ownerName, node.getAddress()));
	}

	public void setActive(boolean active) throws RemoteException
	{
		if (active)
		{
			// Integer seconds: 30000 ms gives 30 and then a 24 s poll, which returns before the
			// session expires. A timeout under 1250 ms gives 0.
			pollTimeout = remote.getSessionTimeout() / 1000;  // expected seconds
			pollTimeout = (long) (pollTimeout * 0.8);
			
			remote.activatePerspective(sessionId, ownerName);
			log.info(String.format("perspective node '%s' activated at '%s'", 
				ownerName, node.getAddress()));
		}
		else 
		{
			remote.deactivatePerspective(sessionId, ownerName);
			log.info(String.format("perspective node '%s' deactivated at '%s'", 
				ownerName, node.getAddress()));
		}
	}
	
	/** Ensures proper remoting objects are in place before initiating any requests. */
	private boolean ensureRemote()
	{
		remote = node.getRemote();
		// Keeps the current session if there is one. If the remote is gone, the session is dropped
		// so it is set up again when the node returns.
		if (remote != null && sessionId != null) return true;
		if (remote == null)
		{
			sessionId = null;
			return false;
		}

		try
		{
			// A new session gets the criteria and then activation before any poll is made.
			sessionId = node.getSessionId();
			applyCriteria();
			setActive(true);
			return true;
		}
		catch (Exception e) 
		{
			sessionId = null;
			log.warn(String.format("perspective node '%s' setup failed at '%s': %s",
				ownerName, node.getAddress(), e.getMessage()));
			return false;
		}
	}
	
	public void run() 
	{
		log.info(String.format("perspective node '%s' node starts at '%s'", ownerName, node.getAddress()));
		
		// Set in launch rather than here, so a shutdown before this point ends the loop at once.
		while (running)
		{
			try
			{
				if (!ensureRemote()) 
				{
					// remote is not ready, wait for node to come up
					Thread.sleep(node.getRetryInterval());
					continue;
				}
				
				List events = remote.pollPerspective(sessionId, ownerName, pollTimeout);
				// Null means no events within the poll timeout, so the loop polls again at once.
				if (events == null) continue;

				for (LogEvent event : (List<LogEvent>) events)
				{
					perspective.onEvent(event);
				}
			}
			catch (InterruptedException e)
			{
				break;
			}
			catch (Throwable t)
			{
				// After shutdown, the error from the interrupted call ends the loop without a
				// warning.
				if (!running) break;
				
				try
				{
					// session will be reset on next cycle - see ensureRemote()
					sessionId = null;
					
					// remote node is temporarily down 
					log.warn(String.format("perspective node '%s' at %s: %s", 
						this.getName(), node.getAddress(), t.getMessage()));
					Thread.sleep(node.getPingInterval());
				}
				catch (InterruptedException ig)
				{
					break;
				}
			}
		}
		
		log.info(String.format("perspective node '%s' node dies at '%s'", ownerName, node.getAddress()));
	}

	public PairedNode getNode()
	{
		return node;
	}
}
