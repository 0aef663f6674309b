package com.braterio.logfaces.client.model;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.ui.IMemento;

/**
 * Components model.
 */
public class ComponentsModel extends ContextElement implements Persistent {

	/**
	 * Components are keyed by name in a TreeMap, so getComponents, save and getComponentModel go
	 * in name order.
	 */
	private Map<String, ComponentModel> components;

	/**
	 * Lookup from package name to component name, used by getComponent(event). A package maps to
	 * one component; the last one written wins.
	 */
	private Map<String, String> hash;

	private static ComponentsModel instance;

	private ListenerList<ContextListener> listeners;

	private ComponentsModel() {
		components = new TreeMap<>();
		hash = new HashMap<>();
		listeners = new ListenerList<>();
	}

	/**
	 * Get instance.
	 *
	 * @return instance
	 */
	public static ComponentsModel getInstance() {
		if (instance == null) {
			instance = new ComponentsModel();
		}
		return instance;
	}

	/**
	 * @see com.braterio.logfaces.client.Persistent#load(org.eclipse.ui.IMemento)
	 */
	public void load(IMemento memento) {
		// clear fires contextChanged before the new contents are read, and load fires it again
		// afterward.
		clear();
		IMemento root = memento.getChild("components");
		if (root == null) {
			return;
		}
		for (IMemento cm : root.getChildren("component")) {
			ComponentModel component = new ComponentModel(cm);
			// A later component with the same name replaces an earlier one.
			components.put(component.getName(), component);
			for (String pack : component.getPackageNames()) {
				hash.put(pack, component.getName());
			}
		}
		fireContextChanged();
	}

	/**
	 * @see com.braterio.logfaces.client.Persistent#save(org.eclipse.ui.IMemento)
	 */
	public void save(IMemento memento) {
		IMemento root = memento.createChild("components");
		for (ComponentModel component : components.values()) {
			component.save(root);
		}
	}

	@Override
	protected void fireContextChanged() {
		// getListeners returns a snapshot array, so listeners may add or remove listeners while
		// being notified.
		Object[] rls = listeners.getListeners();
		for (int i = 0; i < rls.length; i++) {
			ContextListener listener = (ContextListener) rls[i];
			listener.contextChanged();
		}
	}

	/**
	 * Get name of the model.
	 *
	 * @return name
	 */
	public String getName() {
		return "components";
	}

	/**
	 * Get parent for this model.
	 *
	 * @return null
	 */
	public ContextElement getParent() {
		// The root of the context tree has no parent.
		return null;
	}

	/**
	 * Get component.
	 *
	 * @param name
	 *            name
	 * @return component
	 */
	public ComponentModel getComponent(String name) {
		return components.get(name);
	}

	/**
	 * Get package names.
	 *
	 * @param component
	 *            component
	 * @return package names
	 */
	public Collection<String> getPackageNames(String component) {
		Set<String> packs = Sets.newTreeSet();
		// An unknown component name throws NullPointerException here.
		ComponentModel cmodel = getComponent(component);
		for (String name : cmodel.getPackageNames()) {
			packs.add(name);
		}
		return packs;
	}

