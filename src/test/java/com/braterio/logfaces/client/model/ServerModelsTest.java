package com.braterio.logfaces.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.remoting.SessionFront;
import com.braterio.logfaces.server.trigger.AlertManager;
import com.braterio.logfaces.server.vo.AlertVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.caucho.hessian.client.HessianProxyFactory;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

/**
 * The client's models filled from a server through the Hessian proxy the client makes (the server
 * started behind its licence check, its calls handed on by SessionFront): a live view with an
 * ignored host, a query given on the command line, the repository tree, a counter's value and
 * the alerts the connector polls.
 */
class ServerModelsTest {

	static final int REMOTE = 18750;
	static final int TCP = 18751;

	@TempDir
	static Path home;
	static SessionFront front = new SessionFront();
	static LfsRemote remote;
	static String sid;

	@BeforeAll
	static void start() throws Exception {
		// the node Application.start takes from the configuration scope, here without the workbench
		Field prefs = Application.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		prefs.set(null, new EclipsePreferences());
		SessionFront.startEngine(home.toString(), TCP);
		front.serve(REMOTE);
		remote = (LfsRemote) new HessianProxyFactory().create(LfsRemote.class, "http://localhost:" + REMOTE + "/remote");
		sid = remote.connect();
	}

	@AfterAll
	static void stop() {
		front.stop();
		SessionFront.stopEngine();
	}

