/*
 * Writes log events to the lfs_log table through BigQuery streaming inserts and keeps write
 * statistics. start takes the client and dataset from the database held by DatabaseManager, so
 * that database must be a connected BigQueryDatabase before the writer starts. Each write retries
 * the whole batch; if every attempt fails, the batch is kept as pending events and a database
 * recovery request is posted on the event bus. The counters are atomic, so statistics can be read
 * while writes run.
 */
package com.braterio.logfaces.server.database;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.TableId;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AtomicDouble;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.DatabaseStats;
import com.braterio.logfaces.server.core.DatabaseWriter;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Metric;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.util.MiscUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LegacyBigQueryWriter implements DatabaseStats, DatabaseWriter {
    private Logger logger = LogManager.getLogger(getClass());

    private BigQuery bigQuery;
    private TableId tableId;

    /**
     * Batch of the last write that failed every attempt; null otherwise, and cleared by start and
     * stop.
     */
    private Collection pendingEvents;
    private int maxRetries = 3;

    private LogEventConverter converter;
    private boolean initialized;

    private AtomicLong eventCount = new AtomicLong(0);
    /**
     * Accumulates elapsed write time in milliseconds, measured with currentTimeMillis.
     */
    private AtomicLong writeNanos = new AtomicLong(0);
    /**
     * Events per second of the most recent successful write.
     */
    private AtomicDouble throughput = new AtomicDouble(0);
    private volatile long lastEventTime;

    public LegacyBigQueryWriter() {
    }

    @Override
    public void start() {
        if (initialized) {
            return;
        }
        // Number of insert attempts per batch.
        maxRetries = ConfigManager.getInstance().getDbMaxNofFailures();
        converter = new LogEventConverter();

        // The cast fails unless the active database is a BigQueryDatabase.
        BigQueryDatabase database = (BigQueryDatabase)DatabaseManager.getInstance().getDatabase();
        bigQuery = database.getBigQuery();
        tableId = TableId.of(database.getConfig().getDataset(), "lfs_log");

        pendingEvents = null;
        initialized = true;
        logger.info("initialized legacy BW writer");

    }

    @Override
    public void stop() {
        pendingEvents = null;
        resetStatistics();
        initialized = false;
        logger.info("terminated legacy BW writer");

    }

    @Override
    public void restart() {
        stop();
        start();

    }

    @Override
    public boolean isRunning() {
        return initialized;
    }

    @Override
    public XmlProperties getConfig() {
        return null;
    }

    @Override
    public void setConfig(XmlProperties props) {
        // The props are not read; only the converter and the retry count are refreshed.
        converter = new LogEventConverter();
        maxRetries = ConfigManager.getInstance().getDbMaxNofFailures();

    }

    @Override
    public void write(LogEvent logEvent) {
        List events = Lists.newArrayList();
        events.add(logEvent);
        write(events);

    }

    @Override
    public void write(Collection events) {
        Throwable t = null;
        // The request is built once from all rows and sent unchanged on each retry.
        InsertAllRequest.Builder builder = InsertAllRequest
            .newBuilder(tableId)
            .setSkipInvalidRows(false);
        for (LogEvent event : (Collection<LogEvent>)events) {
            builder.addRow(converter.toMap2(event));
        }

        for (int i = 0; i < maxRetries; i++) {
            try {
                long timeRef = System.currentTimeMillis();
                InsertAllRequest request = builder.build();
                InsertAllResponse response = bigQuery.insertAll(request);

                // Counts as success when the response has no errors or the first row has none.
                if (!response.hasErrors() || response.getErrorsFor(0).isEmpty()) {
                    timeRef = System.currentTimeMillis() - timeRef;
                    eventCount.getAndAdd(events.size());
                    if (!events.isEmpty()) {
                        // lastEventTime takes the timestamp of the last event in the collection's
                        // iteration order.
                        lastEventTime = ((LogEvent) Lists.newArrayList(events).get(events.size() - 1)).getLoggerTimeStamp();
                    }
                    writeNanos.getAndAdd(timeRef);
                    // Whole events per second: 500 events in 250 ms give 2000, and the value is 0
                    // when the insert took under a millisecond.
                    throughput.set(timeRef != 0 ? events.size() * 1000 / timeRef : 0);
                    logger.trace("inserted {} events in {} ms, {} events/sec", events.size(), timeRef, throughput.longValue());
                    return;

                }

                throw new Exception(String.format("insert failed, first error: %s", response.getErrorsFor(0).get(0).toString()));

            } catch (Exception e) {
                t = e;
                // Waits five seconds after each failed attempt, including the last, before
                // retrying or giving up.
                MiscUtils.sleep(5000L);

            }

        }

        logger.error("write failed with error '{}', triggering recovery sequence", t.getMessage());
        // A copy of the batch is kept so getPendingEvents returns these events after the failure.
        pendingEvents = Lists.newArrayList(events);
        EventBus.getInstance().post(LfsEvent.databaseRecoveryRequest());

    }

    @Override
    public Collection getPendingEvents() {
        return pendingEvents != null ? pendingEvents : Lists.newArrayList();
    }

    @Override
    public long getEventCount() {
        return eventCount.get();
    }

    @Override
    public float getMetric(Metric metric) {
        switch (metric) {
            case COMMITS: {
                return eventCount.floatValue();
            }

            case DB_THROUGHPUT_ACT: {
                return throughput.floatValue();
            }

            case DB_THROUGHPUT_AVG: {
                // Total events times 1000 over total milliseconds, so 10,000 events in 4,000 ms
                // give 2500 per second.
                return writeNanos.get() == 0 ? 0 : (eventCount.get() * 1000L) / writeNanos.get();
            }

            default:
                return 0;

        }

    }

    @Override
    public void resetStatistics() {
        eventCount.set(0);
        writeNanos.set(0);
    }

    @Override
    public long getLastEventTime() {
        return lastEventTime;
    }

    @Override
    public synchronized void flush() {

    }

}
