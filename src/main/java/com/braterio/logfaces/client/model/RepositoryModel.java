/*
 * Holds one in-memory tree of repository entries, shared through getInstance. Entries are routed
 * by domain name into RepositoryDomainModel children, kept sorted by name, and each one is also
 * fed to a hosts model. Exception entries go into a sorted set of logger names instead. The
 * aggregate getters walk every domain to gather loggers, packages, their names and their value
 * objects. Context listeners are told of changes through fireContextChanged, and the silent flag
 * mutes it, which lets reload rebuild everything and notify only once at the end.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.ListenerList;

@SuppressWarnings({ "nls" })
public class RepositoryModel extends RepositoryElement {
	private Map<String, RepositoryDomainModel> domains = new TreeMap<String, RepositoryDomainModel>();
	private RepositoryHostsModel hosts = new RepositoryHostsModel(this);
	private Set<String> exceptions = new TreeSet<String>();
	private ListenerList<ContextListener> listeners = new ListenerList<ContextListener>();
	private boolean silent;

	private static Logger log = LogManager.getLogger(RepositoryModel.class);
	private static RepositoryModel instance;

	private RepositoryModel() {
	}

	// Lazily creates the shared instance on the first call; every later call returns that same
	// object.
	public static RepositoryModel getInstance() {
		if (instance == null)
			instance = new RepositoryModel();
		return instance;
	}

	public RepositoryDomainModel[] getDomains() {
		// The array follows TreeMap order, so domains come back sorted by name.
		if (domains != null)
			return domains.values().toArray(
					new RepositoryDomainModel[domains.size()]);
		return new RepositoryDomainModel[0];
	}

	public Collection<String> getDomainNames() {
		// Returns a sorted copy of the keys, so changing the result never touches the domain map.
		return new TreeSet<String>(domains.keySet());
	}

	// The HashSet merges loggers from all domains and drops duplicates; the result has no defined
	// order.
	public Set<RepositoryLoggerModel> getLoggers() {
		Set<RepositoryLoggerModel> ret = new HashSet<>();
		for (RepositoryDomainModel domain : domains.values())
			ret.addAll(domain.getLoggers());
		return ret;
	}

	public Set<RepositoryPackageModel> getPackages() {
		Set<RepositoryPackageModel> ret = new HashSet<RepositoryPackageModel>();
		for (RepositoryDomainModel domain : domains.values())
			ret.addAll(domain.getPackagesList());
		return ret;
	}

	// The TreeSet sorts the full names and collapses duplicates, so two loggers with the same full
	// name appear once.
	public Collection<String> getLoggerNames() {
		Set<String> set = new TreeSet<String>();
		for (RepositoryLoggerModel logger : getLoggers()) {
			set.add(logger.getFullName());
		}
		return set;
	}

	public String[] getPackageNames() {
		Set<RepositoryPackageModel> packs = getPackages();
		Set<String> set = new TreeSet<String>();
		for (RepositoryPackageModel pack : packs)
			set.add(pack.getName());
		return set.toArray(new String[set.size()]);
	}

	public RepositoryHostsModel getHosts() {
		return hosts;
	}

	public Collection<String> getHostNames() {
		return hosts.getHostNames();
	}

	public String[] getExceptions() {
		return exceptions.toArray(new String[exceptions.size()]);
	}

	public List<String> listExceptions() {
		return new ArrayList<>(exceptions);
	}

	// Only loggers inside domains are included; exception entries are kept as bare names and never
	// become value objects here.
	public Set<RepositoryEntryVO> getRepositoryData() {
		Set<RepositoryEntryVO> ret = new HashSet<>();
		for (RepositoryDomainModel domain : domains.values())
			for (RepositoryLoggerModel loggerModel : domain.getLoggers())
				ret.add(loggerModel.getRepositoryEntry());
		return ret;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public RepositoryElement getParent() {
		return null;
	}

	public void addContextListener(final ContextListener listener) {
		listeners.add(listener);
	}

	public void removeContextListener(final ContextListener listener) {
		listeners.remove(listener);
	}

	// Nothing is sent while silent is set. getListeners returns a snapshot, so a listener added or
	// removed during this loop does not change the current round.
	@Override
	public void fireContextChanged() {
		if (silent)
			return;
		Object[] listenerArray = listeners.getListeners();
		for (int i = 0; i < listenerArray.length; i++) {
			final ContextListener listener = (ContextListener) listenerArray[i];
			listener.contextChanged();
		}
	}

	@Override
	public void addEntry(RepositoryEntryVO entry) {
		// Exception entries stop here: only the logger name is recorded, and neither the domains
		// nor the hosts see them.
		if (entry.isException()) {
			exceptions.add(entry.getLoggerName());
			return;
		}

		String domainName = entry.getDomainName();
		RepositoryDomainModel domainModel = domains.get(domainName);
		if (domainModel == null) {
			domainModel = new RepositoryDomainModel(domainName, this);
			domains.put(domainName, domainModel);
			// Notification fires when the new domain is created, before the entry is added to it.
			fireContextChanged();
		}
		domainModel.addEntry(entry);
		hosts.addEntry(entry);
	}

	// Rebuilds the whole tree with notification muted and fires once at the end. A null list just
	// leaves everything empty. Unlike addEntry, exception entries here are also passed to the
	// hosts model. Silent is set to false at the end, whatever value it had before the call.
	public void reload(List<RepositoryEntryVO> entries) {
		silent = true;
		domains.clear();
		hosts.clear();
		exceptions.clear();
		if (entries != null) {
			for (RepositoryEntryVO entry : entries) {
				if (entry.isException()) {
					exceptions.add(entry.getLoggerName());
					hosts.addEntry(entry);
					continue;
				}
				String domainName = entry.getDomainName();
				RepositoryDomainModel domainModel = domains.get(domainName);
				if (domainModel == null) {
					domainModel = new RepositoryDomainModel(domainName, this);
					domains.put(domainName, domainModel);
				}
				domainModel.addEntry(entry);
				hosts.addEntry(entry);
			}
		}
		silent = false;
		fireContextChanged();
	}

	@Override
	public RepositoryElement[] getEntries() {
		return domains.values().toArray(
				new RepositoryDomainModel[domains.size()]);
	}

	// Empties the same three collections as deleteMe, but also notifies the listeners.
	public void clear() {
		domains.clear();
		hosts.clear();
		exceptions.clear();
		fireContextChanged();
	}

	@Override
	public void deleteChild(RepositoryElement child) {
		domains.values().remove(child);
	}

	@Override
	public void deleteMe() {
		domains.clear();
		hosts.clear();
		exceptions.clear();
	}

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	// Loggers are counted package by package, so a logger is counted once for each package list it
	// appears in.
	public void dump() {
		int loggers = 0;
		for (RepositoryDomainModel domain : domains.values())
			for (RepositoryPackageModel pack : domain.getPackagesList())
				loggers += pack.getLoggers().size();

		log.info(String.format("repository loggers: %d, hosts: %d", loggers,
				hosts.getEntries().length));
	}
}
