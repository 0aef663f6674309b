/*
 * Runs each log event through an ordered chain of pivot nodes and lets callers edit that chain.
 * start registers the instance on the event bus and builds the chain from the configuration
 * document's pivot element: blacklist handler first, flood manager second, then one entry per
 * plugin element. handle asks each node in turn and reports rejection as soon as one node refuses
 * the event. Plugin updates and removals arrive as bus events and patch or drop matching entries,
 * and saveConfig has every node write itself under a fresh pivot element. The chain list exists
 * only after loadConfig has run, so start must come before handle and the editing methods.
 */
package com.braterio.logfaces.server.ingest2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.PivotNode;
import com.braterio.logfaces.server.pivot.PluginManager;
import com.braterio.logfaces.server.util.EventBus;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Singleton
 */
public class PivotChain implements Lifecycle, PivotNode {

	Logger logger = LogManager.getLogger(getClass());

	// contains the blacklist handler, the flood manager and the configured
	// plugins, in processing order
	private List<PivotNode> chain;

	private boolean started;

	private static PivotChain instance;

	public static PivotChain getInstance() {

		// Created on first request, then the same instance is returned on every call.
		if (instance == null) {
			instance = new PivotChain();
		}

		return instance;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void start() {
		// A second start is ignored; after stop, start rebuilds the chain from the configuration.
		if (started) {
			return;
		}

		EventBus.getInstance().register(this);

		// loadConfig ignores this argument and looks up the pivot element itself.
		loadConfig(ConfigManager.getInstance().selectElement("pivot"));

		logger.info("pivot is ready to handle events");

		started = true;
	}

	@Override
	public void stop() {
		if (!started) {
			return;
		}

		// Every node, the blacklist handler and flood manager included, is stopped; the list
		// itself stays until the next loadConfig.
		for (Object node2 : chain) {
			PivotNode node = (PivotNode) node2;
			node.stop();
		}

		EventBus.getInstance().unregister(this);

		started = false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restart() {
		// stop clears the started flag, so start reloads the configuration and rebuilds the chain
		// from scratch.
		stop();
		start();
	}

	@Override
	public boolean isActive() {
		return started;
	}

	@Override
	public boolean isFixed() {
		return true;
	}

	@Override
	public String getName() {
		return "Pivot chain";
	}

	// passes the event through every node, stops at the first rejection
	@Override
	public boolean handle(LogEvent logEvent) {

		for (Object node2 : chain) {

			PivotNode node = (PivotNode) node2;

			if (!node.handle(logEvent)) {
				return false;
			}
		}

		// Reached when no node refused; an empty chain, as left when there is no pivot element,
		// accepts every event.
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	/**
	 * fixed for chain
	 */
	@Override
	public void setEnabled(boolean b) {
	}

	@Override
	public Map getArgs() {
		return Maps.newHashMap();
	}

	@Override
	public void setArgs(Map parameter) {
	}

	@Override
	public int getPid() {
		return -1;
	}

	@Override
	public void setPid(int pid) {
	}

	/**
	 * load configuration for blacklist filters and plugins from configuration XML
	 * document
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void loadConfig(Element ingnored) {

		// every time from scratch
		chain = Lists.newArrayList();

		// Only the first pivot element under the document root is used.
		Element root = (Element) ConfigManager.getInstance().getDocument().getRootElement()
				.selectSingleNode("pivot");

		// Without a pivot element the chain stays empty, with no blacklist or flood manager.
		if (root == null) {
			return;
		}

		// 1 blacklist
		BlacklistHandler blacklist = BlacklistHandler.getInstance();
		// Both singletons are reconfigured from the same element and take positions 0 and 1, which
		// moveNode relies on.
		blacklist.loadConfig(root);
		chain.add(blacklist);

		// 2 flood manager
		FloodManager fm = FloodManager.getInstance();
		fm.loadConfig(root);
		chain.add(fm);

		// 3 plugins
		for (Node pluginNode : root.selectNodes("plugin")) {
			// Each plugin element becomes a new entry after the flood manager, in document order.
			chain.add(new PivotPlugin(this, (Element) pluginNode));
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void saveConfig(Element root) {

		// Before start or in read-only mode nothing is written and any existing pivot element
		// stays.
		if (!started || ConfigManager.isReadOnly()) {
			return;

		}

		// current set of plugins
		Element pivotDef = (Element) root.selectSingleNode("pivot");
		if (pivotDef != null) {
			// Only the first pivot element is replaced; each node then writes its own settings
			// into the new one, in chain order.
			root.remove(pivotDef);
		}

		// new pivot plugin chain
		Element newPivotDef = root.addElement("pivot");

		for (Object node2 : chain) {
			PivotNode node = (PivotNode) node2;
			node.saveConfig(newPivotDef);
		}
	}

	@Subscribe
	@SuppressWarnings("unchecked")
	public void onEvent(LfsEvent lfsEvent) {

		switch (lfsEvent.getType()) {
			case PLUGIN_UPDATED:

				// a plugin has been updated, make every entry using it use the
				// update by replacing the reference
				int pid = lfsEvent.getInt();
				// Every entry with this id gets the current plugin object from PluginManager, so
				// entries sharing one plugin are all refreshed.
				for (PivotNode node : chain) {
					if (node instanceof PivotPlugin && node.getPid() == pid) {
						((PivotPlugin) node).plugin = PluginManager.getInstance().getPlugin(pid);
					}
				}
				break;

			case PLUGIN_REMOVED:

				// All plugin entries with the removed id are dropped, not just the first.
				chain.removeIf(node -> node instanceof PivotPlugin && node.getPid() == lfsEvent.getInt());
				break;

			default:
				break;
		}
	}

	public List<PivotNode> getPlugins() {
		// Returns the live list, so changes made through it change the chain itself.
		return chain;
	}

	public PivotPlugin findPlugin(int pid) {

		for (Object node2 : chain) {

			PivotNode node = (PivotNode) node2;
			if ((node instanceof PivotPlugin) && (node.getPid() == pid)) {
				return (PivotPlugin) node;
			}
		}

		return null;
	}

	public boolean hasPlugin(int pid) {
		return findPlugin(pid) != null;
	}

	public PivotNode getNode(int index) {

		// Out-of-range indexes give null here, while updateNode, setEntryActive and removeNode
		// index the list directly and throw instead.
		if ((index >= 0) && (index < chain.size())) {
			return chain.get(index);
		}

		return null;
	}

	/**
	 * the chain (even without plugins!) looks like: bl, flood, [plugin..]. blacklist
	 * and flood entries may not be moved and are fixed
	 */
	public void moveNode(int index, boolean up) {

		PivotNode node = getNode(index);

		// Invalid indexes and nodes reporting themselves fixed stay where they are.
		if ((node == null) || node.isFixed()) {
			return;
		}

		// the first plugin cannot move above the flood manager
		if ((chain.indexOf(node) == 2) && up) {
			return;
		}

		// The last entry cannot move further down.
		if ((chain.indexOf(node) == (chain.size() - 1)) && !up) {
			return;
		}

		// reinsert
		int pos = chain.indexOf(node);
		// Example with [blacklist, flood, A, B]: moving index 3 up removes B and reinserts it at
		// 2, giving [blacklist, flood, B, A]; moving index 2 down gives the same result.
		chain.remove(node);

		if (up) {
			chain.add(pos - 1, node);
		} else {
			chain.add(pos + 1, node);
		}
	}

	@SuppressWarnings("unchecked")
	public PivotNode addNode(int pid, Map parameter) {

		PivotPlugin newPlugin = new PivotPlugin(this, pid, parameter);
		// New plugins are appended after all existing entries.
		chain.add(newPlugin);

		return newPlugin;
	}

	public PivotNode updateNode(int index, int changedPluginId, Map changedParameter) {

		PivotNode entry = chain.get(index);
		entry.setPid(changedPluginId);
		entry.setArgs(changedParameter);

		return entry;
	}

	public PivotNode setEntryActive(int index, boolean active) {

		PivotNode entry = chain.get(index);
		entry.setEnabled(active);

		return entry;
	}

	public void removeNode(int index) {
		// Removes by position, shifting later entries up; an index outside the list throws
		// IndexOutOfBoundsException.
		chain.remove(index);
	}
}
