package com.braterio.logfaces.server.pairing;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.ServerAddress;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.features.LicenseFeature;
import com.braterio.logfaces.server.features.LicenseService;
import com.braterio.logfaces.server.c.AbstractPerspective;
import com.braterio.logfaces.server.remoting.LfsService;
import com.braterio.logfaces.server.util.EventBus;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Manages lifecycle of this node paired logFaces server nodes.
 * 
 */
public class PairingManager {

	Logger logger = LogManager.getLogger(getClass());

	List pairs = Lists.newArrayList();
	Map connections = Maps.newLinkedHashMap();
	private boolean active = false;

	private static PairingManager instance;

	/**
	 * Obtain the manager singleton.
	 */
	public static PairingManager getInstance() {
		if (instance == null) {
			instance = new PairingManager();
		}
		return instance;
	}

	/**
	 * Start pairing manager, no effect if not licensed.
	 */
	public void start() {
		if (!LicenseService.getInstance().isFeatureEnabled(LicenseFeature.PAIRING)) {
			return;
		}
		pairs = loadPairs();
		active = true;
		if (pairs.isEmpty()) {
			logger.info("no pairing nodes");
		} else {
			new Thread(new PairingInitializer(this)).start();
		}
	}

	/**
	 * Terminates this manager and pairing connections.
	 */
	@SuppressWarnings("unchecked")
	public void stop() {
		savePairs();

		// remove paired perspectives
		for (AbstractPerspective p : (Collection<AbstractPerspective>) LfsService.getInstance().getPairedPerspectives()) {
			p.stop3();
		}

		// close all paired connections
		for (Iterator itr = connections.values().iterator(); itr.hasNext();) {
			Pairing p = (Pairing) itr.next();
			p.stop();
		}
		connections.clear();
		pairs.clear();
		active = false;
		logger.info("pairing manager terminated");
	}

	/**
	 * Load list of paired nodes from configuration file.
	 */
	@SuppressWarnings("unchecked")
	public List loadPairs() {
		List result = Lists.newArrayList();
		Element pairsElement = (Element) ServerConfig.getInstance().getDocument().getRootElement().selectSingleNode("pairs");
		if (pairsElement != null) {
			List nodeElements = pairsElement.selectNodes("node");
			for (Iterator itr = nodeElements.iterator(); itr.hasNext();) {
				Element ne = (Element) itr.next();
				try {
					ServerAddress address = new ServerAddress(ne.attributeValue("host"), Integer.parseInt(ne.attributeValue("port")), Boolean.parseBoolean(ne
							.attributeValue("ssl")));
					result.add(address);
				} catch (Exception e) {
					logger.warn(String.format("bad config in paired node '%s', error: %s", ne.attributeValue("host"), e));
				}
			}
		}
		return result;
	}

	public List getPairs() {
		return pairs;
	}

	/**
	 * Is there any paired address found in configuration?
	 */
	public boolean hasPairs() {
		return !pairs.isEmpty();
	}

	/**
	 * Save paired nodes to configuration file.
	 */
	public void savePairs() {
		if (ServerConfig.isReadOnly() || !active) {
			return;
		}
		Document document = ServerConfig.getInstance().getDocument();
		Element pairsElement = (Element) document.getRootElement().selectSingleNode("pairs");
		if (pairsElement != null) {
			document.getRootElement().remove(pairsElement);
		}
		pairsElement = document.getRootElement().addElement("pairs");
		for (Iterator itr = connections.keySet().iterator(); itr.hasNext();) {
			ServerAddress address = (ServerAddress) itr.next();
			pairsElement.addElement("node").addAttribute("host", address.getHost()).addAttribute("port", Integer.toString(address.getPort()))
					.addAttribute("ssl", Boolean.toString(address.isSecure()));
		}
	}

