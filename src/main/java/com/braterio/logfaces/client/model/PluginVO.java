/*
 * Pairs a plugin name with the argument values last used for it, and persists them as a "plugin"
 * memento child holding one "arg" child per name and value. When built from a PluginInstance, each
 * argument the plugin declares starts mapped to an empty string. When built from a memento, the
 * saved name and values are read first, then the live plugin is looked up by name through
 * PluginsDelegate. Instances order by name.
 */
package com.braterio.logfaces.client.model;

import com.google.common.collect.Maps;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.server.core.LogFacesPlugin;
import com.braterio.logfaces.server.pivot.PluginInstance;

import java.util.List;
import java.util.Map;

import org.eclipse.ui.IMemento;

public class PluginVO extends ContextElement implements Comparable<PluginVO>, Persistent {

	private String name = "";
	private Map<String,String> lastArgs;
	private LogFacesPlugin plugin;
	
	public PluginVO(PluginInstance holder) {
		this.plugin = holder.getPlugin();
		this.name = holder.getName();
		this.lastArgs = Maps.newHashMap();
		// A null argument list leaves lastArgs empty.
		List<String> args = plugin.getArgs();
		if(args != null) {
			for(String arg : plugin.getArgs()) {
				lastArgs.put(arg, "");
			}
		}
	}
	
	public PluginVO(IMemento memento) {
		// load must run first, because the lookup uses the name it reads. A name the manager no
		// longer knows leaves plugin null.
		load(memento);
		plugin = PluginsDelegate.getInstance().getPlugin(name);
	}

	@Override
	public void load(IMemento memento) {
		name = memento.getString("name");
		lastArgs = Maps.newHashMap();
		IMemento args[] = memento.getChildren("arg");
		if(args != null){
			for(IMemento m : args) {
				lastArgs.put(m.getString("name"), m.getString("value"));
			}
		}
	}

	@Override
	public void save(IMemento memento) {
		IMemento root = memento.createChild("plugin");
		root.putString("name", name);
		for(String arg : lastArgs.keySet()) {
			IMemento m = root.createChild("arg");
			m.putString("name", arg);
			m.putString("value",lastArgs.get(arg));
		}
	}

	@Override
	public int compareTo(PluginVO o) {
		return name.compareTo(o.getName());
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public ContextElement getParent() {
		return PluginsDelegate.getInstance();
	}

	@Override
	protected void fireContextChanged() {
	}
	
	public LogFacesPlugin getPlugin() {
		// Looks the plugin up again on every call, so a reinstall or removal is picked up. The
		// result is null when the name is not found.
		plugin = PluginsDelegate.getInstance().getPlugin(name);
		return plugin;
	}
	
	public boolean isUserActionable() {
		// Returns false only for the plugin with this exact name.
		return !("IP2Geolocation converter".equals(name));
	}
}
