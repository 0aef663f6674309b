/*
 * Owns the active storage back end: a database handler, repository service and database bound
 * chosen from the configured storage type, which are started, stopped and restarted together.
 * Other code reaches these parts and event cursors through a lazily created singleton, and many
 * methods are plain aliases of others. Recovery is a small state machine driven by DB_RECOVERY
 * events from the event bus, with code 0 starting it, 1 marking success and 2 failure; the running
 * and recovering flags decide what openCursor, isAvailable and stop do meanwhile.
 */
package com.braterio.logfaces.server.database;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.jobs.DatabaseRecoveryJob;
import com.braterio.logfaces.server.perspective.BigQueryRepository;
import com.braterio.logfaces.server.perspective.DatabasePerspective;
import com.braterio.logfaces.server.perspective.DatabasePerspective2;
import com.braterio.logfaces.server.perspective.DatabasePerspective3;
import com.braterio.logfaces.server.perspective.NullDatabasePerspective;
import com.braterio.logfaces.server.perspective.NullRepository;
import com.braterio.logfaces.server.perspective.RepositoryPerspective;
import com.braterio.logfaces.server.perspective.RepositoryService;
import com.braterio.logfaces.server.perspective.RepositoryStore;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.LfsEventBus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * controls database connectivity and recovery
 * 
 */
public class DatabaseManager {

	private Logger log = LogManager.getLogger(getClass());

	/**
	 * Created lazily by getInstance on first use, without locking.
	 */
	private static DatabaseManager instance;

	private Database database;

	private DatabaseBound databaseBound;

	private RepositoryService repositoryService;

	/**
	 * Set by start, reconnect, startSqlFallback and recovery success; cleared by stop and at the
	 * start of recovery.
	 */
	private boolean running;

	/**
	 * True only from the start of a recovery until its success or failure event, or until stop.
	 */
	private boolean recovering;

	/**
	 * singleton instance getter
	 * 
	 * @return
	 */
	public static DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	public void start() {

		// Returns early when running, so a second start neither re-registers on the bus nor
		// creates another set of handlers.
		if (running) return;

		// register with event bus to get recovery events
		LfsEventBus.getInstance().register(this);

		/**
		 * switch database handler, repository service and database bound by storage type
		 */
		switch (ConfigManager.getInstance().getStorageType()) {
			case mongodb:
				database = new MongoDatabaseHandler();
				repositoryService = new RepositoryStore();
				databaseBound = new DatabasePerspective2();
				break;

			case sql:
				database = new DatabaseHandler();
				repositoryService = new RepositoryPerspective();
				databaseBound = new DatabasePerspective3();
				break;

			case bigquery:
				database = new BigQueryDatabase();
				repositoryService = new BigQueryRepository();
				databaseBound = new DatabasePerspective();
				break;

			case none:
				database = new NoStorage();
				repositoryService = new NullRepository();
				databaseBound = new NullDatabasePerspective();
				break;

			default:
				// An unsupported type throws before any handler is connected.
				throw new IllegalArgumentException("storage type not supported");
		}

		// initialize
		database.connect();
		// The database connects first, then the repository service and database bound start on top
		// of it.
		repositoryService.start();
		databaseBound.start();
		running = true;

	}

	/**
	 * reconnect to database
	 */
	public void reconnect() {

		// Acts only when not running, for example after stop; it swaps in a new database handler
		// but keeps the current repository service and bound and does not register with the event
		// bus.
		if (running) return;

		/**
		 * switch database handler
		 */
		switch (ConfigManager.getInstance().getStorageType()) {
			case mongodb:
				database = new MongoDatabaseHandler();
				break;

			case sql:
				database = new DatabaseHandler();
				break;

			case bigquery:
				database = new BigQueryDatabase();
				break;

			case none:
				database = new NoStorage();
				break;

			default:
				// For an unlisted type the previous handler is kept and connected again.
				break;
		}

		// initialize
		database.connect();
		running = true;

	}

