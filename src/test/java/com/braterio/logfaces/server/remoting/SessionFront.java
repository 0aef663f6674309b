package com.braterio.logfaces.server.remoting;

import com.braterio.logfaces.server.ClientSession;
import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.PinStore;
import com.braterio.logfaces.server.WorkspaceStore;
import com.braterio.logfaces.server.access.AccessControl;
import com.braterio.logfaces.server.access.AccessGroups;
import com.braterio.logfaces.server.access.AnonymousAccess;
import com.braterio.logfaces.server.ai.AiSummarizer;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.ingest2.PivotChain;
import com.braterio.logfaces.server.ingest2.TcpReceiver;
import com.braterio.logfaces.server.jobs.HeartBeatJob;
import com.braterio.logfaces.server.jobs.NewDayJob;
import com.braterio.logfaces.server.jobs.OverflowMonitorJob;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.pivot.PluginManager;
import com.braterio.logfaces.server.trigger.AlertManager;
import com.braterio.logfaces.server.trigger.TriggerManager;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.PatternLibrary;
import com.braterio.logfaces.server.util.Revision;
import com.braterio.logfaces.server.vo.AlertVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;
import com.braterio.logfaces.server.vo.StatVO;
import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.ServletConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.SimpleClassLoadHelper;
import org.quartz.xml.XMLSchedulingDataProcessor;

/**
 * A server for the desktop client, started behind the licence check: the engine's parts a client
 * talks to are started directly (as EngineStarter starts them once the licence allows), and at
 * /remote the client's calls are handed to its ClientSession and to the stores the way LfsService
 * hands them on once its licence check is passed. The licence itself stays unread: the licence
 * calls answer what LicenseManager says without one.
 * Usage: SessionFront home remotePort tcpJsonPort
 */
public class SessionFront implements LfsRemote {

	private final Map<String, ClientSession> sessions = new ConcurrentHashMap<>();
	/** for the calls LfsService answers without a session and without the licence check */
	private final LfsService service = new LfsService();
	private HttpServer http;
	private static TcpReceiver receiver;

