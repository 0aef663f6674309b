/*
 * Runs an event queue that also gathers events from the nodes paired when it starts, with one
 * PerspectiveNodeThread per paired connection feeding events into it. Start, stop, filter changes,
 * pause and resume go to the queue itself first and then to each of those runners. Nothing in this
 * class adds or removes runners after start4.
 */
package com.braterio.logfaces.server.edition;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.perspective.EventQueue;

import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Supports perspectives with paired nodes. Threads are used to distribute
 * client tasks to other nodes: settings criteria, getting events. 
 * 
 * 
 */
public class NodePerspective extends EventQueue
{
	private Logger log = LogManager.getLogger(getClass());
	/**
	 * Filled only in start4; the other methods iterate over it.
	 */
	private List nodes = Lists.newArrayList();

	public NodePerspective(String name, CriteriaFilter filter, AccessFilter access)
	{
		super(name, filter, access);

		log.trace("created: " +name);
	}

	
	@Override
	public void start4()
	{
		// getConnections returns a new list of the connections present now, so nodes paired later
		// get no runner here.
		for (PairedNode node : (Collection<PairedNode>) PairingManager.getInstance().getConnections())
		{
			PerspectiveNodeThread thread = new PerspectiveNodeThread(node, this);
			thread.launch();
			nodes.add(thread);
		}
	}
	
	@Override
	public void stop()
	{
		// The queue is stopped first; each runner's shutdown then removes this perspective on its
		// node.
		super.stop();
		for (PerspectiveNodeThread node : (List<PerspectiveNodeThread>) nodes)
		{
			node.shutdown();
		}

		log.trace("terminated: " +name);
	}

	@Override
	public void setFilter(CriteriaFilter filter)
	{
		// Field initializers run only after the superclass constructor returns, so if that
		// constructor calls this override, nodes is still null.
		super.setFilter(filter);

		// nodes is not yet initialized when called during construction, ignoring
		if (nodes == null) return;
		
		for (PerspectiveNodeThread node : (List<PerspectiveNodeThread>) nodes)
		{
			try
			{
				node.applyCriteria();
			}
			catch (Exception e)
			{
				// A failed node is only logged, so the remaining runners still get the new
				// criteria.
				log.warn("failed setting up node: " + node.getNode().getAddress());
			}
		}
	}

	@Override
	public void pause()
	{
		super.pause();
		
		for (PerspectiveNodeThread node : (List<PerspectiveNodeThread>) nodes)
		{
			try
			{
				node.setActive(false); 
			}
			catch (Exception e)
			{
				log.warn(String.format("failed pausing [%s[ %s, %s", 
					getName(), node.getNode().getAddress(), e.getMessage()));
			}
		}
	}

	@Override
	public void resume()
	{
		super.resume();
		
		for (PerspectiveNodeThread node : (List<PerspectiveNodeThread>) nodes)
		{
			try
			{
				// Activating also recomputes the runner's poll timeout from the remote session
				// timeout.
				node.setActive(true); 
			}
			catch (Exception e)
			{
				log.warn(String.format("failed resuming [%s[ %s, %s", 
					getName(), node.getNode().getAddress(), e.getMessage()));
			}
		}
	}
}
