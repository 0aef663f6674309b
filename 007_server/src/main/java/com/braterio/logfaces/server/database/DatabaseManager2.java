/*
 * Holds the process-wide database state. start picks a storage, event store and backend for the
 * configured storage type and initialises them in that order, while startReadOnly and
 * startNoStorage set up storage alone. Other code reaches the active storage through getInstance
 * and opens query sessions with createSessionFor, whose class depends on the storage dialect.
 * Recovery events from the event bus move the manager between running, suspended and recovering.
 * The started, suspended and recovering flags decide what stop, createSessionFor and later events
 * may do.
 */
package com.braterio.logfaces.server.database;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.perspective.BigQueryDatabasePerspective;
import com.braterio.logfaces.server.perspective.BigQueryRepositoryPerspective;
import com.braterio.logfaces.server.c.DatabasePerspective;
import com.braterio.logfaces.server.perspective.MongoDatabasePerspective;
import com.braterio.logfaces.server.perspective.MongoRepositoryPerspective;
import com.braterio.logfaces.server.perspective.NullDatabasePerspective;
import com.braterio.logfaces.server.perspective.NullRepositoryPerspective;
import com.braterio.logfaces.server.c.Perspective2;
import com.braterio.logfaces.server.c.RepositoryPerspective;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.EventType;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEventDispatcher;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.RecentErrors;
import com.braterio.logfaces.server.jobs.DatabaseRecoveryJob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseManager2 {
    
    private Logger                   log        = LogManager.getLogger(getClass());
    /**
     * Created lazily by getInstance, with no synchronisation; nothing in the class resets it.
     */
    private static DatabaseManager2  instance;
    private DatabaseStorage   storage;
    private DatabaseBackend           backend;
    private Perspective2        eventStore;
    /**
     * started guards against repeated starts and decides whether createSessionFor gives sessions.
     * suspended is set when recovery begins and cleared by stop, and it lets stop still run while
     * started is false.
     */
    private boolean                  started;
    private boolean                  recovering;
    private boolean                  suspended;

    public static DatabaseManager2 getInstance() {
        if (instance == null) {
            instance = new DatabaseManager2();
        }
        return instance;
    }
    
    public void start() {
        if (started) {
            return;
        }
        // Registering here is what delivers DB_RECOVERY events to onDatabaseEvent; stop
        // unregisters.
        EventBus.getInstance().register(this);
        switch (ServerConfig.getInstance().getStorageType()) {
            case mongodb:
                storage = new ConnectionSettings();
                eventStore = new MongoRepositoryPerspective();
                backend = new MongoDatabasePerspective();
                break;
            case sql:
                storage = new DerbyDatabaseHandler();
                eventStore = new RepositoryPerspective();
                backend = new DatabasePerspective();
                break;
            case bigquery:
                storage = new BigQueryConfig();
                eventStore = new BigQueryRepositoryPerspective();
                backend = new BigQueryDatabasePerspective();
                break;                    
            case none:
                storage = new NullDatabase();
                eventStore = new NullRepositoryPerspective();
                backend = new NullDatabasePerspective();
                break;
            default:
                throw new IllegalArgumentException("storage type not supported");
        }
        // Init order is storage, event store, backend; stop releases the event store and backend
        // before it shuts down storage.
        storage.init();
        eventStore.start4();
        backend.start();
        started = true;
    }
    
    public void startReadOnly() {
        if (started) {
            return;
        }
        // Only storage is created here, and it gets close() rather than init(). eventStore and
        // backend stay unset, so flush needs start() instead.
        switch (ServerConfig.getInstance().getStorageType()) {
            case mongodb:
                storage = new ConnectionSettings();
                break;
            case sql:
                storage = new DerbyDatabaseHandler();
                break;
            case bigquery:
                storage = new BigQueryConfig();
                break;                 
            case none:
                storage = new NullDatabase();
                break;
            default:
                break;
        }
        storage.close();
        started = true;
    }
    
    public void startNoStorage() {
        if (started) {
            return;
        }
        // Always uses the Derby handler, whatever storage type is configured.
        storage = new DerbyDatabaseHandler();
        storage.init();
        started = true;
    }    
    
    public void stop(boolean lock) {
        // Also runs during recovery, when started is false but suspended is true, so a shutdown in
        // mid-recovery still releases the components.
        if (!started && !suspended) {
            return;
        }   
        EventBus.getInstance().unregister(this);
        if (eventStore != null) {
            eventStore.stop();
        }
        if (backend != null) {
            backend.stop();
        }
        if (storage != null) {
            storage.shutdown(lock);
        }
        started = false;
        suspended = false;
    }
    
    /**
     * There are no null checks, so all three components must exist, which only start() ensures.
     */
    public void flush() {
        storage.flush();
        eventStore.restart();
        backend.flush();
    }
    
    public DbDialect getStorageType() {
        return storage != null ? storage.getType() : DbDialect.UNKNOWN;
    }    

    public DatabaseStorage getStorage() {
        return storage;
    }
    
    /**
     * True only when storage reports a Mongo dialect.
     */
    public boolean isStorageAvailable() {
        return getStorageType().isMongo();
    }
    
    public boolean isConnected() {
        return storage != null ? storage.isAvailable() : false;
    }
    
    public DatabaseBackend getBackend() {
        return backend;
    }

    public Perspective2 getEventStore() {
        return eventStore;
    }

    public LogEventDispatcher getStatistics() {
        return backend != null ? backend.getStatistics() : null;
    }

    public EventDataSource createSession() {
        // The current time in milliseconds is used as the session id, so two sessions created in
        // the same millisecond share an id.
        return createSessionFor("" + System.currentTimeMillis());
    }
    
    public EventDataSource createSessionFor(String sessionId) {
        // Returns null before start and during recovery, because recovery clears started.
        if (!started || storage == null) {
            return null;
        }
        switch (storage.getType()) {
            case MONGO:
                // A busy Mongo storage gets the partitioned store; otherwise it gets the plain
                // crawler.
                return storage.isBusy() ? new PartitionedLogStore(sessionId) : new MongoCrawler(sessionId);
            case SQLSERVER:
                // SQL Server is the only dialect that passes false as the crawler's second
                // argument.
                return new DatabaseCrawler(sessionId, false);
            case DB2:
            case MYSQL:
            case ORACLE:
            case POSTGREE:
                return new DatabaseCrawler(sessionId);
            case DERBY:
                return new HibernateEventCursor(sessionId);
            case BQ:
                return new BigQueryDataSource(sessionId);
            case UNKNOWN:
                return new NullDataSource();
            default:
                return new DatabaseCrawler(sessionId);
        }
    }    
    
    public void cleanup() {
        if (storage != null) {
            storage.compact();
        }
    }
    
    public boolean isRunning() {
        return started;
    }

    public boolean isRecovering() {
        return recovering;
    }

    @Subscribe
    public void onDatabaseEvent(final LfsEvent e) {
        if (e == null || !e.is(EventType.DB_RECOVERY)) {
            return;
        }
        // The event's int holds the phase: 0 means connection lost, 1 recovery succeeded, 2
        // recovery failed. Other values are ignored.
        switch (e.getInt()) {
        case 0: // connection lost, start recovery
            if (recovering) {
                return;
            }
            // If storage reports no lost connection, recovery is not tried: the event store and
            // backend are stopped and a recovery failure is recorded.
            if (!storage.isConnectionLost()) {
                log.warn("recovery is not available with current database");
                eventStore.stop();
                backend.stop();
                RecentErrors.getInstance().addError(ErrorType.DB_RECOVERY_FAILED);
                return;
            }
            // Clearing started makes createSessionFor return null until recovery succeeds;
            // suspended keeps stop usable in the meantime.
            recovering = true;
            suspended = true;
            started = false;
            eventStore.pause();
            backend.reload();
            // Storage is shut down without locking, then the recovery job starts; a later event
            // with phase 1 or 2 ends the recovery.
            storage.shutdown(false);
            RecentErrors.getInstance().addError(ErrorType.DB_FAILURE); 
            DatabaseRecoveryJob.start();
            break;
        case 1: // recovery succeeded
            if (!recovering) {
                return;
            }
            recovering = false;
            eventStore.finishRecovery(true);
            backend.setActive(true);
            // Only success restores started; suspended stays as phase 0 left it.
            started = true;
            RecentErrors.getInstance().addError(ErrorType.DB_RECOVERY_OK);
            log.info("database connection recovery is successful");
            break;
        case 2: // recovery failed
            if (!recovering) {
                return;
            }         
            recovering = false;
            eventStore.finishRecovery(false);
            // started stays false after a failure, so createSessionFor keeps returning null while
            // the backend is inactive.
            backend.setActive(false);            
            RecentErrors.getInstance().addError(ErrorType.DB_RECOVERY_FAILED);
            log.info("database connection recovery is failed, running in router mode");
            break;
        } //switch
    }    

}
