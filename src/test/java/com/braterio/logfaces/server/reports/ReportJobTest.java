package com.braterio.logfaces.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.Part;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S21: a report job runs its query on the stored events, lays the events out by the report's
 * pattern, zips the log and mails it. The job is run directly, behind the licence check that keeps
 * the report manager from scheduling it.
 */
class ReportJobTest {

    static final int SMTP_PORT = 18527;

    @TempDir
    Path home;

    @Test
    void reportJobMailsZippedQueryResult() throws Exception {
        System.setProperty("lfs.inst", home.toString());
        System.setProperty("derby.system.home", home.toString());
        EnvironmentPaths.init(home.toString());
        ConfigManager cm = ConfigManager.getInstance();
        cm.load(EnvironmentPaths.getLfsXmlFile());
        cm.setEmailServer("127.0.0.1");
        cm.setEmailPort(SMTP_PORT);
        GreenMail mail = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            EventRouter.getInstance().start();
            DatabaseManager.getInstance().start();
            for (int i = 1; i <= 3; i++) {
                EventRouter.getInstance().onEvent(event(LfsLevel.ERROR, "payment declined #" + i));
                EventRouter.getInstance().onEvent(event(LfsLevel.INFO, "payment accepted #" + i));
            }
            Thread.sleep(1000);
            DatabaseManager.getInstance().getDatabaseBound().flush();

            Report r = new Report();
            r.setId(MiscUtils.nextTempId());
            r.setName("declined payments");
            r.setSubject("declined payments");
            r.setRecipients("finance@example.com");
            r.setSizeInHours(1);
            r.setZipLimit(0);
            r.setLayout("%-5p %m%n");
            // the level condition of the default report
            JexlCriteria filter = new JexlCriteria();
            filter.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.WARN.toString());
            r.setFilter(filter);
            new ReportJob().test(r, true);

            assertTrue(mail.waitForIncomingEmail(30000, 1));
            MimeMessage got = mail.getReceivedMessages()[0];
            assertEquals("declined payments", got.getSubject());
            assertEquals("finance@example.com", got.getAllRecipients()[0].toString());
            javax.mail.internet.MimeMessage m = new javax.mail.internet.MimeMessage(
                    javax.mail.Session.getInstance(new Properties()),
                    new ByteArrayInputStream(GreenMailUtil.getWholeMessage(got).getBytes(StandardCharsets.UTF_8)));
            Part zip = part(m, "declined payments.zip");
            ZipInputStream in = new ZipInputStream(zip.getInputStream());
            ZipEntry entry = in.getNextEntry();
            assertEquals("declined payments.log", entry.getName());
            String log = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(log.contains("ERROR payment declined #1"), log);
            assertTrue(log.contains("ERROR payment declined #3"), log);
            assertFalse(log.contains("accepted"), log);
        } finally {
            DatabaseManager.getInstance().stop(true);
            EventRouter.getInstance().stop();
            mail.stop();
        }
    }

    static LoggingEventVO event(LfsLevel level, String message) {
        LoggingEventVO e = new LoggingEventVO();
        e.setLoggerLevel(level.intLevel());
        e.setLoggerName("com.example.Payments");
        e.setMessage(message);
        e.setHostName("pay1");
        e.setDomainName("shop");
        e.setThreadName("main");
        e.setLoggerTimeStamp(System.currentTimeMillis());
        return e;
    }

    static Part part(Part p, String fileName) throws Exception {
        if (fileName.equals(p.getFileName())) {
            return p;
        }
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                Part found = part(mp.getBodyPart(i), fileName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
