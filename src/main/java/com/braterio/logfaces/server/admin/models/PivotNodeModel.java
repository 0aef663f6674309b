/*
 * Form model for a pivot node, built from a configured PivotNode, from a PluginInstance, or empty
 * for a new node. A null source in either constructor leaves the defaults: empty name, disabled,
 * internal, pid -1 and no args.
 */
package com.braterio.logfaces.server.admin.models;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.PivotNode;
import com.braterio.logfaces.server.pivot.PluginInstance;

import java.util.List;
import java.util.Map;

/**
 * Model for a pivot node in destination
 */
public class PivotNodeModel {
	/* class fields */
	private String name = "";
	private Map args = Maps.newLinkedHashMap();
	private boolean enabled = false;
	private boolean internal = true;
	private int pid = -1;
	
	/*
	 * default constructor
	 */
	public PivotNodeModel() {}
	
	/*
	 * constructor with pivot node
	 */
	public PivotNodeModel(PivotNode pivot) {
		this.name = (pivot != null) ? pivot.getName() : "";
		this.args = (pivot != null) ? pivot.getArgs() : Maps.newHashMap();
		this.enabled = (pivot != null) ? pivot.isEnabled() : false;
		// internal mirrors the node's fixed flag.
		this.internal = (pivot != null) ? pivot.isFixed() : true;
		this.pid = (pivot != null) ? pivot.getPid() : -1;
	}
	
	/*
	 * constructor with plugin
	 */
	public PivotNodeModel(PluginInstance plugin) {
		this.name = (plugin != null) ? plugin.getName() : "";
		// A node built from a plugin starts disabled and internal whatever the plugin says.
		this.enabled = false;
		this.internal = true;
		this.pid =  (plugin != null) ? plugin.getId() : -1;
		setArgs((plugin != null) ? plugin.getArgs() : Lists.newArrayList());
	}
	
	/* 
	 * getters 
	 */
	
	public String getName() {
		return name;
	}

	public Map getArgs() {
		return args;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}
	
	/* 
	 * setters 
	 */
	
	public void setName(String name) {
		this.name = name;
	}

	public void setArgs(Map args) {
		this.args = args;
	}
	
	/**
	 * Turns argument names into a map with empty values, keeping list order: [host, port] becomes
	 * {host="", port=""}. A null list gives an empty map, duplicate names collapse into one entry,
	 * and a non-String element fails the cast.
	 */
	public void setArgs(List list) {
		this.args = Maps.newLinkedHashMap();
		if (list == null) return;
		
		for (Object str: list) {
			this.args.put((String)str, "");
		}
	}
	
	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

}
