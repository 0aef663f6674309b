/*
 * Implements the remote log-service interface in-process, so the client can work without a server.
 * connect starts the embedded hub, router and repository in that order and registers for
 * preference changes; disconnect terminates each known perspective and then undoes those steps in
 * reverse. Perspectives are kept in a map keyed by name, filled by setupPerspective; each one can
 * be given an event listener, resumed, paused or removed. Session IDs passed in are ignored, and
 * many query, counter, workspace, alert and pin calls return null, zero or empty results.
 */
package com.braterio.logfaces.client.embedded;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.model.data.LogEventListener;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.perspectives.LogPerspective;
import com.braterio.logfaces.server.receivers.Router;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.Revision;
import com.braterio.logfaces.server.vo.AlertVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;
import com.braterio.logfaces.server.vo.StatVO;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class LfsEmbeddedSession
	implements LfsRemote, IEclipsePreferences.IPreferenceChangeListener {

	/**
	 * Sorted by name; with natural ordering this TreeMap throws NullPointerException on a null
	 * key, which is why activate and deactivate check for null first.
	 */
	Map<String, EmbeddedPerspective> perspectives = new TreeMap<String, EmbeddedPerspective>();
	/**
	 * Used only by connect, to label each start-up stage.
	 */
	IProgressMonitor initMonitor;
	
	private static Logger log = LogManager.getLogger(LfsEmbeddedSession.class);
	
	public LfsEmbeddedSession(IProgressMonitor monitor) {
		this.initMonitor = monitor;
	}
	
	/**
	 * An unknown perspective name is ignored silently, so this takes effect only after
	 * setupPerspective has created the perspective.
	 */
	public void setListener(String perspective, LogEventListener listener) {
		LogPerspective p = perspectives.get(perspective);
		if (p != null) {
			((EmbeddedPerspective)p).setListener(listener);
		}
	}

	@Override
	public String connect()
		throws RemoteException {
		// Any Throwable, errors included, is logged and rethrown as a RemoteException that carries
		// only its message.
		try {
			initMonitor.subTask("Initializaing hub...");
			EmbeddedHub.getInstance().initialize();
			initMonitor.subTask("Initializaing router...");
			Router.getInstance().initialize();
			initMonitor.subTask("Setting up repository...");
			RepoPerspective.getInstance().initialize();
			Application.getPrefs().addPreferenceChangeListener(this);
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			throw new RemoteException(e.getMessage());
		}
		// A fixed ID for the one embedded session; the other methods ignore the ID they are given.
		return "embedded-session";
	}

	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
	}

	@Override
	public void disconnect(String sid)
		throws RemoteException {
		// Perspectives are terminated before the router they take events from; the map keeps its
		// entries afterwards.
		for (LogPerspective p : perspectives.values()) {
			p.terminate();
		}
		// Teardown runs in the reverse of connect's order. A failure is logged rather than
		// rethrown, and it skips the steps after it.
		try {
			Application.getPrefs().removePreferenceChangeListener(this);
			RepoPerspective.getInstance().terminate();
			Router.getInstance().terminate();
			EmbeddedHub.getInstance().terminate();
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
	}

	public void terminate(String sid)
		throws RemoteException {
	}

	@Override
	public List<RepositoryEntryVO> getRepositoryData(String sid)
		throws RemoteException {
		// Entries are read from the repository file, and the set is copied into a new list in its
		// iteration order.
		Set<RepositoryEntryVO> ret = RepoPerspective.getInstance().loadEntriesFromFile();
		return new ArrayList<RepositoryEntryVO>(ret);
	}

	@Override
	public List<String> getRepositoryHosts(String sid)
		throws RemoteException {
		// Callers get an empty list here, but null from many of the methods below.
		return Lists.newArrayList();
	}

	@Override
	public InputStream getRepositoryStream(String sid)
		throws RemoteException {
		return null;
	}

	public long getSessionTimeout()
		throws RemoteException {
		// Effectively no timeout for the embedded session.
		return Long.MAX_VALUE;
	}

	@Override
	public void isAlive(String sid)
		throws RemoteException {
	}

	@Override
	public boolean isDatabaseEnabled()
		throws RemoteException {
		// Reports the database as disabled, with dialect UNKNOWN and size 0; the paged query
		// methods below return null or 0 accordingly.
		return false;
	}

	@Override
	public String getDatabaseDialect()
		throws RemoteException {
		return "UNKNOWN";
	}

	@Override
	public long getDatabaseSize()
		throws RemoteException {
		return 0L;
	}

	@Override
	public Map<Integer, String> getMdcMapping()
		throws RemoteException {
		// Rebuilds the shared MdcMap on each call from the preferences mdc0 through mdc9. A
		// missing preference is put as an empty string, so each index from 0 to 9 gets a put.
		MdcMap.clear();
		for (int i=0; i<10; i++) {
			String value = Application.getPrefs().get(String.format("%s%d", "mdc", i), "");
			MdcMap.put(i, value);
		}
		return MdcMap.getMap();
	}

	@Override
	public void setupPerspective(String sid, String name, CriteriaFilter criteria)
		throws RemoteException {
		EmbeddedPerspective p = perspectives.get(name);
		if (p == null) {
			// A new perspective takes the router as producer; the criteria are set again below so
			// that an existing perspective picks up the new ones.
			p = new EmbeddedPerspective(name, criteria);
			perspectives.put(name, p);
		}
		p.setCriteria(criteria);
	}

	@Override
	public void removePerspective(String sid, String name)
		throws RemoteException {
		// Removing an unknown name does nothing.
		EmbeddedPerspective p = perspectives.remove(name);
		if (p != null)
			p.terminate();
	}

	@Override
	public void activatePerspective(String sid, String name)
		throws RemoteException {
		// Both checks report a bad name as a RemoteException, rather than a NullPointerException
		// from the map or a silent miss.
		if (name == null)
			throw new RemoteException("null argument is not allowed");
		LogPerspective p = perspectives.get(name);
		if (p == null)
			throw new RemoteException("perspective not found");
		p.resume();
	}

	@Override
	public void deactivatePerspective(String sid, String name)
		throws RemoteException {
		if (name == null)
			throw new RemoteException("null argument is not allowed");
		LogPerspective p = perspectives.get(name);
		if (p == null)
			throw new RemoteException("perspective not found");
		p.pause();
	}

	/**
	 * Polling returns null here, and so do the paged query calls; queryCount returns 0.
	 */
	@Override
	public List<LogEvent> pollPerspective(String sid, String name, long timeout)
		throws RemoteException {
		return null;
	}

	public int queryCount(String sid, String name)
		throws RemoteException {
		return 0;
	}

	@Override
	public void queryEnd(String sid, String name)
		throws RemoteException {
	}

	public List<LogEvent> queryFirst(String sid, String name, int pageSize)
		throws RemoteException {
		return null;
	}

	public List<LogEvent> queryLast(String sid, String name)
		throws RemoteException {
		return null;
	}

	@Override
	public List<LogEvent> queryNext(String sid, String name)
		throws RemoteException {
		return null;
	}

	public List<LogEvent> queryPrev(String sid, String name)
		throws RemoteException {
		return null;
	}

	@Override
	public String getRevision()
		throws RemoteException {
		return Revision.getRevision().toShortString();
	}

	@Override
	public Map<String, String> getLicenseInfo()
		throws RemoteException {
		try {
			return LicenseManager.getInstance().getLicenseInfo();
		} catch (Exception e) {
			// Only a "no license" failure gets one retry after the license is verified. If
			// verification or the retry fails, the original message is thrown as a
			// RemoteException.
			if (e.getMessage().equals("no license"))
				try {
					LicenseManager.getInstance().verifyLicense();
					return LicenseManager.getInstance().getLicenseInfo();
				} catch (Exception x) {}
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public String getLicenseString()
		throws RemoteException {
		return null;
	}

	public List<String> getListOfPerspectives(String sid)
		throws RemoteException {
		return null;
	}

	@Override
	public void importData(String sid, List<LogEvent> events)
		throws RemoteException {
	}

	@Override
	public int removeRepositoryData(String sid, List<RepositoryEntryVO> entries, boolean includeData)
		throws RemoteException {
		return 0;
	}

	@Override
	public void setupCounters(String sid, String name, Map<Integer, CriteriaFilter> settings)
		throws RemoteException {
	}

	/**
	 * Counter setup is ignored and polling yields null, so no counter values reach the caller.
	 */
	@Override
	public Map<Integer, Integer> pollCounters(String sid, String name, long timeout)
		throws RemoteException {
		return null;
	}

	@Override
	public void resetCounters(String sid, String name)
		throws RemoteException {
	}

	@Override
	public List<LogEvent> getCounterEvents(String sid, String name, int counterIndex)
		throws RemoteException {
		return null;
	}

	/**
	 * Returns null rather than a session ID.
	 */
	@Override
	public String login(String userName, String password)
		throws RemoteException {
		return null;
	}

	public boolean isApiEnabled()
		throws RemoteException {
		return false;
	}

	@Override
	public Map<Integer, String> getCustomLevels()
		throws RemoteException {
		// A new empty map on each call, so no custom levels are defined.
		return new HashMap<Integer, String>();
	}

	@Override
	public InputStream downloadWorkspace(String sid, String name)
		throws RemoteException {
		return null;
	}

	@Override
	public List<String> listWorkspaces(String sid)
		throws RemoteException {
		return null;
	}

	@Override
	public void uploadWorkspace(String sid, String name, boolean overwrite, InputStream data)
		throws RemoteException {
	}

	@Override
	public List<LogEvent> queryBegin(String sid, String name, Map<String, Object> params, int pageSize, int maxResults)
		throws RemoteException {
		return null;
	}

	public InputStream saveQueryToFile(String sid, Map<String, Object> params, String format)
		throws RemoteException {
		return null;
	}

	@Override
	public List<StatVO> queryDistribution(String sid, Map<String, Object> params)
		throws RemoteException {
		return null;
	}

	public String pair(String peerHost)
		throws RemoteException {
		return null;
	}
	
	public Set<String> getPairs()
		throws RemoteException {
		return null;
	}

	@Override
	public InputStream queryTurbo(String sid, String name, Map<String, Object> params)
		throws RemoteException {
		return null;
	}

	@Override
	public Object queryOne(String sid, Object oid, String attribute)
		throws RemoteException {
		return null;
	}

	@Override
	public InputStream getPatternLibrary(String sid)
		throws RemoteException {
		return null;
	}

	@Override
	public void savePatternLibrary(String sid, InputStream is)
		throws RemoteException {
	}
	
	
	@Override
	public Map<String, Map<String, String>> getParsers(String sid) {
		// An empty map, so no parsers are listed.
		return Maps.newHashMap();
	}

	public void uploadConfiguration(boolean restart, InputStream is)
			throws RemoteException {
	}

	@Override
	public List<String> listPlugins(String sid)
			throws RemoteException {
		return Lists.newArrayList();
	}

	@Override
	public InputStream downloadPlugins(String sid, List<String> names)
			throws RemoteException {
		return null;
	}

	@Override
	public List<AlertVO> listAlerts(String sid, long fromTime, long timeout)
			throws RemoteException {
		return null;
	}

	@Override
	public void ackAlerts(String sid, List<Long> ids)
			throws RemoteException {
	}

	@Override
	public List<String> listPins(String sid)
			throws RemoteException {
		return null;
	}

	@Override
	public void addPin(String sid, String pid, String pin)
			throws RemoteException {
	}

	@Override
	public void removePin(String sid, String pinID)
			throws RemoteException {
	}

	/**
	 * The AI prompt and content calls, makeAiContent included, all return null in embedded mode.
	 */
	@Override
	public List<String> listAiPrompts(String sid)
			throws RemoteException {
		return null;
	}

	@Override
	public String getAiContent(String sid, String prompt, List<LogEvent> events)
			throws RemoteException {
		return null;
	}

	public String makeAiContent(String sid, String prompt, String payload)
			throws RemoteException {
		return null;
	}

	
}
