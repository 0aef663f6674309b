/*
 * Runs the shared router singleton with the pivot chain as its filter, and a deliberately slow
 * detector as its only test consumer. Setup loads a configuration with one blacklist rule and one
 * flood detector, then starts the chain. It gives the router a capacity of 20 and a disk overflow
 * queue that feeds back into it, resets the statistics, starts it and adds the listener. All of
 * this state is static and kept on singletons, so teardown clears the filter and overflow handler
 * again. The test pushes 320 events in one burst and checks what was consumed, dropped and
 * spilled.
 */
package com.braterio.logfaces.server.ingest2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.Detector;
import com.braterio.logfaces.server.core.EventFactory;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Metric;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.perspective.OverflowQueue;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The router with the pivot chain of the configuration as its filter: a black-listed host is
 * dropped, a flood is cut at its threshold and a heartbeat empties its expired window, and what
 * a slow consumer cannot take spills to the disk overflow queue and comes back.
 */
class EventRouterTest {

	/**
	 * The blacklist drops any event whose hostName is evil-host. Detector "noisy" lets at most 3
	 * com.acme.Noisy events through per 60000 window.
	 */
	static final String CONFIG = "<lfs><database dayCapacity=\"5\"/><pivot>"
			+ "<blacklist enabled=\"true\"><criteria><rule><condition attr=\"hostName\" oper=\"is\" value=\"evil-host\"/></rule></criteria></blacklist>"
			+ "<flood enabled=\"true\"><detector enabled=\"true\" name=\"noisy\" window=\"60000\" size=\"3\"><criteria><rule>"
			+ "<condition attr=\"loggerName\" oper=\"is\" value=\"com.acme.Noisy\"/></rule></criteria></detector></flood>"
			+ "</pivot></lfs>";

	@TempDir
	static Path home;
	/**
	 * The router's thread writes to this list while the test thread counts it, so it must be safe
	 * to share.
	 */
	static final List<LogEvent> consumed = new CopyOnWriteArrayList<>();
	static OverflowQueue overflow;

	/** A consumer that takes 5 ms an event. */
	static final Detector slow = new Detector() {
		public String getName() {
			return "slow";
		}

		public CriteriaFilter getFilter() {
			return null;
		}

		// The 5 ms sleep keeps the consumer behind the producer. About 303 events at 5 ms each is
		// roughly 1.5 s, while all 320 events are pushed at once, so the 20-slot router has to
		// spill.
		public void onEvent(LogEvent event) {
			consumed.add(event);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the thread running the listener can still see
				// that it was interrupted.
				Thread.currentThread().interrupt();
			}
		}
	};

	@BeforeAll
	static void startChainAndRouter() throws Exception {
		System.setProperty("lfs.home", home.toString());
		System.setProperty("com.braterio.logfaces.config.ro", "true");
		Path lfsXml = Files.createDirectories(home.resolve("conf")).resolve("lfs.xml");
		Files.writeString(lfsXml, CONFIG);
		// The configuration must be loaded before the chain starts, so the chain can read the
		// blacklist and flood settings.
		ConfigManager.getInstance().load(lfsXml.toString());

		PivotChain chain = PivotChain.getInstance();
		chain.start();
		EventRouter router = EventRouter.getInstance();
		router.setCapacity(20);
		// The overflow queue is built with the router so that spilled events can come back into
		// it.
		overflow = new OverflowQueue("router-overflow", router);
		router.setOverflowHandler(overflow);
		router.setFilter(chain);
		// Resetting before start makes INFLOW_TOTAL count only this test's events.
		router.resetStatistics();
		router.start();
		router.addListener(slow);
	}

	@AfterAll
	static void stop() {
		EventRouter router = EventRouter.getInstance();
		// The filter and overflow handler are cleared on the singleton, so other test classes that
		// start the router do not inherit them.
		router.stop();
		router.setFilter(null);
		router.setOverflowHandler(null);
		PivotChain.getInstance().stop();
		System.clearProperty("com.braterio.logfaces.config.ro");
	}

	@Test
	void blacklistFloodAndOverflow() throws Exception {
		EventRouter router = EventRouter.getInstance();
		// i % 30 == 0 holds for i = 0, 30, ..., 270, which is 10 times. That adds 10 blacklisted
		// and 10 noisy events to the 300 orders, 320 in all.
		for (int i = 0; i < 300; i++) {
			router.onEvent(event("web-1", "com.acme.Shop", "order " + i));
			if (i % 30 == 0) {
				router.onEvent(event("evil-host", "com.acme.Shop", "blacklisted " + i));
				router.onEvent(event("web-2", "com.acme.Noisy", "noise " + i));
			}
		}
		// Waits up to 300 × 50 ms = 15 s for 303 events: 300 orders plus 3 noisy ones.
		for (int i = 0; i < 300 && consumed.size() < 303; i++) {
			Thread.sleep(50);
		}
		long orders = consumed.stream().filter(e -> e.getMessage().startsWith("order ")).count();
		long noise = consumed.stream().filter(e -> e.getMessage().startsWith("noise ")).count();
		long dropped = consumed.stream().filter(e -> "evil-host".equals(e.getHostName())).count();
		assertEquals(300, orders);
		assertEquals(3, noise);
		assertEquals(0, dropped);
		// The configuration has one detector, so the first one is "noisy".
		FloodDetector detector = FloodManager.getInstance().getDetectors().iterator().next();
		// 10 noisy events minus the 3 the window allows gives 7 drops.
		assertEquals(7, detector.getDropCount());
		// Moving the clock one full window ahead, 60000 ms, lets the heartbeat find the window
		// expired and empty it.
		detector.setClock(() -> System.currentTimeMillis() + 60000);
		EventBus.getInstance().post(LfsEvent.heartBeat());
		assertEquals(0, detector.getEventCount());
		// At least one event went to disk, yet the queue is empty, so everything spilled came
		// back.
		assertTrue(overflow.getMetric(Metric.OVERFLOW_COUNT) > 0, "nothing spilled to disk");
		assertEquals(0, overflow.getSize());
		// 303 is the 300 orders plus 3 noisy events. The 10 blacklisted and 7 flood-dropped events
		// are not counted here.
		assertEquals(303, router.getMetric(Metric.INFLOW_TOTAL));
	}

	private static LogEvent event(String host, String logger, String message) {
		// The timestamp is taken at creation, so every noisy event falls inside the detector's
		// current window.
		LoggingEventVO e = (LoggingEventVO) EventFactory.getInstance().createEvent();
		e.setLoggerTimeStamp(System.currentTimeMillis());
		e.setHostName(host);
		e.setDomainName("shop");
		e.setLoggerName(logger);
		e.setMessage(message);
		return e;
	}
}
