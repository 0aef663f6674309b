/*
 * Models one package node under a parent element. It keeps its loggers sorted by their short name,
 * which is the part after the last dot. Change notifications and the domain name both come from
 * the parent.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class RepositoryPackageModel extends RepositoryElement {
	private String name;
	private RepositoryElement parent;
	private TreeMap<String, RepositoryLoggerModel> loggers = new TreeMap<>();

	@Override
	public String toString() {
		return name;
	}

	public RepositoryPackageModel(String name, RepositoryElement parent) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	protected void fireContextChanged() {
		parent.fireContextChanged();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public RepositoryElement getParent() {
		return parent;
	}

	/**
	 * For example, "com.acme.db.Pool" is stored as "Pool", and a name with no dot is kept whole.
	 * If a logger with that short name already exists, the entry is ignored, so only the first
	 * entry feeds the logger model. Notification happens only when a new logger is added.
	 */
	@Override
	public void addEntry(RepositoryEntryVO entry) {
		String entryName = entry.getLoggerName();
		int index = entryName.lastIndexOf('.');
		String loggerName = entryName;
		if (index != -1)
			loggerName = entryName.substring(index + 1);
		if (loggers.containsKey(loggerName)) {
			return;
		}
		RepositoryLoggerModel loggerModel = new RepositoryLoggerModel(
				loggerName, this);
		loggerModel.addEntry(entry);
		loggers.put(loggerName, loggerModel);
		fireContextChanged();
	}

	@Override
	public RepositoryElement[] getEntries() {
		return loggers.values().toArray(
				new RepositoryLoggerModel[loggers.size()]);
	}

	public String getDomainName() {
		return parent.getName();
	}

	/**
	 * The HashSet drops duplicate full names, and the array order is not defined.
	 */
	public String[] getLoggerNames() {
		Set<String> names = new HashSet<>();
		for (RepositoryLoggerModel logger : loggers.values()) {
			names.add(logger.getFullName());
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Returns the live values view, so later adds and deletes show through it.
	 */
	public Collection<RepositoryLoggerModel> getLoggers() {
		return loggers.values();
	}

	@Override
	public void deleteChild(RepositoryElement child) {
		loggers.values().remove(child);
	}

	@Override
	public void deleteMe() {
		// Clears its own loggers first, then asks the parent to drop this node.
		loggers.clear();
		parent.deleteChild(this);
	}
}
