/*
 * Posts a JSON object with message and subject fields to a configured URL, where the message is
 * the content passed through MiscUtils.buildSignature. The URL is the only setting, and it
 * round-trips through a destination XML element. Each send builds and closes its own HTTP client,
 * and any response other than 200 is raised to the caller.
 */
package com.braterio.logfaces.server.conf;

import com.mongodb.BasicDBObject;
import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.core.DestinationType;
import com.braterio.logfaces.server.util.KeyStoreUtils;
import com.braterio.logfaces.server.util.MiscUtils;

import java.io.File;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

/**
 * Destination to web hook.
 */
public class DestinationWebHook implements Destination {

    private static Logger log = LogManager.getLogger(DestinationSlack.class.getName());
    private String url = "";

    @Override
    public Destination clone() {
        DestinationWebHook x = new DestinationWebHook();
        x.url = this.url;
        return x;
    }

    @Override
    public void load(Element xml) {
        // A missing url property keeps the current value, which starts empty.
        Element d1 = (Element) xml.selectSingleNode("property[@name='url']");
        if (d1 != null) {
            url = d1.attributeValue("value");
        }
    }

    @Override
    public void save(Element xml) {
        xml.addElement("destination").addAttribute("type", DestinationType.webhook.name())
                .addElement("property").addAttribute("name", "url").addAttribute("value", url);
    }

    @Override
    public void send(String content, String subject, List eventsList, Object obj) {
        try {
            BasicDBObject dbo = new BasicDBObject("message", MiscUtils.buildSignature(content));
            dbo.put("subject", subject);

            HttpClientBuilder builder = HttpClients.custom();
            // The SSL context from KeyStoreUtils is applied only to URLs starting with https;
            // other URLs use the builder's defaults.
            if (url.startsWith("https")) {
                builder.setSSLContext(KeyStoreUtils.getSslContext());
            }
            // try-with-resources closes the client on success and on failure alike.
            try (CloseableHttpClient client = builder.useSystemProperties().build()) {
                HttpPost post = new HttpPost(url);

                post.setHeader("Content-Type", "application/json");
                StringEntity se = new StringEntity(dbo.toString(), "UTF-8");
                se.setContentType("application/json");
                se.setContentEncoding("UTF-8");
                post.setEntity(se);

                HttpResponse response = client.execute(post);
                // Consuming the body first releases the connection before the status is checked.
                EntityUtils.consumeQuietly(response.getEntity());

                // Only 200 counts as success, so a 204 reply, for example, is still thrown as an
                // error.
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new Exception(
                            String.format("failed sending web hook notification: %d", response.getStatusLine().getStatusCode()));
                }

                log.info(String.format("message posted to web hook '%s'", url));
            }
        } catch (Throwable e) {
            // Checked and unchecked errors alike propagate unchanged through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void attach(File logFile, String fileName) {
        // noop
    }

    @Override
    public boolean isValid() {
        // Validity rests on MiscUtils.isValidUrl alone, and no request is sent.
        return MiscUtils.isValidUrl(url);
    }

    @Override
    public DestinationType getType() {
        return DestinationType.webhook;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