	/**
	 * start the SQL database handler only
	 */
	public void startSqlFallback() {

		if (running) return;

		// Uses the SQL handler whatever storage type is configured.
		database = new DatabaseHandler();

		// initialize
		database.connect();
		running = true;

	}

	/**
	 * stops configured database
	 */
	public void stop(final boolean normal) {

		// Stopping also proceeds during recovery, when running is false but recovering is true.
		if (!running && !recovering) return;

		// Unregistering first stops further recovery events from arriving while the parts shut
		// down.
		LfsEventBus.getInstance().unregister(this);

		if (repositoryService != null) {
			repositoryService.stop();
		}

		if (databaseBound != null) {
			databaseBound.stop();
		}

		if (database != null) {
			// normal is passed on to the handler unchanged.
			database.stop(normal);
		}

		running = false;
		recovering = false;
	}

	/**
	 * restart database
	 */
	public void restart() {

		// No null checks: start must have run so that all three parts exist.
		database.restart();
		repositoryService.restart();
		databaseBound.restart();

	}

	/**
	 * 
	 * @return type
	 */
	public DatabaseType getDatabaseType() {
		// Without a handler the type is UNKNOWN.
		return database != null ? database.getDialect() : DatabaseType.UNKNOWN;
	}

	/**
	 * 
	 * @return
	 */
	public Database getDatabase() {
		return database;
	}

	/**
	 * check if database is enabled
	 * 
	 * @return
	 */
	public boolean isDatabaseEnabled() {
		return getDatabaseType().isEnabled();
	}

	/**
	 * check if database is running
	 * 
	 * @return
	 */
	public boolean isDatabaseRunning() {
		return (database != null) ? database.isConnected() : false;
	}

