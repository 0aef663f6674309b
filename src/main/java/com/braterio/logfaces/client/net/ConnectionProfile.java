/*
 * Keeps one process-wide snapshot of server properties fetched through the remote interface,
 * together with the workspace's host, port and SSL flag, in a map keyed by string. init() rebuilds
 * the map and pushes the MDC mapping and custom levels into their static registries. The getters
 * read values back and fall back to defaults when a key is missing or holds the wrong type. Before
 * init() the map is null, and the catch blocks turn the resulting exception into those same
 * defaults.
 */
package com.braterio.logfaces.client.net;

import com.google.common.collect.Maps;
import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.Revision;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionProfile {
	private HashMap<String, Object> profile;

	private static ConnectionProfile instance;
	private static Logger log = LogManager.getLogger(ConnectionProfile.class);

	private ConnectionProfile() {

	}

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static ConnectionProfile getInstance() {
		if (instance == null) {
			instance = new ConnectionProfile();
		}
		return instance;
	}

	public void init(LfsRemote lfs, Workspace ws) {
		try {
			// A fresh map on each call means values from a previously connected server do not
			// carry over.
			profile = Maps.newHashMap();
			profile.put("databaseEnabled", lfs.isDatabaseEnabled());
			profile.put("databaseDialect", lfs.getDatabaseDialect());
			profile.put("revision", lfs.getRevision());
			profile.put("customLevels", lfs.getCustomLevels());
			profile.put("mdcMapping", lfs.getMdcMapping());
			profile.put("licenseInfo", lfs.getLicenseInfo());
			MdcMap.setMap(getMdcMapping());
			LfsLevel.addCustomLevels(getCustomLevels());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// The workspace entries are added even after a failure. Without a workspace, isConnectedTo
		// compares against "" and 0.
		if (ws != null) {
			profile.put("serverHost", ws.getServerHost());
			profile.put("serverPort", ws.getServerPort());
			profile.put("serverSsl", ws.isSsl());
		}
	}

	public boolean isDatabaseEnabled() {
		try {
			return (Boolean) profile.get("databaseEnabled");
		} catch (Exception e) {
			return false;
		}
	}

	public String getDatabaseDialect() {
		try {
			return profile.get("databaseDialect").toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * With the database disabled this returns true. With it enabled, only the "mongo" or "bq"
	 * dialects return true.
	 */
	public boolean isDbRegexSupported() {
		if (!isDatabaseEnabled()) {
			return true;
		}
		String dialect = getDatabaseDialect();
		if (dialect.equalsIgnoreCase("mongo") || dialect.equalsIgnoreCase("bq")) {
			return true;
		} else
			return false;

	}

	/**
	 * Only "mongo" gives false. Any other dialect, including an empty one, gives true.
	 */
	public boolean isDbEscapeSql() {
		String dialect = getDatabaseDialect();
		if (dialect.equalsIgnoreCase("bq")) {
			return true;
		} else if (dialect.equalsIgnoreCase("mongo")) {
			return false;
		} else
			return true;
	}

	/**
	 * A missing or unparsable value yields Revision.getUnknown().
	 */
	public Revision getRevision() {
		try {
			return Revision.parse(profile.get("revision").toString());
		} catch (Exception e) {
			return Revision.getUnknown();
		}
	}

	/**
	 * Casting null does not throw, so a missing key returns null rather than an empty map. The
	 * same holds for the two map getters below.
	 */
	public Map<Integer, String> getMdcMapping() {
		try {
			return (Map<Integer, String>) profile.get("mdcMapping");
		} catch (Exception e) {
			return Maps.newHashMap();
		}
	}

	public Map<Integer, String> getCustomLevels() {
		try {
			return (Map<Integer, String>) profile.get("customLevels");
		} catch (Exception e) {
			return Maps.newHashMap();
		}
	}

	public Map<String, String> getLicenseInfo() {
		try {
			return (Map<String, String>) profile.get("licenseInfo");
		} catch (Exception e) {
			return Maps.newHashMap();
		}
	}

	/**
	 * All three of host, port and SSL must match the stored values.
	 */
	public boolean isConnectedTo(String host, int port, boolean ssl) {
		if (getServerHost().equals(host) && getServerPort() == port && getServerSsl() == ssl) {
			return true;
		} else
			return false;
	}

	public String getServerHost() {
		try {
			return profile.get("serverHost").toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Parsing the string form accepts a value stored either as a number or as text.
	 */
	public int getServerPort() {
		try {
			return Integer.parseInt(profile.get("serverPort").toString());
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean getServerSsl() {
		try {
			return Boolean.parseBoolean(profile.get("serverSsl").toString());
		} catch (Exception e) {
			return false;
		}
	}

}
