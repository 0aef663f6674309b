/*
 * Records each distinct domain, host, logger and exception-class combination seen in incoming
 * events in a Mongo collection and answers lookups over it. start loads every stored entry's hash
 * into an in-memory set, and handleEvent writes to the collection only when an event yields a hash
 * not yet in that set. Reads use distinct queries or capped finds, and openStream hands a gzipped
 * dump to a RepositoryStreamer thread through a pipe. Mongo failures post a recovery request on
 * the event bus; startRecovery and finishRecovery stop and later restart the store, and bus events
 * are ignored while recovering.
 */
package com.braterio.logfaces.server.perspective;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.EstimatedDocumentCountOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.MongoDatabaseHandler;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.conversions.Bson;

/**
 * Persistent repository of known domains, hosts, loggers and exception classes, backed by a Mongo collection.
 */
public class RepositoryStore extends AbstractPerspective implements RepositoryService {

    Logger logger = LogManager.getLogger(getClass());
    LogEventConverter converter;
    MongoCollection collection;
    private UpdateOptions upsertOptions;
    private boolean started, recovering;
    /**
     * When false, upserted entries get a blank host name, and this flag is passed to every hash
     * computation.
     */
    boolean hostNameEnabled = true;
    /**
     * Hashes of entries already in the collection; a hash present here means no write is needed.
     * It is filled by start and cleared by stop and clearRepository.
     */
    private Set seenHashes = new HashSet();
    private long heartbeatCount;

    public RepositoryStore() {
        super("repository");
        router = EventRouter.getInstance();
    }


    @Override
    public void start() {
        EventBus.getInstance().register(this);
        converter = new LogEventConverter();
        hostNameEnabled = ConfigManager.getInstance().isDbRepoHosts();
        collection = ((MongoDatabaseHandler) DatabaseManager.getInstance().getDatabase()).getRepositoryCollection();
        upsertOptions = new UpdateOptions();
        upsertOptions.upsert(true);

        //cache seen hashes
        FindIterable iterable = collection.find();
        MongoCursor cursor = iterable.iterator();
        try {
            while (cursor.hasNext()) {
                DBObject dbObject = (DBObject) cursor.next();
                RepositoryEntryVO vo = converter.dbObjectToRepositoryEntry(dbObject);
                seenHashes.add(vo.hashCode(hostNameEnabled));
            }
        } finally {
            cursor.close();
        }

        resume();

        started = true;

        logger.info(String.format("repo initialized with %d entries", seenHashes.size()));
    }

    @Override
    public void stop() {
        // The started guard makes repeated stops harmless, including the stop issued by
        // startRecovery.
        if (!started) return;
        started = false;
        EventBus.getInstance().unregister(this);
        super.stop();
        seenHashes.clear();
        logger.info("repo terminated");
    }


    @Override
    public void restart() {
        stop();
        start();
    }


    final void signalRecovery() {
        logger.info("signalling recovery");
        EventBus.getInstance().post(LfsEvent.databaseRecoveryRequest());
    }

    @Override
    public void startRecovery() {
        // Setting recovering first makes onLfsEvent ignore DB_HANDLER_RESTARTED and heartbeats
        // until finishRecovery.
        recovering = true;
        stop();
    }

    @Override
    public void finishRecovery(boolean restored) {
        recovering = false;
        // If the database was not restored, the store stays stopped: handleEvent does nothing,
        // queries return empty lists and openStream returns null.
        if (!restored) return;
        try {
            start();
        } catch (Exception ex) {
            logger.fatal("repo failed to initialize after recovery", ex);
        }
    }

    @Subscribe
    public void onLfsEvent(LfsEvent event) {
        if (recovering || event == null) return;
        switch (event.getType()) {
            case DB_HANDLER_RESTARTED:
                try {
                    restart();
                } catch (Exception ex) {
                    logger.fatal(ex.getMessage(), ex);
                }
                break;
            case HEARTBEAT:
                ++heartbeatCount;
                // Every 240th heartbeat triggers one capacity check, which keeps the count query
                // off most heartbeats.
                if (heartbeatCount % 240 == 0)
                    checkCapacity();
                break;
            case ADMIN_DB_GEN:
                // Only later hashing and upserts use the new setting; hashes already in the set
                // keep the old one until the next start.
                hostNameEnabled = ConfigManager.getInstance().isDbRepoHosts();
                break;
        }
    }


    @Override
    public void clearRepository(boolean erase) {
        // Clearing only the cache makes the next event of each kind upsert again, which matches
        // the existing document and changes nothing.
        seenHashes.clear();
        if (!erase) return;
        if (collection != null)
            collection.drop();
    }

    @Override
    public List getDomainNames() {
        return distinctValues(EventAttribute.domainName);
    }

    @Override
    public List getHostNames() {
        if (!hostNameEnabled) return Lists.newArrayList();
        return distinctValues(EventAttribute.hostName);
    }

    @Override
    public List getLoggerNames() {
        return distinctValues(EventAttribute.loggerName);
    }

