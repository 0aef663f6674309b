/*
 * Maps raw host names from log events to replacement names read from conf/hosts.properties, and
 * fills in each event's host and domain. A lazily created singleton holds two maps. hostMap holds
 * every entry for exact lookup, and wildcardMap holds the subset of keys containing '*', which are
 * tried through WildcardMatcher only when exact lookup fails. loadHosts rebuilds both maps from a
 * file and reports which keys changed. saveHosts writes new file content and then reloads it.
 * putHost and removeHost change only memory, and the next load from the file overwrites them.
 */
package com.braterio.logfaces.server.conf;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.util.WildcardMatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Host mapper
 *
 */
public class HostMappings implements Lifecycle {
	private boolean started;

	private static Logger logger = LogManager.getLogger(HostMappings.class);

	private WildcardMatcher matcher = new WildcardMatcher();

	/**
	 * TreeMaps keep keys sorted, so wildcard patterns are tried in key sort order.
	 */
	private Map hostMap = Maps.newTreeMap();
	private Map wildcardMap = Maps.newTreeMap();

	private static HostMappings instance = null;
	/**
	 * Created and loaded on first use; a load failure is only logged, and the instance is still
	 * returned.
	 */
	public static HostMappings getInstance() {
		if (instance == null) {
			instance = new HostMappings();
			try {
				instance.load();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return instance;
	}

	private HostMappings() {
		;
	}

	@Override
	public void load() {
		// The started flag makes load a no-op until unload resets it.
		if (started) {
			return;
		}

		loadDefaultHosts();

		started = true;
	}

	@Override
	public void unload() {
		if (!started) {
			return;
		}

		hostMap.clear();
		wildcardMap.clear();

		started = false;
	}

	@Override
	public void reload() {
		unload();
		load();
	}

	@Override
	public boolean isLoaded() {
		return started;
	}

	public Set saveHosts(String newContent) throws IOException {
		// Null content writes an empty file, which clears every mapping on reload.
		if (newContent == null) {
			newContent = "";
		}

		File file = new File(EnvironmentPaths.getHostsFile());
		FileWriter writer = new FileWriter(file);
		writer.write(newContent);
		writer.flush();
		writer.close();

		return loadHosts(file);
	}

	public Set loadDefaultHosts() {
		return loadHosts(new File(EnvironmentPaths.getHostsFile()));
	}

	public Set loadHosts(File file) {
		// A null or missing file clears both maps and reports no changes.
		if (file == null || !file.exists()) {
			hostMap = Maps.newTreeMap();
			wildcardMap = Maps.newTreeMap();
			return Sets.newHashSet();
		}

		try {
			String val;
			// Snapshot of the previous mappings, used to work out which keys changed.
			Map modHosts = Maps.newHashMap(hostMap);
			hostMap = Maps.newTreeMap();
			wildcardMap = Maps.newTreeMap();

			Properties props = new Properties();
			try (Reader reader = new InputStreamReader(new FileInputStream(file))) {
				props.load(reader);
			}
			for (Object pNameO : props.keySet()) {
				String pName = pNameO.toString();
				String pValue = props.getProperty(pName, "");
				// Keys with empty values are skipped and so drop out of the mapping.
				if (pValue.isEmpty()) {
					continue;
				}

				pValue = pValue.trim();

				hostMap.put(pName, pValue);

				if (pName.contains("*")) {
					wildcardMap.put(pName, pValue);
				}

				// New keys are added; a key whose old value equals the new one ignoring case is
				// dropped; a changed key stays. Example: old {a=x,b=y,c=z} and file {a=X,b=w,d=v}
				// give {b,d}; c is removed below, so deletions are not reported.
				if (!modHosts.containsKey(pName)) {
					modHosts.put(pName, pValue);
				} else {
					val = (String) modHosts.get(pName);
					if (val.equalsIgnoreCase(pValue)) {
						modHosts.remove(pName);
					}
				}

			}

			// Iterates over a copy of the keys so that removing from modHosts doesn't throw
			// ConcurrentModificationException.
			for (String pName : (ArrayList<String>) Lists.newArrayList(modHosts.keySet())) {
				if (!hostMap.containsKey(pName)) {
					modHosts.remove(pName);
				}
			}

			logger.info(String.format("hosts loaded %s, modified: %s", file, modHosts.isEmpty() ? "none" : modHosts.keySet()));

			return modHosts.keySet();
		} catch (Exception e) {
			// By this point the maps have already been replaced and may be partly filled; the
			// caller gets an empty set.
			logger.error(e.getMessage(), e);
		}

		return Sets.newHashSet();
	}

	public void enrich(LogEvent event) {
		Map properties = event.getProperties();

		// Host falls back from the event to the hostname and log4jmachinename properties, then to
		// "unknown"; domain falls back to application, then log4japp, then the mapped host.
		String host = event.getHostName();
		if (StringUtils.isBlank(host)) {
			host = (String) properties.get("hostname");
			if (StringUtils.isBlank(host)) {
				host = (String) properties.get("log4jmachinename");
				if (StringUtils.isBlank(host)) {
					host = "unknown";
				}
			}
		}

		String mappedHost = mapHost(host);
		if (mappedHost != null) {
			host = mappedHost.trim();
		}

		String domain = event.getDomainName();
		if (StringUtils.isBlank(domain)) {
			domain = (String) properties.get("application");
			if (StringUtils.isBlank(domain)) {
				domain = (String) properties.get("log4japp");
				if (StringUtils.isBlank(domain)) {
					domain = host;
				}
			}
		}

		event.setHostName(host);
		event.setDomainName(domain);

		// These four keys are removed after use, so they no longer stay in the event's properties
		// map.
		properties.remove("hostname");
		properties.remove("log4jmachinename");
		properties.remove("application");
		properties.remove("log4japp");
	}

	public String mapHost(String pHostname) {
		// A blank name maps to "unknown". Otherwise an exact match wins, then the first matching
		// wildcard, then the name unchanged.
		if (StringUtils.isBlank(pHostname)) {
			return "unknown";
		}

		String hostName = (String) hostMap.get(pHostname);
		if (hostName != null) {
			return hostName;
		}

		if (!wildcardMap.isEmpty()) {
			return matchWildcard(pHostname);
		}

		return pHostname;
	}

	private String matchWildcard(String pHostname) {
		for (String hostName : (Set<String>) wildcardMap.keySet()) {
			// The first pattern in key sort order that matches wins.
			if (matcher.matches(pHostname, hostName)) {
				return (String) wildcardMap.get(hostName);
			}
		}

		return pHostname;
	}

	public List getHostNames() {
		return Lists.newArrayList(hostMap.keySet());
	}

	public void putHost(String hostname, String domain) {
		// Changes memory only; the hosts file is left untouched.
		hostMap.put(hostname, domain);

		if (hostname.contains("*")) {
			wildcardMap.put(hostname, domain);
		}
	}

	public void removeHost(String hostname) {
		hostMap.remove(hostname);
		wildcardMap.remove(hostname);
	}

	public void clearHosts() {
		hostMap.clear();
		wildcardMap.clear();
	}
}
