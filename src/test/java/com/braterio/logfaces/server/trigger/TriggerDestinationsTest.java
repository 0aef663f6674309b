package com.braterio.logfaces.server.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.DestinationAlert;
import com.braterio.logfaces.server.conf.DestinationEmail;
import com.braterio.logfaces.server.conf.DestinationSlack;
import com.braterio.logfaces.server.conf.DestinationWebHook;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.criteria.CriteriaType;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.LastError;
import com.braterio.logfaces.server.vo.AlertVO;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;

import javax.mail.Multipart;
import javax.mail.Part;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S20: triggers run as EngineStarter starts them once the licence allows (started here directly),
 * fed through the event router. Mail goes to GreenMail, Slack and web hook posts to a local HTTP
 * endpoint, all pointed at by settings.
 */
class TriggerDestinationsTest {

    static final int SMTP_PORT = 18525;
    static final int HTTP_PORT = 18526;

    @TempDir
    static Path home;

    static GreenMail mail;
    static HttpServer http;
    static final BlockingQueue<String> slack = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> hook = new LinkedBlockingQueue<>();
    static volatile int hookStatus = 200;

    @BeforeAll
    static void start() throws Exception {
        FileUtils.copyDirectory(new File("src/main/conf"), home.resolve("conf").toFile());
        FileUtils.copyDirectory(new File("src/main/webapp/admin"), home.resolve("admin").toFile());
        System.setProperty("lfs.home", home.toString());
        System.setProperty("lfs.inst", home.toString());
        // logging from the shipped log4j2.xml, as the server sets it up: its own events go to the router
        EnvironmentPaths.getLogger(TriggerDestinationsTest.class.getName(), null);
        ConfigManager cm = ConfigManager.getInstance();
        cm.load(EnvironmentPaths.getLfsXmlFile());
        cm.setEmailServer("127.0.0.1");
        cm.setEmailPort(SMTP_PORT);
        cm.setEmailHtml(true);

        mail = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        http.createContext("/slack", ex -> answer(ex, slack, 200));
        http.createContext("/hook", ex -> answer(ex, hook, hookStatus));
        http.start();

        EventRouter.getInstance().start();
        TriggerManager.getInstance().start();
        AlertManager.getInstance().initialize();
    }

    @AfterAll
    static void stop() {
        TriggerManager.getInstance().stop();
        EventRouter.getInstance().stop();
        http.stop(0);
        mail.stop();
    }

    @Test
    void matchingEventSendsMailWithRenderedBody() throws Exception {
        DestinationEmail email = new DestinationEmail();
        email.setRecipients("ops@example.com");
        TriggerConfig t = trigger("disk full", email);
        t.setSubject("disk alarm on ${hostName}");
        t.setMessage("**Disk full** on ${hostName}");

        route(event("disk is fine", "web1"));
        route(event("disk full on /var", "web2"));

        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(1, got.length);
        assertEquals("disk alarm on web2", got[0].getSubject());
        assertEquals("ops@example.com", got[0].getAllRecipients()[0].toString());
        String html = content(got[0], "text/html");
        assertTrue(html.contains("<strong>Disk full</strong> on web2"), html);
        // styles/mail.css inlined, the logo embedded
        assertTrue(html.contains("<body style=\"font-family: Arial"), html);
        assertTrue(html.contains("src=\"cid:"), html);
    }

