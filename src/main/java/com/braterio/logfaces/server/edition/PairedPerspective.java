/*
 * Builds a perspective from paired nodes. On start it registers on the event bus and launches one
 * PerspectiveNodeThread per current connection. Each runner polls its node and passes events to
 * this perspective. On a pairing change it starts runners for connections it lacks and shuts down
 * runners whose address no longer reports as paired. Filter changes, pause and resume go to the
 * base perspective and then to every runner, and one failing node does not stop the rest.
 */
package com.braterio.logfaces.server.edition;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.perspective.AbstractPerspective;
import com.braterio.logfaces.server.util.EventBusHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Facade for perspectives used on pairing nodes.
 *
 */
public class PairedPerspective extends AbstractPerspective
{
	private Logger log = LogManager.getLogger(getClass());
	/**
	 * Copy-on-write lets setFilter, pause and resume iterate a snapshot while onPairingChanged
	 * adds or removes runners.
	 */
	private List nodes = new CopyOnWriteArrayList();
	private PairingManager manager = PairingManager.getInstance();

	public PairedPerspective(String name, CriteriaFilter filter, AccessFilter accessFilter)
	{
		super(name);
		super.setAccessFilter(accessFilter);
		// Field initializers have run by now, so nodes is empty and only the base filter is set.
		setFilter(filter);

		log.info("paired perspective created: " +name);
	}


	@Override
	public void start4()
	{
		EventBusHolder.getBus().register(this);
		for (PairedNode node : (Collection<PairedNode>) manager.getConnections())
		{
			PerspectiveNodeThread thread = new PerspectiveNodeThread(node, this);
			thread.launch();
			nodes.add(thread);
		}
	}
	
	@Override
	public void stop()
	{
		// Unregistering first keeps a pairing event from launching new runners during shutdown.
		EventBusHolder.getBus().unregister(this);
		super.stop();
		
		for (PerspectiveNodeThread node : (List<PerspectiveNodeThread>) nodes)
		{
			node.shutdown();
		}

		log.info("paired perspective terminated: " +name);
	}
	
	/** Reacts to changes in server pairs. */
	@Subscribe
	public void onPairingChanged(LfsEvent e)
	{
		// The bus delivers every LfsEvent here, and only pairing changes are handled.
		if (!e.is(LfsEventType.PAIRING_CHANGED)) return;

		// create runners for newly paired nodes
		log.info("re-pairing perspective nodes: " +name);
		for (PairedNode pairedNode : (Collection<PairedNode>) manager.getConnections())
		{
			// Runners are matched by address, so repeated events never start a second runner for
			// one node.
			if (hasNodeFor(pairedNode)) continue;

			PerspectiveNodeThread thread = new PerspectiveNodeThread(pairedNode, this);
			thread.launch();
			nodes.add(thread);
		}

		// kill too old runners if there are any
		for (PerspectiveNodeThread node : (ArrayList<PerspectiveNodeThread>) Lists.newArrayList(nodes))
		{
			// isPaired is also false for a paired node that is currently not connected, so its
			// runner is shut down too. A later pairing event starts a new runner for it.
			if (!manager.isPaired(node.getNode().getAddress()))
			{
				node.shutdown();
				nodes.remove(node);
			}
		}
	}

	private boolean hasNodeFor(PairedNode pairedNode)
	{
		for (PerspectiveNodeThread runner : (List<PerspectiveNodeThread>) nodes)
		{
			if (runner.getNode().getAddress().equals(pairedNode.getAddress()))
			{
				return true;
			}
		}
		return false;
	}


	@Override
	public void setFilter(CriteriaFilter filter)
	{
		super.setFilter(filter);

		// nodes is not yet initialized when called during construction, ignoring
		if (nodes == null) return;
		
		for (PerspectiveNodeThread node : (List<PerspectiveNodeThread>) nodes)
		{
			try
			{
				// A runner with no session yet may fail here and is only logged; its loop applies
				// the criteria itself when it sets up the session.
				node.applyCriteria();
			}
			catch (Exception e)
			{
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
				// Deactivates the perspective on that node; activation happens again in resume.
				node.setActive(false); 
			}
			catch (Exception e)
			{
				log.warn(String.format("failed pausing node '%s' at %s, error: %s", 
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
				node.setActive(true); 
			}
			catch (Exception e)
			{
				log.warn(String.format("failed resuming node '%s' at %s, error: %s", 
					getName(), node.getNode().getAddress(), e.getMessage()));
			}
		}
	}

}
