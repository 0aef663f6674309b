/*
 * Keeps the application's list of dashboards in a lazily created singleton. add, clone, rename and
 * remove change the list and then post a dashboardsModel event on LfsEventBus; clear and load
 * change it without posting anything. Lookups are by name. load and save use a dashboards element
 * that holds a lastUsed name and one child per dashboard.
 */
package com.braterio.logfaces.client.dashboard;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.model.ContextElement;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.util.List;

import org.eclipse.ui.IMemento;

/**
 * Dashboards storage
 */
public class DashboardsModel extends ContextElement implements Persistent {
	private List<Dashboard> dashboards = Lists.newArrayList();
	private static DashboardsModel instance;
	private String lastUsed;
	
	public static DashboardsModel getInstance() {
		if (instance == null) {
			// on demand
			instance = new DashboardsModel();
		}
		
		return instance;
	}
	
	public Dashboard getDashboard(String name) {
		// Linear search by name. add does not reject duplicate names, so the first match wins, and
		// null means no dashboard has that name.
		for (Dashboard d : this.dashboards) {
			if (d.getName().equals(name)) {
				return d;
			}
		}
		
		return null;
	}	
	
	@Override
	public String getName() {
		return null;
	}

	@Override
	public ContextElement getParent() {
		return null;
	}

	protected void fireContextChanged() {	    
	    LfsEventBus.getInstance().post(LfcEvent.dashboardsModel());	    	    
	}	
	
	public List<Dashboard> getDashboards() {
		// Returns a copy, so callers cannot change the model's list, though the Dashboard objects
		// inside it are shared.
		return Lists.newArrayList(dashboards);
	}
	
	public Dashboard add(String name) {
		Dashboard dashboard = new Dashboard(name);
		this.dashboards.add(dashboard);
		
		this.fireContextChanged();

		return dashboard;
	}
	
	/**
	 * Returns null when no dashboard has the given name; newName is not checked against the names
	 * already in use.
	 */
	public Dashboard clone(String name, String newName) {
		Dashboard dashboard = this.getDashboard(name);
		
		if (dashboard == null) return null;
		
		Dashboard clone = dashboard.clone();
		clone.setName(newName);
		
		// A change event is posted here, like add, rename and remove.
		this.dashboards.add(clone);
		
		this.fireContextChanged();
		
		return clone;
	}
	
	public void rename(String name, String newName) {
		Dashboard d = this.getDashboard(name);
		
		if (d != null) {
			d.setName(newName);
			
			// Keeps lastUsed pointing at the same dashboard after it is renamed.
			if (name.equals(this.lastUsed)) {
				lastUsed = newName;
			}
			
			this.fireContextChanged();			
		}		
	}
	
	public void remove(String name) {
		Dashboard d = this.getDashboard(name);
		
		if (d != null) {
			this.dashboards.remove(d);
			
			this.fireContextChanged();						
		}		
	}
	
	public ContextElement[] getEntries() {
		if (this.dashboards != null) {
			return this.dashboards.toArray(new ContextElement[dashboards.size()]);			
		}
		
		return new ContextElement[]{};
	}

	public void clear() {
		this.dashboards.clear();
	}	
	
	public boolean isEmpty() {
		return this.dashboards.isEmpty();
	}	
	
	public void load(IMemento parent) {
		// The list is cleared first, so a null parent or a missing dashboards element leaves an
		// empty model.
		clear();
		
		if (parent == null) return;
		
		IMemento memento = parent.getChild("dashboards");
		
		if (memento == null) return;
		
		this.lastUsed = memento.getString("lastUsed");
				
		for (IMemento m : memento.getChildren("dashboard")) {
			Dashboard dashboard = new Dashboard();
			dashboard.load(m);
			this.dashboards.add(dashboard);
		}
	}

	public void save(IMemento parent) {
		if (parent == null) return;
		
		IMemento memento = parent.createChild("dashboards");
		
		// A null lastUsed is written as an empty string.
		memento.putString("lastUsed", this.lastUsed != null ? lastUsed : "");
		
		for (Dashboard dashboard : this.dashboards) {
			dashboard.save(memento);
		}
	}

	public String getLastUsed() {
		return lastUsed;
	}

	public void setLastUsed(String lastUsed) {
		this.lastUsed = lastUsed;
	}	
}