	/** the sessions kept as the service keeps them, so that its session monitor closes those left idle */
	public SessionFront() {
		service.init((ServletConfig) null);
		try {
			Field kept = LfsService.class.getDeclaredField("sessions");
			kept.setAccessible(true);
			kept.set(service, sessions);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** conf unpacked into home on first start, read, and the parts started; a receiver of JSON events over TCP */
	public static void startEngine(String home, int tcpJsonPort) throws Exception {
		System.setProperty("lfs.inst", new File(home, "inst").getAbsolutePath());
		new File(home, "inst/temp").mkdirs();
		EnvironmentPaths.init(home);
		ConfigManager.getInstance().start();
		AccessGroups.getInstance().load();
		AccessControl.getInstance().start();
		startParts(tcpJsonPort);
	}

	/**
	 * The engine's parts, started as EngineStarter starts them, next to a configuration already
	 * read (by startEngine, or by LfsServer, which also loads the security context before its
	 * licence check); a receiver of JSON events over TCP.
	 */
	public static void startParts(int tcpJsonPort) throws Exception {
		PluginManager.getInstance().initialize(EnvironmentPaths.getPluginsDir());
		PivotChain.getInstance().start();
		EventRouter.getInstance().setFilter(PivotChain.getInstance());
		EventRouter.getInstance().start();
		DatabaseManager.getInstance().start();
		scheduleJobs();
		TriggerManager.getInstance().start();
		AlertManager.getInstance().initialize();
		AiSummarizer.getInstance().start();
		XmlProperties tcp = new XmlProperties();
		tcp.setProperty("type", "log4j");
		tcp.setProperty("protocol", "tcp");
		tcp.setProperty("host", "127.0.0.1");
		tcp.setProperty("port", tcpJsonPort);
		tcp.setProperty("format", "json");
		tcp.setProperty("enabled", true);
		tcp.setProperty("description", "json tcp receiver");
		tcp.setProperty("pattern", "%d{yyyy-MM-dd HH:mm:ss} %p [%t] %c - %m%n");
		receiver = new TcpReceiver();
		receiver.configure(tcp);
	}

	/** the engine's scheduler and the jobs EngineStarter schedules on it: the home's jobs file, then those of the code */
	private static void scheduleJobs() throws Exception {
		Field scheduler = EngineManager.class.getDeclaredField("scheduler");
		scheduler.setAccessible(true);
		scheduler.set(EngineManager.getInstance(), new StdSchedulerFactory().getScheduler());
		EngineManager.getInstance().getScheduler().start();
		new XMLSchedulingDataProcessor(new SimpleClassLoadHelper()).processFileAndScheduleJobs(EnvironmentPaths.getJobsFile(), EngineManager.getInstance().getScheduler());
		NewDayJob.start();
		OverflowMonitorJob.start();
		HeartBeatJob.start();
		Method maintenance = EngineManager.class.getDeclaredMethod("rescheduleMaintenance");
		maintenance.setAccessible(true);
		maintenance.invoke(EngineManager.getInstance());
	}

	/**
	 * Sends n JSON events to the receiver: application "shop", host "web1", logger
	 * "com.acme.(tag)", message "(tag) message (i)", levels INFO, WARN, ERROR in turn.
	 */
	public static void send(int tcpJsonPort, String tag, int n) throws IOException {
		String[] levels = {"INFO", "WARN", "ERROR"};
		try (Socket s = new Socket("127.0.0.1", tcpJsonPort)) {
			OutputStream out = s.getOutputStream();
			for (int i = 0; i < n; i++) {
				out.write(String.format("{\"t\":%d,\"p\":\"%s\",\"g\":\"com.acme.%s\",\"r\":\"main\",\"m\":\"%s message %d\","
						+ "\"a\":\"shop\",\"h\":\"web1\"}%n", System.currentTimeMillis(), levels[i % 3], tag, tag, i)
						.getBytes(StandardCharsets.UTF_8));
			}
			out.flush();
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void stopEngine() {
		try {
			EngineManager.getInstance().getScheduler().shutdown();
		} catch (SchedulerException e) {
			throw new IllegalStateException(e);
		}
		receiver.stop(false);
		AiSummarizer.getInstance().stop();
		TriggerManager.getInstance().stop();
		AlertManager.getInstance().terminate();
		EventRouter.getInstance().stop();
		PivotChain.getInstance().stop();
		DatabaseManager.getInstance().close(false);
		PluginManager.getInstance().terminate();
	}

	public void serve(int port) throws IOException {
		HessianSkeleton skeleton = new HessianSkeleton(this, LfsRemote.class);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.createContext("/remote", ex -> {
			try {
				ex.getResponseHeaders().set("Content-Type", "x-application/hessian");
				ex.sendResponseHeaders(200, 0);
				skeleton.invoke(ex.getRequestBody(), ex.getResponseBody());
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				ex.close();
			}
		});
		http.start();
	}

	public void stop() {
		http.stop(0);
		sessions.values().forEach(ClientSession::close);
		sessions.clear();
	}

	public static void main(String[] args) throws Exception {
		startEngine(args[0], Integer.parseInt(args[2]));
		new SessionFront().serve(Integer.parseInt(args[1]));
		System.out.println("ready");
		Thread.currentThread().join();
	}

	private ClientSession session(String sid) throws RemoteException {
		ClientSession s = sid != null ? sessions.get(sid) : null;
		if (s == null) {
			throw new RemoteException("access is denied, no session");
		}
		return s;
	}

	private String open(ClientSession s) {
		sessions.put(s.getSessionId(), s);
		return s.getSessionId();
	}

	// server

	public void isAlive(String sid) throws RemoteException { session(sid).touch(); }
	public long getSessionTimeout() { return service.getSessionTimeout(); }
	public boolean isDatabaseEnabled() { return !ConfigManager.getInstance().getStorageType().isInternal() && DatabaseManager.getInstance().isDatabaseEnabled(); }
	public String getDatabaseDialect() { return DatabaseManager.getInstance().getDatabase().getDialect().name(); }
	public boolean isApiEnabled() { return service.isApiEnabled(); }
	public long getDatabaseSize() { return DatabaseManager.getInstance().getDatabase().countDocuments(true); }
	public String getRevision() { return Revision.getRevision().toString(); }
	public Map getLicenseInfo() throws RemoteException {
		try {
			return LicenseManager.getInstance().getLicenseAttributes();
		} catch (Exception ex) {
			throw new RemoteException(ex.getMessage());
		}
	}
	public String getLicenseString() { return LicenseManager.getInstance().getLicenseInfo(); }
	public Map<Integer, String> getMdcMapping() { return service.getMdcMapping(); }
	public Map<Integer, String> getCustomLevels() { return service.getCustomLevels(); }

	// sessions

	public String connect() {
		return ConfigManager.getInstance().getAuthentication().isEnabled() ? null : open(new ClientSession(new AnonymousAccess()));
	}
	public String login(String name, String pass) {
		try {
			return open(new ClientSession(AccessGroups.getInstance().authenticate(name, pass)));
		} catch (Exception ex) {
			return null;
		}
	}
	public void disconnect(String sid) throws RemoteException { session(sid).close(); sessions.remove(sid); }
	public String pair(String key) throws RemoteException { throw new RemoteException("not served here"); }
	public Set<String> getPairs() throws RemoteException { throw new RemoteException("not served here"); }
	public void uploadConfiguration(boolean update, InputStream zip) throws RemoteException { throw new RemoteException("not served here"); }
	public void terminate(String sid) throws RemoteException { throw new RemoteException("not served here"); }

	// perspectives and repository

	public void activatePerspective(String sid, String name) throws RemoteException { session(sid).activatePerspective2(name); }
	public void deactivatePerspective(String sid, String name) throws RemoteException { session(sid).deactivatePerspective2(name); }
	public List<String> getListOfPerspectives(String sid) throws RemoteException { return session(sid).listPerspectives(); }
	public void removePerspective(String sid, String name) throws RemoteException { session(sid).removePerspective2(name); }
	public List<RepositoryEntryVO> getRepositoryData(String sid) throws RemoteException { return session(sid).getRepositoryData(); }
	public InputStream getRepositoryStream(String sid) throws RemoteException { return session(sid).getRepositoryStream(); }
	public List<String> getRepositoryHosts(String sid) throws RemoteException { return session(sid).getRepositoryHosts(); }
	public int removeRepositoryData(String sid, List<RepositoryEntryVO> data, boolean purge) throws RemoteException { return session(sid).removeRepositoryEntries2(data, purge); }

	// queries

	public List<StatVO> queryDistribution(String sid, Map<String, Object> params) throws RemoteException { return session(sid).queryDistribution(params); }
	public List<LogEvent> queryBegin(String sid, String qid, Map<String, Object> params, int start, int end) throws RemoteException { return session(sid).beginQuery(qid, params, start, end); }
	public InputStream queryTurbo(String sid, String qid, Map<String, Object> params) throws RemoteException { return session(sid).queryStream(qid, params); }
	public InputStream saveQueryToFile(String sid, Map<String, Object> params, String fmt) throws RemoteException { return session(sid).saveQueryToFile(params, fmt); }
	public int queryCount(String sid, String qid) throws RemoteException { return session(sid).queryCount2(qid); }
	public Object queryOne(String sid, Object key, String field) throws RemoteException { return session(sid).queryOne(key, field); }
	public List<LogEvent> queryFirst(String sid, String qid, int size) throws RemoteException { return session(sid).queryFirst(qid, size); }
	public List<LogEvent> queryLast(String sid, String qid) throws RemoteException { return session(sid).queryLast(qid); }
	public List<LogEvent> queryNext(String sid, String qid) throws RemoteException { return session(sid).queryNext(qid); }
	public List<LogEvent> queryPrev(String sid, String qid) throws RemoteException { return session(sid).queryPrev(qid); }
	public void queryEnd(String sid, String qid) throws RemoteException { session(sid).endQuery(qid); }

	// polling and counters

	public List<LogEvent> pollPerspective(String sid, String name, long ts) throws RemoteException { return session(sid).fetchEvents(name, ts); }
	public void importData(String sid, List<LogEvent> events) throws RemoteException { session(sid).importData(events); }
	public void setupPerspective(String sid, String name, CriteriaFilter filter) throws RemoteException { session(sid).setupPerspective2(name, filter); }
	public void setupCounters(String sid, String name, Map<Integer, CriteriaFilter> counters) throws RemoteException { session(sid).setupCounter2(name, counters); }
	public Map<Integer, Integer> pollCounters(String sid, String name, long ts) throws RemoteException { return session(sid).fetchCounters(name, ts); }
	public void resetCounters(String sid, String name) throws RemoteException { session(sid).resetCounters2(name); }
	public List<LogEvent> getCounterEvents(String sid, String name, int max) throws RemoteException { return session(sid).getCounterEvents2(name, max); }

	// workspaces, patterns, plugins

	public List<String> listWorkspaces(String sid) throws RemoteException { session(sid); return WorkspaceStore.getInstance().listWorkspaces(); }
	public void uploadWorkspace(String sid, String name, boolean overwrite, InputStream in) throws RemoteException {
		session(sid);
		try {
			WorkspaceStore.getInstance().saveWorkspace(name, in, overwrite);
		} catch (Exception ex) {
			throw new RemoteException("uploadWorkspace failed: " + ex.getMessage());
		}
	}
	public InputStream downloadWorkspace(String sid, String name) throws RemoteException {
		session(sid);
		try {
			return WorkspaceStore.getInstance().openWorkspace(name);
		} catch (Exception ex) {
			throw new RemoteException("downloadWorkspace failed: " + ex.getMessage());
		}
	}
	public InputStream getPatternLibrary(String sid) { return service.getPatternLibrary(sid); }
	public void savePatternLibrary(String sid, InputStream in) throws RemoteException {
		session(sid);
		try {
			FileUtils.copyInputStreamToFile(in, new File(EnvironmentPaths.getPatternsFile()));
		} catch (IOException ex) {
			throw new RemoteException(ex.getMessage());
		}
		PatternLibrary.getInstance().reload();
		EventBus.getInstance().post(LfsEventType.PATTERNS_CHANGE);
	}
	public Map<String, Map<String, String>> getParsers(String sid) { return service.getParsers(sid); }
	public List<String> listPlugins(String sid) { return service.listPlugins(sid); }
	public InputStream downloadPlugins(String sid, List<String> plugins) { return service.downloadPlugins(sid, plugins); }

	// alerts, pins, AI

	public List<AlertVO> listAlerts(String sid, long from, long to) throws RemoteException { return session(sid).listAlerts(from, to); }
	public void ackAlerts(String sid, List<Long> alerts) throws RemoteException { session(sid); AlertManager.getInstance().ackAlerts(alerts); }
	public List<String> listPins(String sid) throws RemoteException { session(sid); return PinStore.getInstance().listPins(); }
	public void addPin(String sid, String key, String title) throws RemoteException { session(sid).addPin(key, title); }
	public void removePin(String sid, String key) throws RemoteException { session(sid).removePin(key); }
	public List<String> listAiPrompts(String sid) throws RemoteException { session(sid); return AiSummarizer.getInstance().getPromptNames(false); }
	public String getAiContent(String sid, String key, List<LogEvent> events) throws RemoteException { session(sid); return AiSummarizer.getInstance().summarizeEvents(key, events, true); }
	public String makeAiContent(String sid, String key, String prompt) throws RemoteException { session(sid); return AiSummarizer.getInstance().summarize(key, prompt); }
}
