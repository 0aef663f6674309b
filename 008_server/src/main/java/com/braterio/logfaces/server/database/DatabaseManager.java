/*
 * Owns the storage handler, stats store and event sink chosen by the configured storage engine,
 * and hands out query streams over that storage. start, initRouterMode and initSqlOnly are
 * alternative one-time initializers guarded by the initialized flag; stop tears down whatever
 * exists and clears the flag so an initializer can run again. start also registers the instance on
 * the event bus, where it handles database recovery events by suspending, stopping and later
 * resuming the components. The recovering flag keeps the trigger, success and failure steps in
 * order.
 */
package com.braterio.logfaces.server.database;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.conf.ServerSettings;
import com.braterio.logfaces.server.core.EventQueue;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.jobs.DatabaseRecoveryJob;
import com.braterio.logfaces.server.storage.BigQueryEventSink;
import com.braterio.logfaces.server.storage.BigQueryEventStore;
import com.braterio.logfaces.server.storage.EventStore;
import com.braterio.logfaces.server.storage.MongoEventSink;
import com.braterio.logfaces.server.storage.MongoEventStore;
import com.braterio.logfaces.server.storage.NoOpEventSink;
import com.braterio.logfaces.server.storage.NoOpEventStore;
import com.braterio.logfaces.server.storage.SqlEventSink;
import com.braterio.logfaces.server.storage.SqlEventStore;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventBus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseManager {

    private Logger logger = LogManager.getLogger(getClass());

    private static DatabaseManager instance;

    private DatabaseHandler storage;
    private EventSink sink;
    private EventStore statsStorage;

    private boolean initialized;
    private boolean recovering;

    public static DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Full mode registers on the event bus first, then builds all three components for the engine
     * and starts storage before the stats store and sink; an engine outside the four cases throws
     * before any component is built or the instance is flagged initialized.
     */
    public void start() {

        if (initialized) {
            return;
        }

        EventBus.getInstance().register(this);

        switch (ServerSettings.getInstance().getStorageEngine()) {

            case mongodb:
                storage = new MongoStorage();
                statsStorage = new MongoEventStore();
                sink = new MongoEventSink();
                break;
            case sql:
                storage = new SqlStorage();
                statsStorage = new SqlEventStore();
                sink = new SqlEventSink();

                break;
            case bigquery:
                storage = new BigQueryStorage();
                statsStorage = new BigQueryEventStore();
                sink = new BigQueryEventSink();
                break;
            case none:
                storage = new NoOpStorage();
                statsStorage = new NoOpEventStore();
                sink = new NoOpEventSink();
                break;
            default:
                throw new IllegalArgumentException("storage type not supported");
        }

        storage.start();
        statsStorage.start();
        sink.start();

        initialized = true;
    }

    /**
     * Router mode builds only the storage handler and calls its startRouterMode; sink and stats
     * store are not created here, and this initializer does not register on the event bus.
     */
    public void initRouterMode() {

        if (initialized) {
            return;
        }

        switch (ServerSettings.getInstance().getStorageEngine()) {

            case mongodb:
                storage = new MongoStorage();
                break;
            case sql:
                storage = new SqlStorage();
                break;
            case bigquery:
                storage = new BigQueryStorage();
                break;
            case none:
                storage = new NoOpStorage();
                break;
        }

        storage.startRouterMode();

        initialized = true;
    }

    /**
     * Builds a SQL storage handler whatever engine is configured, with no sink, no stats store and
     * no event-bus registration.
     */
    public void initSqlOnly() {

        if (initialized) {
            return;
        }

        storage = new SqlStorage();
        storage.start();

        initialized = true;
    }

    /**
     * Unregisters first so recovery events are no longer delivered, then stops each component that
     * exists; the null checks let it follow router-mode or SQL-only init. finalize is passed only
     * to the storage handler.
     */
    public void stop(boolean finalize) {

        if (!initialized) {
            return;
        }

        EventBus.getInstance().unregister(this);

        if (statsStorage != null) {
            statsStorage.stop();
        }

        if (sink != null) {
            sink.stop();
        }

        if (storage != null) {
            storage.stop(finalize);
        }

        initialized = false;
    }

    /**
     * Expects all three components built by start, since none is null-checked here.
     */
    public void releaseLocks() {

        storage.releaseLocks();
        statsStorage.releaseLocks();
        sink.releaseLocks();
    }

    public StorageType getStorageType() {
        return storage != null ? storage.getStorageType() : StorageType.UNKNOWN;
    }

    public DatabaseHandler getStorage() {
        return storage;
    }

    public boolean isMongoStorage() {
        return getStorageType().isMongo();
    }

    public boolean isAvailable() {
        return storage != null ? storage.isLockingRequired() : false;
    }

    public EventSink getSink() {
        return sink;
    }

    public EventStore getStatsStorage() {
        return statsStorage;
    }

    public EventQueue getSinkQueue() {
        return sink != null ? sink.getQueue() : null;
    }

    /**
     * The query id is the current epoch milliseconds as a decimal string, so two calls in the same
     * millisecond get the same id.
     */
    public EventStream createUniqueQuery() {
        return createQuery("" + System.currentTimeMillis());
    }

    /**
     * Returns null before any initializer has run and while recovery has cleared initialized, so
     * callers must handle null. Otherwise the stream class follows the storage's own type: Mongo
     * picks the paged stream when the storage is paged, SQL Server gets the form with false as its
     * second argument, UNKNOWN gets an empty stream, and the other SQL types and anything unlisted
     * get the plain SQL stream.
     */
    public EventStream createQuery(String queryId) {

        if (!initialized || storage == null) {
            return null;
        }

        switch (storage.getStorageType()) {

            case BQ:
                return new BigQueryEventStream(queryId);
            case MONGO:
                return storage.isPaged() ? new MongoPagedEventStream(queryId) : new MongoEventStream(queryId);
            case DERBY:
                return new DerbyEventStream(queryId);
            case SQLSERVER:
                return new SqlEventStream(queryId, false);
            case MYSQL:
            case DB2:
            case ORACLE:
            case POSTGREE:
                return new SqlEventStream(queryId);
            case UNKNOWN:
                return new EmptyEventStream();
            default:
                return new SqlEventStream(queryId);
        }
    }

    public void flushStorage() {
        if (storage != null) {
            storage.flush();
        }
    }

    public boolean isStarted() {
        return initialized;
    }

    /**
     * Acts only on DB_RECOVERY events, whose integer payload selects the step; any other event or
     * payload is ignored, and exceptions are logged rather than passed back to the bus.
     */
    @Subscribe()
    public void onRecoveryEvent(LfsEvent event) {

        try {

            if (event == null || !event.is(LfsEventType.DB_RECOVERY)) {
                return;
            }

            switch (event.getInt()) {
                case 0: // trigger recovery process

                    if (recovering) {
                        return;
                    }

                    // When the storage cannot recover, the stats store and sink are stopped
                    // outright and recovering stays false, so later success or failure events are
                    // ignored.
                    if (!storage.isRecoverable()) {
                        logger.warn("recovery is not available with current database");
                        statsStorage.stop();
                        sink.stop();
                        ErrorReporter.getInstance().report(ErrorCode.DB_RECOVERY_FAILED);
                        break;
                    }

                    // Clearing initialized makes createQuery return null during recovery; stats
                    // store and sink are suspended rather than stopped so they can be resumed, and
                    // storage is stopped without finalizing before the recovery job starts.
                    recovering = true;
                    initialized = false;

                    statsStorage.suspend();
                    sink.suspend();

                    storage.stop(false);

                    ErrorReporter.getInstance().report(ErrorCode.DB_FAILURE);
                    DatabaseRecoveryJob.start();

                    break;
                case 1: // recovery succeeded, restart everything

                    if (!recovering) {
                        return;
                    }

                    recovering = false;

                    // Both consumers resume with true, then initialized is set again so
                    // createQuery hands out streams once more.
                    statsStorage.resume(true);
                    sink.resume(true);
                    initialized = true;

                    ErrorReporter.getInstance().report(ErrorCode.DB_RECOVERY_OK);
                    logger.info("database connection recovery is successful");

                    break;
                case 2: // recovery failed

                    if (!recovering) {
                        return;
                    }

                    recovering = false;

                    // Both consumers resume with false while initialized stays false, so
                    // createQuery keeps returning null and stop does nothing until an initializer
                    // runs again.
                    statsStorage.resume(false);
                    sink.resume(false);

                    ErrorReporter.getInstance().report(ErrorCode.DB_RECOVERY_FAILED);
                    logger.info("database connection recovery is failed, running in router mode");
                    break;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public boolean isRecovering() {
        return recovering;
    }

}