    @Override
    public List getExceptionLoggerNames() {
        List l = Lists.newArrayList();
        if (!started) return l;
        Bson filter = Filters.eq(EventAttribute.domainName.toMongoColumn(), "_LFS_EXCEPTION_");
        DistinctIterable iterable = collection.distinct(EventAttribute.loggerName.toMongoColumn(), filter, String.class);
        MongoCursor cursor = iterable.iterator();
        while (cursor.hasNext())
            l.add((String) cursor.next());
        cursor.close();
        return l;
    }

    @Override
    public List getRepositoryData() {
        List l = Lists.newArrayList();
        if (!started) return l;
        int cap = ConfigManager.getInstance().getDbRepoCap();
        MongoCursor cursor = null;
        try {
            FindIterable iterable = collection.find();
            if (cap > 0) iterable.limit(cap);

            cursor = iterable.iterator();
            while (cursor.hasNext()) {
                DBObject dbObject = (DBObject) cursor.next();
                RepositoryEntryVO vo = converter.dbObjectToRepositoryEntry(dbObject);
                l.add(vo);
            }
            cursor.close();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            signalRecovery();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return l;
    }

    @Override
    public InputStream openStream(AccessFilter gate) {
        if (!started) return null;
        int cap = ConfigManager.getInstance().getDbRepoCap();
        // Created with one permit and then drained, so it starts at zero and the acquire below
        // cannot pass until the streamer releases. Returning earlier would hand back a pipe with
        // no writer connected yet.
        Semaphore sema = new Semaphore(1);
        PipedInputStream pis = new PipedInputStream();
        sema.drainPermits();
        RepositoryStreamer streamer = new RepositoryStreamer(this, cap, pis, gate, sema);
        Thread t = new Thread(streamer);
        t.start();
        try {
            // wait until the first entry is written or streaming has ended
            sema.acquire();
        } catch (InterruptedException ie) {

        }
        // The caller reads gzip-compressed UTF-8 text, one entry per line, until the streamer
        // closes its end.
        return pis;
    }


    @Override
    public void submitEvent(LogEvent event) {
        // Goes straight to handleEvent, so the domain-name check in accepts does not apply here.
        handleEvent(event);
    }

    @Override
    public boolean accepts(LogEvent event) {
        if (!started) return false;
        return event.getDomainName() != null;
    }

    @Override
    public void handleEvent(LogEvent event) {
        if (!started) return;
        RepositoryEntryVO vo = new RepositoryEntryVO(event);
        // Set.add returns false for a known hash, so each distinct entry costs one database write
        // per store lifetime; for example, a thousand events from one logger produce a single
        // upsert.
        if (seenHashes.add(vo.hashCode(hostNameEnabled))) {
            upsert(vo);
        }
        // Events carrying an exception class also add a separate entry built from the class name
        // alone, deduplicated the same way.
        if (event instanceof LoggingEventVO) {
            String className = ((LoggingEventVO) event).getExceptionClass();
            if (!StringUtils.isBlank(className)) {
                vo = new RepositoryEntryVO(className);
                if (seenHashes.add(vo.hashCode(hostNameEnabled))) {
                    upsert(vo);
                }
            }
        }
    }

    protected void upsert(RepositoryEntryVO vo) {
        try {
            if (!hostNameEnabled) vo.setHostName("");
            BasicDBObject dbObject = converter.repositoryEntryToDbObject(vo, false);
            // The document serves as both the filter and the $set value, so with upsert enabled it
            // is inserted when no identical document exists and is otherwise rewritten with the
            // same values.
            collection.updateOne(dbObject, new BasicDBObject("$set", dbObject), upsertOptions);
            if (logger.isTraceEnabled()) {
                logger.trace("upserted " + vo);
            }
        } catch (Exception ex) {
            Throwable t = ex.getCause();
            logger.error(ex.getMessage(), ex);
            // Only an IOException cause asks for recovery; other failures are only logged. The
            // hash was already added by handleEvent, so the entry is not retried until the cache
            // is reset.
            if (t != null && t instanceof IOException)
                signalRecovery();
        }
    }


    /**
     * Returns a list of unique, distinct values of the indicated <code>EventAttribute</code>.
     *
     * @param e
     * @return List
     */
    protected List distinctValues(EventAttribute e) {
        List l = Lists.newArrayList();
        if (!started) return l;
        DistinctIterable iterable = collection.distinct(e.toMongoColumn(), String.class);
        MongoCursor cursor = iterable.iterator();
        while (cursor.hasNext())
            l.add((String) cursor.next());
        cursor.close();
        return l;
    }


    protected long estimatedCount() {
        EstimatedDocumentCountOptions options = new EstimatedDocumentCountOptions();
        options.maxTime(1, TimeUnit.MINUTES);
        return collection.estimatedDocumentCount(options);
    }

    /**
     * Warns when the repository size reaches the configured cap.
     */
    protected void checkCapacity() {
        if (!started) return;
        int cap = ConfigManager.getInstance().getDbRepoCap();
        if (cap <= 0) return;
        final long count = estimatedCount();
        // For example, a cap of 10000 with an estimate of 10000 or more logs a warning and reports
        // DB_REPO_CAPPED; nothing is removed.
        if (count >= cap) {
            logger.warn(String.format("repo size of %d reached configured threshold of %d records", count, cap));
            ErrorReporter.getInstance().reportWarning(ErrorCode.DB_REPO_CAPPED);
        }
    }

}