    @Test
    void matchingEventPostsToSlack() throws Exception {
        DestinationSlack s = new DestinationSlack();
        s.setUrl("http://127.0.0.1:" + HTTP_PORT + "/slack");
        s.setChannel("#ops");
        s.setPattern("%-5p %X{hostname} %m%n");
        trigger("queue stalled", s);

        route(event("queue drained", "mq1"));
        route(event("queue stalled at 12", "mq2"));

        String body = slack.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        assertTrue(body.contains("\"channel\": \"#ops\""), body);
        assertTrue(body.contains("queue stalled trigger"), body);
        assertTrue(body.contains("ERROR mq2 queue stalled at 12"), body);
        assertNull(slack.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void matchingEventPostsToWebHook() throws Exception {
        DestinationWebHook w = new DestinationWebHook();
        w.setUrl("http://127.0.0.1:" + HTTP_PORT + "/hook");
        TriggerConfig t = trigger("login refused", w);
        t.setMessage("${message} (${hostName})");

        route(event("login accepted", "auth1"));
        route(event("login refused for bob", "auth2"));

        String body = hook.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        assertTrue(body.contains("\"subject\": \"login refused trigger\""), body);
        assertTrue(body.contains("login refused for bob (auth2)"), body);
        assertNull(hook.poll(300, TimeUnit.MILLISECONDS));
    }

    /** The server logs the firing and the post; those lines do not come back to the trigger as events. */
    @Test
    void firingDoesNotFireAgain() throws Exception {
        DestinationWebHook w = new DestinationWebHook();
        w.setUrl("http://127.0.0.1:" + HTTP_PORT + "/hook/timeout");
        trigger("timeout", w);

        for (int i = 0; i < 3; i++) {
            route(event("request timeout " + i, "web1"));
            assertNotNull(hook.poll(10, TimeUnit.SECONDS));
        }
        assertNull(hook.poll(1, TimeUnit.SECONDS));
    }

    /** A split trigger counts and fires for each value its expression takes from the attribute. */
    @Test
    void splitTriggerFiresForEachHost() throws Exception {
        DestinationWebHook w = new DestinationWebHook();
        w.setUrl("http://127.0.0.1:" + HTTP_PORT + "/hook");
        TriggerConfig t = trigger("disk low", w);
        t.setMode(TriggerType.split);
        t.setSplit("hostName");
        t.setSplitExpression("(?<host>db.+)");
        t.setSubject("disk low on ${host}");
        TriggerManager.getInstance().updateTrigger(t);

        route(event("disk low on /", "web1"));
        route(event("disk low on /", "db1"));
        route(event("disk low on /data", "db2"));

        String first = hook.poll(10, TimeUnit.SECONDS);
        String second = hook.poll(10, TimeUnit.SECONDS);
        assertNotNull(second);
        assertTrue(first.contains("\"subject\": \"disk low on db1\""), first);
        assertTrue(second.contains("\"subject\": \"disk low on db2\""), second);
        assertNull(hook.poll(300, TimeUnit.MILLISECONDS));
    }

    /** A split trigger counts the events of its time window; an older event kept for the key does not stop it. */
    @Test
    void splitTriggerFiresOnEventsWithinTimeWindow() throws Exception {
        DestinationWebHook w = new DestinationWebHook();
        w.setUrl("http://127.0.0.1:" + HTTP_PORT + "/hook");
        TriggerConfig t = trigger("pool exhausted", w);
        t.setMode(TriggerType.split);
        t.setSplit("hostName");
        t.setSplitExpression("(?<host>app.+)");
        t.setCounter(2);
        t.setTimespan(1);
        TriggerManager.getInstance().updateTrigger(t);

        LoggingEventVO earlier = event("pool exhausted", "app1");
        earlier.setLoggerTimeStamp(System.currentTimeMillis() - 120_000L);
        route(earlier);
        route(event("pool exhausted", "app1"));
        route(event("pool exhausted", "app1"));

        String body = hook.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        assertTrue(body.contains("pool exhausted trigger"), body);
        assertNull(hook.poll(300, TimeUnit.MILLISECONDS));
    }

    /** A condition left blank in a rule is skipped; the filled ones around it still decide. */
    @Test
    void blankConditionInRuleIsSkipped() throws Exception {
        DestinationWebHook w = new DestinationWebHook();
        w.setUrl("http://127.0.0.1:" + HTTP_PORT + "/hook");
        TriggerConfig t = trigger("index rebuilt", w);
        Rule rule = (Rule) t.getCriteria().getRules().get(0);
        rule.newCondition();
        rule.addCondition(EventAttribute.hostName, Operation.is, "search2");
        t.setMessage("${message} (${hostName})");
        TriggerManager.getInstance().updateTrigger(t);

        route(event("index rebuilt", "search1"));
        route(event("index rebuilt", "search2"));

        String body = hook.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        assertTrue(body.contains("index rebuilt (search2)"), body);
        assertNull(hook.poll(300, TimeUnit.MILLISECONDS));
    }

    /** A copy of a trigger whose rules must all hold (AND) fires only when they all do, as the original. */
    @Test
    void copiedTriggerKeepsItsRuleJoin() throws Exception {
        DestinationWebHook w = new DestinationWebHook();
        w.setUrl("http://127.0.0.1:" + HTTP_PORT + "/hook");
        TriggerConfig t = trigger("cache evicted", w);
        t.getCriteria().setType(CriteriaType.AND);
        t.getCriteria().addRule().addCondition(EventAttribute.hostName, Operation.is, "cache2");
        t.setMessage("${message} (${hostName})");
        TriggerManager.getInstance().updateTrigger(t);
        TriggerManager.getInstance().enableTrigger(t.getCreatedAt());

        route(event("cache evicted", "cache1"));
        route(event("cache evicted", "cache2"));

        for (int i = 0; i < 2; i++) {
            String body = hook.poll(10, TimeUnit.SECONDS);
            assertNotNull(body);
            assertTrue(body.contains("cache evicted (cache2)"), body);
        }
        assertNull(hook.poll(300, TimeUnit.MILLISECONDS));
    }

    /** A destination that fails is reported and the trigger's other destinations still run. */
    @Test
    void matchingEventRaisesAlertEvenWhenAnotherDestinationFails() throws Exception {
        DestinationAlert a = new DestinationAlert();
        a.setLevel("ERROR");
        DestinationWebHook w = new DestinationWebHook();
        w.setUrl("http://127.0.0.1:" + HTTP_PORT + "/hook");
        TriggerConfig t = trigger("cache lost", a, w);
        hookStatus = 500;
        try {
            route(event("cache warm", "c1"));
            route(event("cache lost on c2", "c2"));
            assertNotNull(hook.poll(10, TimeUnit.SECONDS));
            AlertVO alert = null;
            for (int i = 0; i < 50 && alert == null; i++) {
                for (AlertVO vo : (List<AlertVO>) AlertManager.getInstance().pollAlerts(0, 1000)) {
                    if (vo.getId() == t.getCreatedAt()) {
                        alert = vo;
                    }
                }
                Thread.sleep(100);
            }
            assertNotNull(alert);
            assertEquals("cache lost trigger", alert.getName());
            assertEquals(LfsLevel.ERROR.intLevel(), alert.getLevel());
            assertTrue(alert.getDescription().contains("captured at least 1 events"), alert.getDescription());
            assertEquals("cache lost trigger", alert.getQuery().get("name"));
            assertTrue(TriggerManager.getInstance().isActive(t.getCreatedAt()));
            assertTrue(((List<LastError>) ErrorReporter.getInstance().getErrors()).stream()
                    .anyMatch(err -> err.getErrorType() == ErrorCode.TRIGGER_FAILED_FIRE));
        } finally {
            hookStatus = 200;
        }
    }

    /** A trigger held back by its frequency lets go of the stale events once the frequency allows again. */
    @Test
    void heldTriggerDropsStaleEventsAfterFrequency() {
        TriggerConfig t = new TriggerConfig();
        t.setCounter(2);
        t.setTimespan(1);
        t.setFrequency(5);
        SimpleTrigger trigger = new SimpleTrigger(t);
        long[] now = { 1_000_000_000L };
        trigger.setClock(() -> now[0]);
        trigger.setDispatcher(new TriggerDispatcher() {
            public void fire(String context) {
            }

            public long getLastFired(String context) {
                return 1_000_000_000L - 10_000L;
            }

            public void clearHistory() {
            }
        });
        for (int i = 0; i < 2; i++) {
            LoggingEventVO e = event("held", "web1");
            e.setLoggerTimeStamp(now[0]);
            trigger.onEvent(e);
        }
        assertTrue(trigger.isBlocked());
        now[0] += 600_000L;
        for (int i = 0; i < 4; i++) {
            now[0] += 120_000L;
            LoggingEventVO e = event("held", "web1");
            e.setLoggerTimeStamp(now[0]);
            trigger.onEvent(e);
        }
        assertEquals(1, trigger.getPendingEvents().size());
    }

    /** One event matching the message text fires the trigger at once. */
    static TriggerConfig trigger(String text, Destination... actions) {
        TriggerConfig t = new TriggerConfig();
        t.setName(text + " trigger");
        t.setCounter(1);
        t.setFrequency(0);
        JexlCriteria criteria = new JexlCriteria();
        criteria.addRule().addCondition(EventAttribute.message, Operation.contains, text);
        t.setCriteria(criteria);
        for (Destination d : actions) {
            t.addAction(d);
        }
        TriggerManager.getInstance().updateTrigger(t);
        return t;
    }

    static LoggingEventVO event(String message, String host) {
        LoggingEventVO e = new LoggingEventVO();
        e.setLoggerLevel(LfsLevel.ERROR.intLevel());
        e.setLoggerName("com.example.Service");
        e.setMessage(message);
        e.setHostName(host);
        e.setDomainName("shop");
        e.setThreadName("main");
        e.setLoggerTimeStamp(System.currentTimeMillis());
        return e;
    }

    static void route(LoggingEventVO e) {
        EventRouter.getInstance().onEvent(e);
    }

    static void answer(HttpExchange ex, BlockingQueue<String> bodies, int status) {
        try {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(status, -1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            ex.close();
        }
    }

    /** The part of the given type, read with the mail library the server sends with. */
    static String content(MimeMessage message, String type) throws Exception {
        byte[] raw = GreenMailUtil.getWholeMessage(message).getBytes(StandardCharsets.UTF_8);
        return content(new javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(new Properties()),
                new ByteArrayInputStream(raw)), type);
    }

    static String content(Part part, String type) throws Exception {
        if (part.isMimeType(type)) {
            return (String) part.getContent();
        }
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String s = content(mp.getBodyPart(i), type);
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }
}
