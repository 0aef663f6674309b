/*
 * Singleton perspective that stores accepted log events in the database through one long-lived
 * Hibernate session. Dispatched events collect in a pending list and are saved in one transaction,
 * under the shared ConditionalLock, once batchSize of them are present. Each commit also deletes
 * rows older than the configured day capacity, measured from the newest pending event's timestamp.
 * initialize reads the batch size, failure limit and filters from ServerConfig and opens the
 * session. It also sizes the base queue at five batches, backed by the "db-overflow" cache. After
 * maxFailures consecutive failed commits, the session is closed and DatabaseRecoveryJob takes
 * over.
 */
package com.braterio.logfaces.server.alerts;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.cursor.ColumnSizeLimits;
import com.braterio.logfaces.server.cursor.ConditionalLock;
import com.braterio.logfaces.server.cursor.LogDatabase;
import com.braterio.logfaces.server.jobs.DatabaseRecoveryJob;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Iterator;
import java.util.Vector;

import net.sf.ehcache.CacheManager;

import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.FlushMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class DatabasePerspective extends AbstractPerspective {
  private Logger                 logger          = Logger.getLogger(DatabasePerspective.class.getName());
  private static DatabasePerspective instance;
  private LogDatabase            sessionManager;
  private ConditionalLock        transactionLock;
  private ServerConfig           config;
  private ColumnSizeLimits       entityConverter;
  private Query                  deleteQuery;
  private Vector                 pending         = new Vector();
  private int                    batchSize;
  /**
   * Consecutive failed commits; reset on success and by initialize.
   */
  private int                    failureCount;
  private int                    maxFailures;
  /**
   * True between a successful initialize and stop or recovery, and commit does nothing while it is
   * false; unlike paused, it does not say whether the dispatcher runs.
   */
  private boolean                active;
  private Session                session;

  private DatabasePerspective() {
    super("db");
    sessionManager = LogDatabase.getInstance();
    transactionLock = ConditionalLock.getInstance();
    config = ServerConfig.getInstance();
    entityConverter = ColumnSizeLimits.getInstance();
  }

  public static DatabasePerspective getInstance() {
    if (instance == null) {
      instance = new DatabasePerspective();
    }
    return instance;
  }

  /**
   * Does nothing while active, and returns inactive if the database is not initialized. The buffer
   * size must be set before super.initialize builds the queue, e.g. a commit buffer of 100 gives
   * 500 slots.
   */
  public void initialize() {
    if (active) {
      return;
    }
    if (!sessionManager.isInitialized()) {
      logger.warn("database is down, can't initialize");
      return;
    }
    batchSize = config.getCommitBufferSize();
    pending.ensureCapacity(batchSize);
    maxFailures = config.getMaxFailures();
    failureCount = 0;
    setSettings(config.getDatabaseFilters());
    session = sessionManager.openSession();
    session.setCacheMode(CacheMode.IGNORE);
    // Manual flush mode: nothing is written until commit calls flush.
    session.setFlushMode(FlushMode.MANUAL);
    deleteQuery = session.createQuery("delete from LoggingEventVO where loggerTimeStamp <= :fromTime");
    super.setOverflowCache(CacheManager.getInstance().getCache("db-overflow"));
    super.setBufferSize(batchSize * 5);
    super.initialize();
    // Calls the base resume directly, so the filter check in this class's resume is skipped; a day
    // capacity of zero leaves it active but paused.
    if (config.getDayCapacity() != 0L) {
      super.resume();
    }
    active = true;
    logger.info("database perspective is " + (paused ? "paused" : "active") + ", buffer: " + batchSize);
  }

  /**
   * Refuses to run when the day capacity is zero or getFilters(true) returns no filters.
   */
  public void resume() {
    if (config.getDayCapacity() == 0) {
      return;
    }
    if (settings.getSettings().getFilters(true).length == 0) {
      return;
    }
    super.resume();
  }

  /**
   * Stops the dispatcher first, then commits the remaining pending events while active is still
   * true and the session open.
   */
  public void stop() {
    if (!active) {
      return;
    }
    super.stop();

    if (session != null && session.isOpen()) {
      commit();
      session.close();
      session = null;
    }
    active = false;
    logger.info("database perspective terminated");
  }

  /**
   * Reports whether the dispatcher is running, not the active flag.
   */
  public boolean isActive() {
    return !paused;
  }

  public void restart() {
    stop();
    initialize();
  }

  /**
   * Called from inside commit; clearing active first makes every later commit return early until
   * initialize runs again.
   */
  private void startRecovery() {
    logger.info("starting recovery");
    active = false;
    super.stop();
    session.close();
    session = null;
    EngineService.getInstance().addLastError(ErrorType.DB_PERSPECTIVE_DOWN);
    DatabaseRecoveryJob.start();
  }

  /**
   * Events logged under this class's own logger name are not stored, so its error and trace output
   * never feeds back into the database.
   */
  public void handleLogEvent(LoggingEventVO event) {
    String loggerName = event.getLoggerName();
    // skip events logged by this perspective itself
    if (loggerName != null && loggerName.equals(logger.getName())) {
      return;
    }
    super.handleLogEvent(event);
  }

  /**
   * Only the add and size check hold the lock here, since commit synchronizes itself; with
   * batchSize 100, the 100th event triggers the commit.
   */
  public void dispatch(LoggingEventVO event) {
    synchronized (this) {
      pending.add(event);
      if (pending.size() < batchSize) {
        return;
      }
    }
    commit();
  }

  /**
   * On success, LogDatabase's size is adjusted by saved minus rolled rows, e.g. 100 saved and 30
   * rolled adds 70. On failure pending is kept, so the same events are retried with the next
   * commit.
   */
  public synchronized void commit() {
    if (pending.size() == 0) {
      return;
    }
    if (!active) {
      return;
    }
    Transaction transaction = null;
    try {
      transactionLock.lock();
      transaction = session.beginTransaction();
      for (Iterator iterator = pending.iterator(); iterator.hasNext();) {
        LoggingEventVO event = (LoggingEventVO) iterator.next();
        session.save(entityConverter.truncateEvent(event));
      }
      // The age cutoff comes from the last pending event's timestamp, not the clock.
      int rolls = rollOldRecords(((LoggingEventVO) pending.lastElement()).getLoggerTimeStamp());
      session.flush();
      transaction.commit();
      // Clearing detaches the saved entities so the long-lived session does not keep growing.
      session.clear();
      logger.trace("committed " + pending.size() + " records");
      sessionManager.addSize(-1 * rolls + pending.size());
      pending.clear();
      failureCount = 0;
    } catch (Throwable e) {
      logger.error("doCommit failed", e);
      session.clear();
      EngineService.getInstance().addLastError(ErrorType.DB_COMMIT_FAILED);
      if (transaction != null) {
        try {
          transaction.rollback();
        } catch (Exception e1) {
          logger.error("transaction.rollback:", e1);
        }
      }
      failureCount++;
      if (failureCount >= maxFailures) {
        startRecovery();
      }
    } finally {
      transactionLock.unlock();
    }
  }

  /**
   * Deletes rows whose loggerTimeStamp is at or before timestamp minus the day capacity. For
   * example, a capacity of 86400000 removes rows one day or more older than timestamp. Errors are
   * logged and reported, and 0 is returned instead of throwing.
   */
  private int rollOldRecords(long timestamp) {
    long rollMilis = config.getDayCapacity();
    if (rollMilis <= 0) {
      return 0;
    }
    try {
      deleteQuery.setLong("fromTime", timestamp - rollMilis);
      int rolled = deleteQuery.executeUpdate();
      if (rolled == 0) {
        return 0;
      }
      logger.trace("rolled " + rolled + " records");
      return rolled;
    } catch (Exception e) {
      logger.error("failed to roll", e);
      EngineService.getInstance().addLastError(ErrorType.DB_ROLL_FAILED);
    }
    return 0;
  }
}