	/**
	 * 
	 * @return service
	 */
	public DatabaseBound getDatabaseBound() {
		return databaseBound;
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	/**
	 * get overflow handler or null if not used
	 */
	public com.braterio.logfaces.server.core.OverflowHandler getOverflowHandler() {
		return (databaseBound != null) ? databaseBound.getOverflow() : null;
	}

	/**
	 * get cursor
	 * 
	 * @return
	 */
	public EventCursor openCursor() {
		// The current time in milliseconds, as text, becomes the cursor id.
		return openCursor("" + System.currentTimeMillis());
	}

	/**
	 * get cursor
	 * 
	 * @param cursorId
	 * 
	 * @return
	 */
	public EventCursor openCursor(String cursorId) {

		// Returns null before start, during recovery and after a failed recovery, since running is
		// false then.
		if (!running || database == null) return null;

		switch (database.getDialect()) {

			case MONGO: {
				// Mongo cursors depend on whether the handler stores events in partitions.
				if (((MongoDatabaseHandler) database).isPartitioned()) {
					return new PartitionedLogStore(cursorId);

				} else {
					return new MongoCrawler(cursorId);
				}
			}

			case BQ: {
				return new BigQueryDataSource(cursorId);
			}

			case DERBY: {
				return new HibernateEventCursor(cursorId);
			}

			case DB2:
			case MYSQL:
			case POSTGREE:
			case ORACLE: {
				return new EventCrawler(cursorId);
			}

			case SQLSERVER: {
				// SQL Server gets the same crawler with its second argument set to false.
				return new EventCrawler(cursorId, false);
			}

			case UNKNOWN:
				return new NullEventCursor();
		}

		// Dialects not listed above fall back to the generic crawler.
		return new EventCrawler(cursorId);
	}

	/**
	 * re-initialize database if permanent db problem
	 */
	public void reinitialize() {
		if (database != null) {
			database.reinitialize();
		}
	}

	/**
	 * @return
	 */
	public boolean isStarted() {
		return this.running;
	}

	/**
	 * close and shutdown are aliases of stop; the methods below up to isReady likewise delegate to
	 * the accessors above.
	 */
	public void close(boolean normal) {
		stop(normal);
	}

	public void shutdown(boolean normal) {
		stop(normal);
	}

	public void reload() {
		restart();
	}

	public Database getHandler() {
		return getDatabase();
	}

	public Database getStore() {
		return getDatabase();
	}

	public Database getCleaner() {
		return getDatabase();
	}

	public DatabaseBound getBound() {
		return getDatabaseBound();
	}

	public DatabaseBound getPerspective() {
		return getDatabaseBound();
	}

	public RepositoryService getRepository() {
		return getRepositoryService();
	}

	public EventCursor openEventCursor() {
		return openCursor();
	}

	/**
	 * storage is started and not in recovery
	 */
	public boolean isAvailable() {
		// False during recovery and after a failed recovery, because running is cleared then.
		return running && database != null;
	}

	public boolean isReady() {
		return isAvailable();
	}

	public boolean isConnected() {
		return isDatabaseRunning();
	}

	public boolean isDisabled() {
		return !isDatabaseEnabled();
	}

	/**
	 * the configured storage has no maintenance to run
	 */
	public boolean isMaintenanceDisabled() {
		return !ConfigManager.getInstance().getStorageType().supportsMaintenance();
	}

	public boolean isMaintenance() {
		return isMaintenanceDisabled();
	}

	/**
	 * the size of the storage on disk can be shown
	 */
	public boolean isSizeExceeded() {
		return database != null && database.isSupported();
	}

	/**
	 * @return
	 */
	public boolean isRecovering() {
		return this.recovering;
	}

	/**
	 * process DB_RECOVERY event
	 * 
	 * @param e
	 */
	@Subscribe
	public synchronized void onEvent(LfsEvent e) {

		// synchronized, so recovery transitions delivered on different threads run one at a time.
		try {

			// Every LfsEvent on the bus reaches this subscriber; anything but DB_RECOVERY is
			// ignored, as are codes other than 0, 1 and 2.
			if (e == null || !e.is(LfsEventType.DB_RECOVERY)) {
				return;
			}

			switch (e.getInt()) {

				// start recovery
				case 0:

					// Repeated start requests while recovering are ignored, so the recovery job
					// starts once per sequence.
					if (recovering) {
						log.info("database recovery sequence is already started");
						return;
					}

					// A back end that cannot recover stops its repository service and bound but
					// keeps its connection; running and recovering are left unchanged.
					if (!database.isRecoverable()) {

						log.warn("recovery is not available with current database");

						// stop everything
						repositoryService.stop();
						databaseBound.stop();

						// report error state
						ErrorReporter.getInstance().report(ErrorCode.DB_RECOVERY_FAILED);

						return;
					}

					log.info("starting database recovery sequence");

					this.recovering = true;
					// running is cleared before stopping the database, so openCursor returns null
					// during recovery.
					this.running = false;

					// start recovery-watch flow
					repositoryService.startRecovery();
					databaseBound.startRecovery();

					// stop database - forces recovery
					database.stop(false);

					// report error state
					ErrorReporter.getInstance().report(ErrorCode.DB_FAILURE);

					// start recovery job
					DatabaseRecoveryJob.start();
					break;

				// recovered: everything is ok
				case 1:

					// Success or failure without a recovery in progress is ignored.
					if (!recovering) {
						break;
					}

					this.recovering = false;

					repositoryService.finishRecovery(true);
					databaseBound.finishRecovery(true);

					// running is restored only on success, which makes openCursor and isAvailable
					// work again.
					this.running = true;

					// report error state
					ErrorReporter.getInstance().report(ErrorCode.DB_RECOVERY_OK);

					log.info("database connection recovery is successful");
					break;

				// recovery is failed
				case 2:

					if (!recovering) {
						break;
					}

					this.recovering = false;

					repositoryService.finishRecovery(false);
					// On failure running stays false, so cursors stay unavailable and reconnect is
					// allowed to run.
					databaseBound.finishRecovery(false);

					// report error state
					ErrorReporter.getInstance().report(ErrorCode.DB_RECOVERY_FAILED);

					log.info("database connection recovery is failed, running in router mode");
					break;

			}



		} catch (Exception ex) {
			// Errors in a transition are logged and not passed back to the bus.
			log.error(ex.getMessage(), ex);
		}

	}

}