	/**
	 * Get full qualified class names.
	 *
	 * @param components
	 *            components
	 * @return logger names
	 */
	public String[] getFullLoggerNames(String[] components) {
		// The TreeSet merges loggers shared by several components and sorts them. Unknown
		// component names are skipped.
		Set<String> ret = new TreeSet<>();
		for (String compName : components) {
			ComponentModel cmodel = getComponent(compName);
			if (cmodel != null) {
				for (String name : cmodel.getFullLoggerNames()) {
					ret.add(name);
				}
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * Get all component names from model.
	 *
	 * @return component names
	 */
	public Collection<String> getComponentNames() {
		// This is a live view of the map keys, not a copy.
		return components.keySet();
	}

	/**
	 * Add listener.
	 *
	 * @param listener
	 *            listener
	 */
	public void addContextListener(ContextListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove listener.
	 *
	 * @param listener
	 *            listener
	 */
	public void removeContextListener(ContextListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Add component.
	 *
	 * @param name
	 *            name
	 * @param packages
	 *            packages
	 */
	public void addComponent(String name, Collection<String> packages) {
		ComponentModel component = new ComponentModel(name);
		// The component's parent is this model, so listeners get contextChanged here and again
		// below.
		component.setPackages(packages, true);
		components.put(name, component);
		for (String pack : packages) {
			hash.put(pack, name);
		}
		fireContextChanged();
	}

	/**
	 * Add component.
	 *
	 * @param name
	 *            name
	 * @param names
	 *            names
	 * @return the created component
	 */
	public ComponentModel addComponent(String name, String[] names) {
		ComponentModel component = new ComponentModel(name);
		component.setPackages(names);
		components.put(name, component);
		for (String pack : names) {
			hash.put(pack, name);
		}
		fireContextChanged();
		return component;
	}

	/**
	 * Call after changing a component's packages. It drops the component's old entries, then adds
	 * or overwrites entries for its current packages.
	 */
	public void rehash(ComponentModel component) {
		hash.values().removeIf(component.getName()::equals);
		for (String pack : component.getPackageNames()) {
			hash.put(pack, component.getName());
		}
	}

	/**
	 * Remove component.
	 *
	 * @param name
	 *            name
	 */
	public void removeComponent(String name) {
		components.remove(name);
		// Removal through the values view drops one matching entry per call, so the loop repeats
		// until none of this component's packages remain.
		while (hash.values().contains(name)) {
			hash.values().remove(name);
		}
		fireContextChanged();
	}

	/**
	 * Rename component.
	 *
	 * @param name
	 *            name
	 * @param newName
	 *            new name
	 */
	public void renameComponent(String name, String newName) {
		ComponentModel component = components.remove(name);
		if (component == null) {
			return;
		}
		component.setName(newName);
		components.put(newName, component);
		// Calling put on an existing key is not a structural change, so updating values while
		// iterating keySet does not throw ConcurrentModificationException.
		for (String pack : hash.keySet()) {
			if (hash.get(pack).equals(name)) {
				hash.put(pack, newName);
			}
		}
		fireContextChanged();
	}

	/**
	 * Get component models.
	 *
	 * @return component models
	 */
	public ComponentModel[] getComponents() {
		return components.values().toArray(new ComponentModel[components.size()]);
	}

	/**
	 * Get the model as map.
	 *
	 * @return map
	 */
	public Map<String, List<String>> toMap() {
		Map<String, List<String>> map = Maps.newHashMap();
		for (String name : components.keySet()) {
			ComponentModel component = components.get(name);
			map.put(name, component.getPackageNamesList());
		}
		return map;
	}

	/**
	 * Get component name for the log event.
	 *
	 * @param event
	 *            log event
	 * @return component
	 */
	public String getComponent(LoggingEventVO event) {
		// Unmapped packages and a null package both give "" rather than null.
		String packageName = event.getLoggerNamePackage();
		if (packageName == null) {
			return "";
		}
		return hash.containsKey(packageName) ? hash.get(packageName) : "";
	}

	/**
	 * Get component model for the log event.
	 *
	 * @param event
	 *            log event
	 * @return component
	 */
	public ComponentModel getComponentModel(LoggingEventVO event) {
		// Scans package lists in name order instead of using the lookup. The first component
		// containing the package wins.
		String packageName = event.getLoggerNamePackage();
		if (packageName != null) {
			for (ComponentModel component : components.values()) {
				if (component.getPackageNamesList().contains(packageName)) {
					return component;
				}
			}
		}
		return null;
	}

	/**
	 * Get package names for the log event.
	 *
	 * @param event
	 *            log event
	 * @return package names
	 */
	public String[] getPackageNames(LoggingEventVO event) {
		String componentName = getComponent(event);
		// "" names no component, so unmapped events get an empty array.
		ComponentModel model = components.get(componentName);
		if (model != null) {
			return model.getPackageNames();
		}
		return new String[0];
	}

	/**
	 * Clear the model.
	 */
	public void clear() {
		components.clear();
		hash.clear();
		fireContextChanged();
	}

}
