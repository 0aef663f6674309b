/*
 * Pivot node that passes each event to a plugin looked up by numeric id from the plugin manager.
 * Its pid, enabled flag and name/value arguments are read from and written to a "plugin" XML
 * element. handle calls the plugin with a one-event list: a null result rejects the event, a
 * Boolean result decides it, and any other result or a thrown error lets the event pass.
 */
package com.braterio.logfaces.server.ingest2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogFacesPlugin;
import com.braterio.logfaces.server.core.PivotNode;
import com.braterio.logfaces.server.pivot.PluginManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Pivot node that passes events to a server-side plugin.
 */
public class PivotPlugin implements PivotNode {
	
	LogFacesPlugin plugin;
	private int pid;	
	private boolean enabled;
	private Map args;
	
	final PivotChain chain; 
	
	
	/**
	 * This constructor leaves enabled false, so the node passes every event until setEnabled(true)
	 * is called.
	 */
	public PivotPlugin(PivotChain chain, int pid, Map args) {
		this.chain = chain;
		this.pid = pid;
		this.plugin = PluginManager.getInstance().getPlugin(pid);
		this.args = args;
	}
	
	public PivotPlugin(PivotChain chain, Element cfg) {
		this.chain = chain;
		loadConfig(cfg);
	}

	@Override
	public String getName() {
		return plugin != null ? plugin.getName() : "unknown plugin";
	}

	public boolean isActive() {
		return false;
	}

	@Override
	public boolean isFixed() {
		return false;
	}

	/** The chain stops: the plugin itself stays with the plugin manager, this node lets go of it. */
	@Override
	public void stop() {
		plugin = null;
	}
	
	@Override
	public void loadConfig(Element cfg) {
		try {
			// A missing or non-numeric pid throws here, and the catch block then disables the
			// node.
			pid = Integer.parseInt(cfg.attributeValue("pid"));
			// A missing attribute parses as false.
			enabled = Boolean.parseBoolean(cfg.attributeValue("enabled"));
			plugin = PluginManager.getInstance().getPlugin(pid);
			args = Maps.newHashMap();
			// Repeated arg names keep the last value.
			for (Node argel : cfg.selectNodes("arg")) {
				args.put(((Element) argel).attributeValue("name"), ((Element) argel).attributeValue("value"));
			}
		} catch (Exception e) {
			enabled = false;
			plugin = null;
			args = null;
			// Errors are logged through the owning chain's logger.
			chain.logger.error("failed to initialize pivot plugin", e);
		}
	}
	
	@Override
	public void saveConfig(Element parent) {
		Element node = parent.addElement("plugin")
			.addAttribute("pid", Integer.toString(pid))
			.addAttribute("enabled", Boolean.toString(enabled));
			
		// With null args, only the plugin element is written, with no arg children.
		if (args != null)
		for (String key : (Set<String>) args.keySet()) {
			node.addElement("arg")
				.addAttribute("name", key)
				.addAttribute("value", (String)args.get(key));
		}
	}

	public void reset() {}

	@Override
	public boolean handle(LogEvent evt) {
		// A disabled node, a node without a plugin, or a null event never blocks anything.
		if (!enabled || plugin == null || evt == null) return true;
		try {
			Object res = plugin.handleEvents(Lists.newArrayList(evt), args);
			if (res == null) return false;
			if(!(res instanceof Boolean)) return true;
			return (boolean) res;
		} catch (Throwable e) {
			// failures on events of the "lfs" domain are not logged
			if (!"lfs".equals(evt.getDomainName()))
				chain.logger.error(String.format("plugin '%s' thrown exception %s", plugin.getName(), e.getMessage()), e);
			return true;
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enable) {
		// Enabling is refused while no plugin is resolved.
		enabled = plugin != null ? enable : false;
	}

	@Override
	public Map getArgs() {
		return args;
	}

	@Override
	public void setArgs(Map args) {
		this.args = args;
	}

	@Override
	public int getPid() {
		return pid;
	}

	@Override
	public void setPid(int id) {
		this.pid = id;
		// Looks the plugin up again for the new id; if no plugin is found, handle passes
		// everything.
		this.plugin = PluginManager.getInstance().getPlugin(id);
	}


}
