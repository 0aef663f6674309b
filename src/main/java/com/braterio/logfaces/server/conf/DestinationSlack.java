/*
 * Posts a notification to a Slack incoming webhook as a JSON object with a text field and an
 * optional channel. The text is the subject line followed by either the given content or, when a
 * pattern is set and events are given, the content and then each event formatted with a log4j
 * pattern layout plus any throwable text. The URL, channel and pattern round-trip through a
 * destination XML element. A response other than 200 is raised to the caller as an error.
 */
package com.braterio.logfaces.server.conf;

import com.mongodb.BasicDBObject;
import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.core.DestinationType;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LogConfigUtils;
import com.braterio.logfaces.server.util.KeyStoreUtils;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.dom4j.Element;

/**
 * Destination to Slack.
 */
public class DestinationSlack implements Destination {

    private static Logger log = LogManager.getLogger(DestinationSlack.class.getName());
    private String url = "";
    private String channel = "";
    private String pattern = "";

    /**
     * New instances start with a default webhook URL and channel, which load or the setters
     * replace.
     */
    public DestinationSlack() {
        this.url = "https://hooks.slack.com/services/my-placeholder";
        this.channel = "#lfs";
    }

    @Override
    public Destination clone() {
        DestinationSlack x = new DestinationSlack();
        x.channel = this.channel;
        x.url = this.url;
        x.pattern = this.pattern;
        return x;
    }

    @Override
    public void load(Element xml) {
        // Each absent property keeps the value already set, such as the constructor's defaults.
        Element d1 = (Element) xml.selectSingleNode("property[@name='url']");
        if (d1 != null) {
            url = d1.attributeValue("value");
        }
        Element d2 = (Element) xml.selectSingleNode("property[@name='channel']");
        if (d2 != null) {
            channel = d2.attributeValue("value");
        }
        Element d3 = (Element) xml.selectSingleNode("property[@name='pattern']");
        if (d3 != null) {
            pattern = d3.attributeValue("value");
        }
    }

    @Override
    public void save(Element xml) {
        Element x = xml.addElement("destination").addAttribute("type", DestinationType.slack.name());
        x.addElement("property").addAttribute("name", "url").addAttribute("value", url);
        x.addElement("property").addAttribute("name", "channel").addAttribute("value", channel);
        x.addElement("property").addAttribute("name", "pattern").addAttribute("value", pattern);
    }

    @Override
    public void attach(File logFile, String fileName) {
        // noop
    }

    @Override
    public void send(String content, String subject, List eventsList, Object obj) {
        CloseableHttpClient client = null;
        try {
            // A non-empty subject becomes the first line, e.g. subject "Alert" and content "disk
            // full" give Alert, a line separator, then disk full.
            String text = buildMessageBody(content, eventsList);
            if (StringUtils.isNotEmpty(subject)) {
                text = subject + MiscUtils.LINE_SEPARATOR + text;
            }

            // channel is optional
            BasicDBObject dbo = new BasicDBObject("text", text);
            // BasicDBObject renders as JSON, so the body is a text field plus a channel field only
            // when a channel is set.
            if (!StringUtils.isEmpty(channel)) {
                dbo.put("channel", channel);
            }

            // A fresh client is built per send with the SSL context from KeyStoreUtils and
            // settings from system properties; the finally block closes it even on failure.
            client = HttpClients.custom().setSSLContext(KeyStoreUtils.getSslContext())
                    .useSystemProperties().build();
            HttpPost post = new HttpPost(url);

            post.setHeader("Content-Type", "application/json");
            StringEntity se = new StringEntity(dbo.toString(), "UTF-8");
            se.setContentType("application/json");
            se.setContentEncoding("UTF-8");
            post.setEntity(se);

            HttpResponse response = client.execute(post);
            // The body is consumed before the status check so the connection is released whether
            // or not the post succeeded.
            EntityUtils.consumeQuietly(response.getEntity());

            // Only exactly 200 counts as success; any other code, including another 2xx, is thrown
            // as an exception.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception(
                        String.format("failed sending slack notification: %d", response.getStatusLine().getStatusCode()));
            }

            log.info(String.format("message pushed to Slack channel '%s'", channel));
        } catch (Throwable e) {
            // All failures, including the non-200 exception, reach the caller unchanged through
            // sneakyThrow.
            throw sneakyThrow(e);
        } finally {
            HttpClientUtils.closeQuietly(client);
        }
    }

    private String buildMessageBody(String content, List eventsList) {
        // Without a pattern or without events, the content is returned as it is and the events are
        // ignored.
        if (StringUtils.isEmpty(pattern) || eventsList == null) {
            return content;
        }

        // The layout is built again from the pattern on every call.
        PatternLayout layout = LogConfigUtils.createPatternLayout(pattern);
        StringBuffer buf = new StringBuffer();
        if (!StringUtils.isEmpty(content)) {
            buf.append(String.format("%s%n", content));
        }

        // Each event is cast to LoggingEventVO to get a log4j event; an event of another type
        // fails the cast and, like any other serialization error, is logged and skipped.
        for (LogEvent event : (List<LogEvent>) eventsList) {
            try {
                buf.append(layout.toSerializable(((LoggingEventVO) event).toLoggingEvent()));

                String throwableInfo = event.getThrowableInfo();
                if (!StringUtils.isEmpty(throwableInfo)) {
                    buf.append(String.format("%s%n", throwableInfo));
                }
            } catch (Exception e) {
                // log and go on with the next event
                log.error("failed to serialize log event, ignoring, error: " + e.getMessage(), e);
            }
        }

        return buf.toString();
    }

    @Override
    public boolean isValid() {
        // Validity depends on the URL alone; the channel may be empty.
        return MiscUtils.isValidUrl(url);
    }

    @Override
    public DestinationType getType() {
        return DestinationType.slack;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