	/**
	 * Pairs this node with the given one. An existing pairing with the same
	 * host is dropped first.
	 * 
	 * @param address
	 *            address of a peer server node
	 * @throws Exception
	 *             if pairing is not licensed, the address is this node or the
	 *             peer is already paired to this node.
	 */
	public void pair(ServerAddress address) {
		try {
			if (!LicenseService.getInstance().isFeatureEnabled(LicenseFeature.PAIRING)) {
				throw new Exception("pairing is not licensed");
			}

			// ensure address is not the same as this server
			int port = ServerConfig.getInstance().getRemotingPort();
			if (address.isLocal() && address.getPort() == port) {
				throw new Exception("pairing with itself is not allowed: " + address);
			}

			// ensure we are not paired from the other side
			for (Iterator itr = LfsService.getInstance().getPairs().iterator(); itr.hasNext();) {
				String pn = (String) itr.next();
				if (address.matches(pn)) {
					throw new Exception(String.format("node %s is currently paired to this node, pairing can only be one way", address.getHost()));
				}
			}

			// drop an existing pairing with the same host
			unpair(address.getHost());

			// establish new connection
			PairingConnection connection = new PairingConnection();
			connection.start(address);
			connections.put(address, connection);
			pairs.add(address);
			logger.info(String.format("paired with %s", address));
			EventBus.getInstance().post(LfsEvent.pairingChanged(connections.size()));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Unpair from all peer nodes or from a node indicated by the given
	 * hostname/IP.
	 * 
	 * @param hostname
	 *            hostname or IP of an already paired node. If null, this
	 *            manager unpair all connections.
	 */
	@SuppressWarnings("unchecked")
	public void unpair(String hostname) {
		if (hostname != null) {
			// find paired connection with the given host
			for (Iterator itr = connections.keySet().iterator(); itr.hasNext();) {
				ServerAddress sa = (ServerAddress) itr.next();
				if (sa.getHost().equals(hostname) || sa.matches(hostname)) {
					Pairing p = (Pairing) connections.remove(sa);
					pairs.remove(sa);
					p.stop();
					logger.info(String.format("unpaired from %s", hostname));
					break;
				}
			}
		} else {
			// remove paired perspectives
			for (AbstractPerspective p : (Collection<AbstractPerspective>) LfsService.getInstance().getPairedPerspectives()) {
				p.stop3();
			}

			// unpair all connections
			for (Iterator itr = connections.values().iterator(); itr.hasNext();) {
				Pairing p = (Pairing) itr.next();
				p.stop();
			}
			connections.clear();
			pairs.clear();
			logger.info("unpaired all nodes");
		}
		EventBus.getInstance().post(LfsEvent.pairingChanged(connections.size()));
	}

	/**
	 * Is a pairing connection established.
	 */
	public boolean isPairConnected(ServerAddress address) {
		Pairing pairing = (Pairing) connections.get(address);
		return pairing != null ? pairing.isConnected() : false;
	}

	/**
	 * Find a pairing based on the given hostname, null if there is none.
	 */
	public Pairing findPairing(String hostname) {
		for (Iterator itr = connections.keySet().iterator(); itr.hasNext();) {
			try {
				ServerAddress key = (ServerAddress) itr.next();
				if (false) {
					throw (UnknownHostException) null;
				}
				if (key.getHost().equals(hostname) || key.matches(hostname)) {
					return (Pairing) connections.get(key);
				}
			} catch (UnknownHostException e) {
				continue;
			}
		}
		return null;
	}

	public Collection getPairings() {
		return Lists.newArrayList(connections.values());
	}

	/**
	 * Is pairing with another node is available and possible from this node?
	 */
	public boolean isPairingAvailable() {
		try {
			if (!LicenseService.getInstance().isFeatureEnabled(LicenseFeature.PAIRING)) {
				return false;
			}
			if (!LfsService.getInstance().getPairs().isEmpty()) {
				return false;
			}
		} catch (Exception e) {
			// nothing
		}
		return !pairs.isEmpty();
	}

	/**
	 * Is this node currently paired from the other side.
	 */
	public boolean isPaired() {
		try {
			if (!LicenseService.getInstance().isFeatureEnabled(LicenseFeature.PAIRING)) {
				return false;
			}
			return !LfsService.getInstance().getPairs().isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Obtain the first pair, if it is the case of other-side pairing. Otherwise
	 * null.
	 */
	public String getFirstPairName() {
		try {
			Set pairs = LfsService.getInstance().getPairs();
			return pairs.isEmpty() ? null : (String) pairs.iterator().next();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