	/** n JSON events of one application, hosts pos-1 and pos-2 and levels INFO, WARN, ERROR in turn */
	static void send(String tag, int n) throws Exception {
		String[] levels = {"INFO", "WARN", "ERROR"};
		try (Socket s = new Socket("127.0.0.1", TCP); OutputStream out = s.getOutputStream()) {
			for (int i = 0; i < n; i++) {
				out.write(String.format("{\"t\":%d,\"p\":\"%s\",\"g\":\"com.acme.%s.Job\",\"r\":\"main\",\"m\":\"%s %d\",\"a\":\"shop\",\"h\":\"pos-%d\"}%n",
						System.currentTimeMillis(), levels[i % 3], tag, tag, i, i % 2 + 1).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	static List<String> messages(List<LogEvent> events) {
		List<String> m = new ArrayList<>();
		if (events != null)
			events.forEach(e -> m.add(e.getMessage()));
		return m;
	}

	@Test
	void liveViewDropsAHostOnceItIsIgnored() throws Exception {
		PerspectiveVO vo = new PerspectiveVO();
		vo.getCriteria().addRule().addCondition(EventAttribute.domainName, Operation.is, "shop");
		remote.setupPerspective(sid, "live", vo.getCriteria());
		remote.activatePerspective(sid, "live");
		send("live", 4);
		assertEquals(List.of("live 0", "live 1", "live 2", "live 3"), poll("live", 4));

		// as the ignore action does it: a condition in every rule of the view, sent to the server
		for (Rule rule : vo.getCriteria().getRules()) {
			rule.addCondition(EventAttribute.hostName, Operation.isnot, "pos-2");
		}
		remote.setupPerspective(sid, "live", vo.getCriteria());
		send("later", 4);
		assertEquals(List.of("later 0", "later 2"), poll("live", 2));
		remote.removePerspective(sid, "live");
	}

	/** the messages of the live events, polled as the view polls until count arrived */
	static List<String> poll(String view, int count) throws Exception {
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < 30 && seen.size() < count; i++) {
			seen.addAll(messages(remote.pollPerspective(sid, view, 1)));
		}
		Thread.sleep(300);
		seen.addAll(messages(remote.pollPerspective(sid, view, 1)));
		return seen;
	}

	@Test
	void queryFromTheCommandLineFetchesStoredErrors() throws Exception {
		send("stored", 60);
		QueryVO query = QueryVO.fromCommandLine(Utils.commandLine2map("name=cli;level=40000;matchMessage=stored 2"));
		assertEquals("cli", query.getName());
		List<String> found = List.of();
		for (int i = 0; i < 30 && found.size() < 4; i++) {
			Thread.sleep(500);
			found = messages(remote.queryBegin(sid, "cli", query.toMap(), 100, query.getLimit()));
			remote.queryEnd(sid, "cli");
		}
		// ERROR is every third event: stored 2, 20, 23, 26, 29 carry "stored 2"
		assertEquals(List.of("stored 2", "stored 20", "stored 23", "stored 26", "stored 29"), found);
	}

	@Test
	void repositoryTreeFillsFromTheServer() throws Exception {
		send("repo", 2);
		RepositoryModel repo = RepositoryModel.getInstance();
		List<String> told = new ArrayList<>();
		repo.addContextListener(() -> told.add("changed"));
		for (int i = 0; i < 30 && !repo.getLoggerNames().contains("com.acme.repo.Job"); i++) {
			Thread.sleep(300);
			repo.reload(remote.getRepositoryData(sid));
		}
		assertTrue(repo.getDomainNames().contains("shop"), repo.getDomainNames().toString());
		assertEquals(List.of("pos-1", "pos-2"), new ArrayList<>(new TreeSet<>(repo.getHostNames())));
		assertTrue(repo.getLoggerNames().contains("com.acme.repo.Job"), repo.getLoggerNames().toString());
		// the tree view hears of each reload
		assertTrue(!told.isEmpty(), "no change event after a reload");
	}

	@Test
	void componentNoLongerClaimsAPackageTakenOutOfIt() {
		ComponentsModel components = ComponentsModel.getInstance();
		ComponentModel web = components.addComponent("web", new String[] {"com.acme.web", "com.acme.auth"});
		// what the component view's package dialog does
		web.setPackages(new String[] {"com.acme.web"});
		components.rehash(web);
		LoggingEventVO event = new LoggingEventVO();
		event.setLoggerName("com.acme.auth.Login");
		assertEquals("", components.getComponent(event));
		event.setLoggerName("com.acme.web.Cart");
		assertEquals("web", components.getComponent(event));
	}

	@Test
	void counterValueComesBackAsTheClientReadsIt() throws Exception {
		// the settings CountersModel hands to setupCounters: counter id and its criteria
		JexlCriteria errors = new JexlCriteria();
		errors.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, "ERROR");
		Map<Integer, CriteriaFilter> settings = new HashMap<>();
		settings.put(7, errors);
		remote.setupCounters(sid, "counters", settings);
		remote.activatePerspective(sid, "counters");
		send("count", 9);
		Integer errorCount = 0;
		for (int i = 0; i < 10 && errorCount < 3; i++) {
			Map<Integer, Integer> values = remote.pollCounters(sid, "counters", 2);
			if (values != null) {
				// CountersModel.setValues reads each value as an Integer
				errorCount = values.get(7);
			}
		}
		assertEquals(3, errorCount);
	}

	@Test
	void alertRaisedWhileTheServerWaitsComesWithTheNextPoll(@TempDir Path area) throws Exception {
		// the connector reads the platform's configuration area when it loads
		Framework osgi = new EquinoxFactory().newFramework(Map.of("osgi.configuration.area", area.toString()));
		osgi.start();
		InternalPlatform.getDefault().start(osgi.getBundleContext());
		try {
			LfsConnector connector = LfsConnector.getInstance();
			for (String name : new String[] {"connection", "sid"}) {
				Field field = LfsConnector.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(connector, name.equals("sid") ? sid : remote);
			}
			// the watchdog's poll: the server waits up to a second for a newer alert
			Method poll = LfsConnector.class.getDeclaredMethod("handleAlerts");
			poll.setAccessible(true);
			poll.invoke(connector);
			Thread waiting = new Thread(() -> {
				try {
					poll.invoke(connector);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
			waiting.start();
			Thread.sleep(300);
			AlertManager.getInstance().raiseAlert(new AlertVO(1, "disk alarm", "disk full", 40000));
			waiting.join();
			poll.invoke(connector);
			assertEquals(List.of("disk alarm"), connector.getAlerts().stream().map(AlertVO::getName).toList());
		} finally {
			osgi.stop();
			osgi.waitForStop(10000);
		}
	}
}
