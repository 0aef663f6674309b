package com.braterio.logfaces.server.edition;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.braterio.logfaces.server.NodeAddress;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.perspective.AbstractPerspective;
import com.braterio.logfaces.server.remoting.LfsService;
import com.braterio.logfaces.server.util.EventBusHolder;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Singleton that holds the paired node addresses and their live connections. Pairs are persisted
 * under a "pairs" element of the config document.
 */
public class PairingManager
{
	Logger log = LogManager.getLogger(getClass());
	List pairedNodes = Lists.newArrayList();
	/**
	 * Insertion order is kept, so connections iterate in the order nodes were paired.
	 */
	Map connections = Maps.newLinkedHashMap(); // key=NodeAddress, value=PairedNodeConnection
	private boolean started = false;
	private static PairingManager instance;
	
	public static PairingManager getInstance()
	{
		if (instance == null)
		{
			instance = new PairingManager(); 
		}
		return instance;
	}

	public void start()
	{
		// Without the pairing feature, started stays false, and savePairs leaves the config
		// untouched.
		if (!LicenseManager.getInstance().supportsFeature(Feature.PAIRING))
		{
			return;
		}

		// load paired servers
		pairedNodes = loadPairs();
		// Set before the empty check, so an empty pair list is still written back on save.
		started = true;

		if (pairedNodes.isEmpty())
		{
			log.info("no pairing nodes");
			return;
		}

		// establish initial sessions
		Runnable pairer = new PairingInitializer(this);
		// Runs on its own thread because each connect makes a first network attempt. Connections
		// fill in after start returns.
		new Thread(pairer).start();
	}

	public void stop() 
	{
		// Saved before pairedNodes is cleared, because savePairs writes the paired addresses.
		savePairs();

    	// stop listeners first
    	for (AbstractPerspective perspective : (Collection<AbstractPerspective>) LfsService.getInstance().getPairedPerspectives())
    	{
    		perspective.stop();
    	}

    	// now it's safe to close connections
    	for (PairedNode peer : (Collection<PairedNode>) connections.values())
    	{
    		peer.disconnect();
    	}

		connections.clear();
		pairedNodes.clear();
		started = false;
		log.info("pairing manager terminated");
	}

	public List loadPairs()
	{
		List list = Lists.newArrayList();
		
		Element root = ConfigManager.getInstance().getDocument().getRootElement();
		Element pairs = (Element) root.selectSingleNode("pairs");
		if (pairs != null)
		{
			for (Node node : pairs.selectNodes("node"))
			{
				Element el = (Element) node;
				try
				{
					// A missing or non-numeric port throws, and that node is skipped with a
					// warning. A missing ssl attribute parses as false.
					list.add(new NodeAddress(
						el.attributeValue("host"),
						Integer.parseInt(el.attributeValue("port")),
						Boolean.parseBoolean(el.attributeValue("ssl"))));
				}
				catch (Exception e)
				{
					log.warn(String.format("bad config in paired node '%s', error: %s", 
						el.attributeValue("host"), e));
				}
			}
		}
		return list;
	}

	public List<NodeAddress> getPairedNodes()
	{
		return pairedNodes;
	}

	public boolean hasPairs()
	{
		return !pairedNodes.isEmpty();
	}

	/** Saves pairing information to config. */
	public void savePairs()
	{
		if (ConfigManager.isReadOnly()) return;

		// do not save pairing if the manager was not started, the pairs
		// were not loaded then
		if (!started) return;
		
		Document doc = ConfigManager.getInstance().getDocument();

		// remove old list
		Element oldPairs = (Element) doc.getRootElement().selectSingleNode("pairs");
		// The whole element is replaced. All paired addresses are written, whether connected
		// or not yet connected.
		if (oldPairs != null) doc.getRootElement().remove(oldPairs);

		// add new nodes
		Element pairs = doc.getRootElement().addElement("pairs");
		for (NodeAddress address : (Set<NodeAddress>) Sets.newLinkedHashSet(pairedNodes))
		{
			pairs.addElement("node")
					.addAttribute("host", address.getHost())
					.addAttribute("port", Integer.toString(address.getPort()))
					.addAttribute("ssl", Boolean.toString(address.isSecure()));
		}
	}

