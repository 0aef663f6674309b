/*
 * Keeps the root of the perspective tree: named PerspectiveVO entries, sorted by name, each with
 * this model as parent. Every add, remove or clear tells all registered ContextListeners. load
 * first clears the entries and then adds each saved perspective, so listeners hear one change for
 * the clear and one for each perspective. save writes the entries under a "logperspectives"
 * memento child.
 */
package com.braterio.logfaces.client.model;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Persistent;

import java.util.List;
import java.util.TreeMap;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.ui.IMemento;

public class LogPerspectivesModel extends ContextElement implements Persistent {
	/**
	 * Keyed by perspective name, so adding a perspective with a name already present replaces the
	 * old one.
	 */
	private TreeMap<String,PerspectiveVO> perpectives = new TreeMap<String,PerspectiveVO>();
	private ListenerList<ContextListener> listeners = new ListenerList<ContextListener>();
	private static LogPerspectivesModel instance;
	
	private LogPerspectivesModel(){
	}
	
	public static LogPerspectivesModel getInstance(){
		if (instance == null)
			instance = new LogPerspectivesModel();
		return instance;
	}
	
	@Override
	public String getName() {
		return "root";
	}

	@Override
	public ContextElement getParent() {
		return null;
	}

	/**
	 * Entries come in ascending name order, because of the TreeMap.
	 */
	public ContextElement[] getEntries() {
		if (perpectives != null)
			return perpectives.values().toArray(new ContextElement[perpectives.size()]);
		return new ContextElement[0];
	}
	
	/**
	 * Returns a new list, so changing it does not touch the model.
	 */
	public List<PerspectiveVO> listEntries(){
		return Lists.newArrayList(perpectives.values());
	}
	
	/**
	 * Sets the parent before storing, so a listener that is called can walk up from the entry.
	 */
	public void addPerspective(final PerspectiveVO entry){
		entry.setParent(this);
		perpectives.put(entry.getName(), entry);
		fireContextChanged();
	}
	
	public PerspectiveVO getPerspective(final String name){
		return perpectives.get(name);
	}

	/**
	 * Listeners are notified even when no perspective had that name.
	 */
	public void removePerspective(final String name){
		perpectives.remove(name);
		fireContextChanged();
	}
	
	public void removeAll(){
		perpectives.clear();
		fireContextChanged();
	}  
	
	public boolean hasPerspective(final String name){
		if (perpectives.get(name) != null)
			return true;
		return false;
	}
	
	public void addContextListener(final ContextListener listener){
		listeners.add(listener);
	}

	public void removeContextListener(final ContextListener listener){
		listeners.remove(listener);
	}

	@Override
	protected void fireContextChanged(){
		// Loops over the array from getListeners, so a listener can remove itself during the
		// callback.
		Object[] rls = listeners.getListeners();
		for(int i = 0; i < rls.length; i++) {
			ContextListener listener = ((ContextListener) rls[i]);
			listener.contextChanged();
		}
	}

	@Override
	public void load(final IMemento memento) {
		// Clearing comes first, so a memento without "logperspectives" leaves the model empty.
		removeAll();
		IMemento root = memento.getChild("logperspectives");
		if (root == null)
			return;
		for (IMemento m : root.getChildren("logperspective")) {
			addPerspective(new PerspectiveVO(m));
		}
	}

	@Override
	public void save(final IMemento memento) {
		IMemento root = memento.createChild("logperspectives");
		for (PerspectiveVO p : perpectives.values()) {
			p.save(root);
		}
	}
	
}
