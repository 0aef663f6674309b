/*
 * Represents one domain in the repository tree and sorts incoming entries by logger name. A
 * dotless logger name becomes a logger held directly by the domain. A dotted name goes to a
 * package named by the text before the last dot, which then takes the entry. Adding a new child
 * fires a change up the parent chain, and getEntries merges packages and direct loggers into one
 * name-sorted array.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class RepositoryDomainModel extends RepositoryElement {

	RepositoryElement parent;
	String name;
	/**
	 * Keyed by package name, the part of a logger name before its last dot.
	 */
	TreeMap<String, RepositoryPackageModel> packages = new TreeMap<String, RepositoryPackageModel>();
	/**
	 * Keyed by dotless logger names.
	 */
	TreeMap<String, RepositoryLoggerModel> loggers = new TreeMap<String, RepositoryLoggerModel>();

	@Override
	public String toString() {
		return name;
	}

	public RepositoryDomainModel(String name, RepositoryElement parent) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	protected void fireContextChanged() {
		parent.fireContextChanged();
	}

	public String getName() {
		return name;
	}

	public RepositoryElement getParent() {
		return parent;
	}

	public void addEntry(RepositoryEntryVO entry) {
		String entryName = entry.getLoggerName();
		// Example: "Main" becomes a direct logger, while "com.x.Svc" goes to package "com.x".
		if (!entryName.contains(".")) {
			RepositoryLoggerModel loggerModel = loggers.get(entryName);
			// An entry for a logger that already exists is ignored and fires nothing. Only a newly
			// created logger receives its entry and fires the event.
			if (loggerModel == null) {
				int nofLoggers = loggers.size();
				loggerModel = new RepositoryLoggerModel(entryName, this);
				loggerModel.addEntry(entry);
				loggers.put(entryName, loggerModel);
				if (loggers.size() != nofLoggers) {
					fireContextChanged();
				}
			}
			return;
		} 
		// The index is found because the name contains a dot: "a.b.C" gives package "a.b".
		int index = entryName.lastIndexOf('.');
		String packageName = entryName.substring(0, index);
		RepositoryPackageModel packageModel = packages.get(packageName);
		if (packageModel == null) {
			packageModel = new RepositoryPackageModel(packageName, this);
			packages.put(packageName, packageModel);
			// Only a new package fires here. Adding to an existing package fires nothing at this
			// level.
			fireContextChanged();
		}
		packageModel.addEntry(entry);
	}

	public void deleteChild(RepositoryElement child) {
		if ((child instanceof RepositoryPackageModel)) {
			// Removes the first value equal to the child.
			packages.values().remove(child);
		}
		if ((child instanceof RepositoryLoggerModel)) {
			loggers.values().remove(child);
		}
	}

	public void deleteMe() {
		// Children are cleared before the domain detaches itself from its parent.
		packages.clear();
		loggers.clear();
		parent.deleteChild(this);
	}

	public RepositoryElement[] getEntries() {
		// The TreeSet orders by name and drops equal names. Packages are added first, so a package
		// "app" (from "app.Main") hides a direct logger named "app".
		Set<RepositoryElement> ret = new TreeSet<RepositoryElement>();
		ret.addAll(packages.values());
		ret.addAll(loggers.values());
		return ret.toArray(new RepositoryElement[ret.size()]);
	}

	public Collection<RepositoryLoggerModel> getLoggers() {
		// Gathers loggers from every package plus the direct ones into a HashSet, so the order is
		// not defined.
		Set<RepositoryLoggerModel> ret = new HashSet<RepositoryLoggerModel>();
		for (RepositoryPackageModel pack : packages.values()) {
			ret.addAll(pack.getLoggers());
		}
		ret.addAll(loggers.values());
		return ret;
	}
	
	public RepositoryPackageModel[] getPackages() {
		return packages.values().toArray(
		    new RepositoryPackageModel[packages.size()]);
	}

	public Collection<RepositoryPackageModel> getPackagesList() {
		// A live view of the map's values, not a copy: removing through it removes packages from
		// this domain.
		return packages.values();
	}
}