	/** Initiates and maintains pair connection. */
	@SneakyThrows
	public void pair(NodeAddress address)
	{
		if (!LicenseManager.getInstance().supportsFeature(Feature.PAIRING))
			throw new Exception("pairing is not licensed");

		// is trying to pair self? is not allowed
		int localPort = ConfigManager.getInstance().getRemotingPort();
		// Rejected only for a local address on the remoting port; the local host on another port
		// is accepted.
		if (address.isLocal() &&
			address.getPort() == localPort)
			throw new Exception("pairing with itself is not allowed: " + address);

		// is the node already paired to this one?
		for (String name : (Set<String>) LfsService.getInstance().getPairs())
		{
			if (address.matchesHost(name))
			throw new Exception(String.format("node %s is currently paired to this node, " +
				"pairing can only be one way", address.getHost()));
		}
		
		// if previously paired, first unpair
		unpair(address.getHost());
		
		PairedNodeConnection connection = new PairedNodeConnection();
		// connect returns after one attempt and starting the watchdog, so the node may still be
		// offline when added.
		connection.connect(address);
		connections.put(address, connection);

		pairedNodes.add(address);
		
		log.info(String.format("paired with %s", address));
		// Perspectives subscribed to the bus add runners for new nodes on this event.
		EventBusHolder.getBus().post(LfsEvent.pairingChanged(connections.size()));
	}

	public void unpair(String host)
	{
		// A null host unpairs every node.
		if (host != null)
		{
			// unpair specific host
			for (NodeAddress address : (Set<NodeAddress>) connections.keySet())
			{
				
				// Only the first match is removed. The break must stay because the keySet
				// iteration cannot continue after the map is modified.
				if (address.getHost().equals(host) || address.matchesHost(host))
				{
					PairedNode node = (PairedNode) connections.remove(address);
					pairedNodes.remove(address);
					node.disconnect();
					log.info(String.format("unpaired from %s", host));
					break;
				}
			}
		}
		else
		{
			// unpair all hosts
	    	// stop listeners first
	    	for (AbstractPerspective perspective : (Collection<AbstractPerspective>) LfsService.getInstance().getPairedPerspectives())
	    	{
	    		perspective.stop();
	    	}

	    	// now it's safe to close connections
	    	for (PairedNode peer : (Collection<PairedNode>) connections.values())
	    	{
	    		peer.disconnect();
	    	}
	    	connections.clear();
			pairedNodes.clear();
			log.info("unpaired all nodes");
		}
		
		EventBusHolder.getBus().post(LfsEvent.pairingChanged(connections.size()));
	}

	public boolean isPaired(NodeAddress address)
	{
		PairedNode connection = (PairedNode) connections.get(address);
		// An unknown address and a known but offline node both give false.
		return connection != null ? connection.isConnected() : false;
	}

	/** Finds paired connection for a given host, or null if there is no pairing with the host. */
	public PairedNode findConnection(String host)
	{
		for (NodeAddress address : (Set<NodeAddress>) connections.keySet()) 
		{
			try
			{
				if (address.getHost().equals(host) ||
					address.matchesHost(host))
				{
					return (PairedNode) connections.get(address);
				}
			}
			catch (Exception e)
			{
				// unresolvable hosts are skipped
				if (!(e instanceof UnknownHostException)) throw e;
			}
		}
		return null;
	}

	/** Connections to nodes paired for distributed perspectives. */
	public Collection getConnections()
	{
		// Returns a copy, so callers can iterate while pairs are added or removed.
		return Lists.newArrayList(connections.values());
	}

	/** True if there are other nodes paired for distributed perspectives. */
	public boolean isPairingActive()
	{
		try
		{
			if (!LicenseManager.getInstance().supportsFeature(Feature.PAIRING)) return false;
			// Active only when no other node is paired to this one. If a check throws, the result
			// falls through to the configured list.
			if (!LfsService.getInstance().getPairs().isEmpty()) return false;
		}
		catch (Exception ignored)
		{
		}
		
		return !pairedNodes.isEmpty();
	}
	
	public boolean hasServerPairs()
	{
		try
		{
			// Any exception while checking counts as having no server pairs.
			if (!LicenseManager.getInstance().supportsFeature(Feature.PAIRING)) return false;
			if (LfsService.getInstance().getPairs().isEmpty()) return false;
			return true;
		}
		catch (Exception e) { }
		
		return false;
	}
	
	public String getFirstPairName()
	{
		try
		{
			Set pairs = LfsService.getInstance().getPairs();
			if (pairs.isEmpty()) return null;
			// Returns the first name in the set's iteration order.
			return (String) pairs.iterator().next();
		}
		catch (Exception ig) { }
		return null;
	}
}
