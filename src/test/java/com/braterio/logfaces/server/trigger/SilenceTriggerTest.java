package com.braterio.logfaces.server.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.DestinationWebHook;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S20: a silence trigger, started as TriggerManager starts each trigger, fires on the heartbeat
 * once its criteria saw no event for the quiet period, and an event starts the period again. The
 * trigger's clock is replaced so minutes pass at once.
 */
class SilenceTriggerTest {

    static final int HTTP_PORT = 18528;

    @TempDir
    Path home;

    @Test
    void firesOnHeartbeatAfterQuietPeriodOnly() throws Exception {
        FileUtils.copyDirectory(new File("src/main/conf"), home.resolve("conf").toFile());
        System.setProperty("lfs.home", home.toString());
        System.setProperty("lfs.inst", home.toString());
        ConfigManager.getInstance().load(EnvironmentPaths.getLfsXmlFile());
        List<String> posts = new CopyOnWriteArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        http.createContext("/hook", ex -> {
            posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        EventRouter.getInstance().start();

        TriggerConfig t = new TriggerConfig();
        t.setMode(TriggerType.silence);
        t.setName("orders quiet");
        t.setTimespan(5);
        t.setFrequency(0);
        JexlCriteria criteria = new JexlCriteria();
        criteria.addRule().addCondition(EventAttribute.domainName, Operation.is, "orders");
        t.setCriteria(criteria);
        DestinationWebHook w = new DestinationWebHook();
        w.setUrl("http://127.0.0.1:" + HTTP_PORT + "/hook");
        t.addAction(w);
        TriggerPerspective trigger = new TriggerPerspective(t);
        AtomicLong now = new AtomicLong(1_000_000_000L);
        AtomicInteger reads = new AtomicInteger();
        trigger.setClock(() -> {
            reads.incrementAndGet();
            return now.get();
        });
        try {
            // an event of another application does not count, one of "orders" starts the period
            route("billing", now.get());
            int before = reads.get();
            route("orders", now.get());
            waitFor(() -> reads.get() > before);

            now.addAndGet(4 * 60_000L);
            heartbeat();
            assertTrue(posts.isEmpty());

            now.addAndGet(2 * 60_000L);
            heartbeat();
            assertEquals(1, posts.size());
            assertTrue(posts.get(0).contains("silence detected (orders quiet)"), posts.get(0));

            // a new event restarts the period
            now.addAndGet(60_000L);
            int seen = reads.get();
            route("orders", now.get());
            waitFor(() -> reads.get() > seen);
            now.addAndGet(4 * 60_000L);
            heartbeat();
            assertEquals(1, posts.size());
            now.addAndGet(60_000L);
            heartbeat();
            assertEquals(2, posts.size());
        } finally {
            trigger.stop();
            EventRouter.getInstance().stop();
            http.stop(0);
        }
    }

    static void route(String application, long time) {
        LoggingEventVO e = new LoggingEventVO();
        e.setLoggerLevel(LfsLevel.INFO.intLevel());
        e.setLoggerName("com.example.Orders");
        e.setMessage("order placed");
        e.setDomainName(application);
        e.setHostName("app1");
        e.setLoggerTimeStamp(time);
        EventRouter.getInstance().onEvent(e);
    }

    static void heartbeat() {
        EventBus.getInstance().post(LfsEvent.heartBeat());
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
