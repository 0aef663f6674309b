package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.util.LogEventConverter;

import java.io.OutputStreamWriter;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.ScrollableResults;

/**
 * Runs the query of an EventCrawler on its own thread and writes every accepted event as one line
 * of JSON into the pipe the crawler handed to its caller (gzipped when the query asks for
 * compression). Closing the scroll closes the pipe, so the reader sees the end of the stream.
 */
class TurboWriter implements Runnable {

    private static final Logger log = LogManager.getLogger(TurboWriter.class);

    private EventCrawler crawler;
    private final PipedOutputStream out;

    TurboWriter(EventCrawler crawler, PipedOutputStream out) {
        this.crawler = crawler;
        this.out = out;
    }

    protected TurboWriter(PipedOutputStream out) {
        this.out = out;
    }

    QueryParams params() {
        return crawler.query;
    }

    ScrollableResults open() {
        crawler.openScroll();
        return crawler.results;
    }

    AccessFilter filter() {
        return crawler.filter;
    }

    void evict(Object entity) {
        // a stateless session keeps nothing
    }

    void close(Writer writer) {
        crawler.closeScroll(writer);
    }

    String name() {
        return crawler.getName();
    }

    @Override
    public void run() {
        Writer writer = null;
        int served = 0;
        try {
            writer = params().isCompress() ? new OutputStreamWriter(new GZIPOutputStream(out), "UTF-8")
                    : new OutputStreamWriter(out, "UTF-8");
            ScrollableResults results = open();
            LogEventConverter converter = new LogEventConverter();
            boolean throwable = params().isFetchThrowable();
            AccessFilter filter = filter();
            while (results.next()) {
                EventEntity entity = (EventEntity) results.get();
                LogEvent event = entity.toEvent();
                evict(entity);
                if (filter == null || filter.acceptsEvent(event)) {
                    writer.write(converter.toJson(converter.toDbObjectWithId(event, throwable)) + "\n");
                    served++;
                }
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        } finally {
            log.info("{} streamed {} events", name(), served);
            if (writer != null) {
                close(writer);
            } else {
                try {
                    out.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }
}
