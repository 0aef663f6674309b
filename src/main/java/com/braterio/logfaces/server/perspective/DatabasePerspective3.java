/*
 * Buffers log events handed to this perspective and writes them to the database in batches, each
 * in one transaction that also deletes events older than the retention window. The window is
 * measured from the timestamp of the newest buffered event. A single Hibernate session opened by
 * start, or reopened by finishRecovery, is shared by flush and its helpers, and flush runs under
 * both this object's monitor and the database lock. Consecutive commit failures are counted, and
 * reaching the configured maximum posts a recovery request on the event bus. Between startRecovery
 * and finishRecovery, incoming events go to the overflow queue instead of the buffer.
 */
package com.braterio.logfaces.server.perspective;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.core.DatabaseStats;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Metric;
import com.braterio.logfaces.server.core.RetentionPolicy;
import com.braterio.logfaces.server.core.EventSink;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.database.ColumnSizeRegistry;
import com.braterio.logfaces.server.database.DatabaseBound;
import com.braterio.logfaces.server.database.DatabaseHandler;
import com.braterio.logfaces.server.database.DatabaseLock;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.EventEntity;
import com.braterio.logfaces.server.database.SqlDialect;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventBus;

import jakarta.persistence.FlushModeType;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.DataException;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.query.MutationQuery;

public class DatabasePerspective3 extends AbstractPerspective implements DatabaseStats, DatabaseBound {

  private Logger logger = LogManager.getLogger(getClass());
  private DatabaseHandler dbConnection;
  private DatabaseLock dbLock;
  private ConfigManager config;
  private ColumnSizeRegistry eventMapper;
  /**
   * Events waiting for the next commit, guarded by this object's monitor in handleEvent and flush;
   * it is emptied only after a successful commit or when a post-recovery commit gives up.
   */
  private Vector buffer = new Vector();
  private int batchSize2; // max allowed number of LogEvents to be stored before a commit is
                         // forced
  private int failureCount; // consecutive DB related exceptions occurred
  /**
   * Set only at the end of a start that found the database connected; flush and stop do nothing
   * while it is false.
   */
  private boolean active;
  /**
   * While true, handleEvent diverts events to the overflow queue and flush returns at once.
   */
  private boolean recovering;
  /**
   * Set by a successful finishRecovery and cleared by the next successful commit; while set,
   * reaching the failure limit drops the buffer instead of posting another recovery request.
   */
  private boolean postRecovery;
  /**
   * Created from the session, so it is rebuilt each time the session is reopened.
   */
  private MutationQuery deleteQuery;
  private Session session;
  private EventBus eventBus;

  /**
   * router and overflow are inherited fields; the filter comes from the configured commit
   * criteria.
   */
  public DatabasePerspective3() {
    super("db");
    config = ConfigManager.getInstance();
    eventMapper = ColumnSizeRegistry.getInstance();
    router = EventRouter.getInstance();
    eventBus = EventBus.getInstance();
    setFilter(config.getCommitCriteria());
    overflow = new OverflowQueue("db-overflow", this);
  }

  @Override
  public void start() {
    // start does nothing if already active. If the database is down it returns before setting
    // active, so flush stays a no-op and a later call can try again.
    if (active)
      return;
    eventBus.register(this);
    dbLock = DatabaseLock.getInstance();

    dbConnection = (DatabaseHandler) DatabaseManager.getInstance().getHandler();
    if (!dbConnection.isConnected()) {
      logger.warn("database is down, can't initialize");
      return;
    }

    // Commit threshold: handleEvent triggers a flush once the buffer holds this many events.
    batchSize2 = config.getDbCommitBuffer();
    buffer.ensureCapacity(batchSize2);

    failureCount = 0;
    // IGNORE bypasses the second-level cache, and COMMIT flush mode defers writes to commit or an
    // explicit session.flush.
    session = dbConnection.openSession();
    session.setCacheMode(CacheMode.IGNORE);
    session.setFlushMode(FlushModeType.COMMIT);
    
    deleteQuery = session.createMutationQuery(SqlDialect.deleteOldEventsSql());

    try {
      overflow.start();
    } catch (Exception e) {
      logger.error("failed to start overflow", e);
    }

    // set up a buffer big enough for multiple
    // batch sizes
    setBatchSize(batchSize2 * 3);
    // The inherited batch size set just before is three commit buffers, so a commit buffer of 500
    // gives 1500.
    super.start();

    // With database capacity disabled, start does not resume here.
    if (!config.getDbCapacity().isDisabled()) {
      super.resume();
    }

    active = true;
    // paused is the inherited pause flag, so this reports whether the resume above took place.
    logger.info("database perspective is " + (paused ? "paused" : "active")
        + ", buffer: " + batchSize2);
  }

  @Override
  public void resume() {
    // resume is refused when database capacity is disabled or when no filter rules exist.
    if (config.getDbCapacity().isDisabled())
      return;

    if (!hasFilterRules())
      return;

    super.resume();
  }

  @Override
  public void stop() {
    if (!active)
      return;
    super.stop();
    overflow.stop();
    eventBus.unregister(this);

    // During recovery the session is already closed and nulled by startRecovery, so the buffer is
    // left unflushed.
    if (session != null && (session.isOpen()) && !recovering) {
      flush();
      session.close();
      session = null;
    }
    active = false;
    recovering = false;

    logger.info("database perspective terminated");
  }

  @Subscribe
  public void onEvent(LfsEvent event) {
    // Only ADMIN_DB_GEN events matter; the commit buffer size is reread, and a capacity equal to
    // NONE pauses the perspective, while any other value goes through the guarded resume.
    if (!event.is(LfsEventType.ADMIN_DB_GEN))
      return;

    batchSize2 = config.getDbCommitBuffer();
    if (config.getDbCapacity().equals(RetentionPolicy.NONE))
      pause();
    else
      resume();
  }

  /**
   * Reports the pause state, while isRunning reports whether start completed.
   */
  public boolean isRunning2() {
    return !paused;
  }

  @Override
  public boolean isRunning() {
    return active;
  }

  @Override
  public void restart() {
    stop();
    start();
  }

  @Override
  public void startRecovery() {
    logger.info("database perspective starting recovery");
    recovering = true;

    if (active) {
      // Errors while closing the old session are ignored; finishRecovery opens a new one.
      try {
        session.close();
        session = null;
      } catch (Exception ex) {
      }
    }

    try {
      overflow.start();
    } catch (Exception e) {
      logger.error("failed to start overflow", e);
    }
    logger.info("recovery started, redirecting data to overflow");
    // The overflow target is cleared until finishRecovery sets it back to this perspective, and
    // super.resume keeps events arriving so handleEvent can divert them.
    overflow.setTarget((EventSink) null);
    super.resume();
  }

  @Override
  public void finishRecovery(boolean success) {
    if (!success) {
      logger.info("recovery failed, terminating database perspective");
      // stop skips the flush because recovering is still true, and it resets recovering.
      stop();
      return;
    }

    logger
        .info("database perspective recovery successful, resuming normal workflow");

    // If start never completed, for example because the database was down, run the full start
    // instead of only reopening the session.
    if (!active) {
      try {
        super.pause();
        start();
        recovering = false;
      } catch (Exception e) {
        logger.fatal(e.getMessage(), e);
      }

      return;
    }

    // failureCount starts again from zero, and postRecovery makes the first failing commits drop
    // the buffer rather than loop into another recovery.
    failureCount = 0;
    postRecovery = true;

    dbConnection = (DatabaseHandler) DatabaseManager.getInstance().getHandler();
    // The session and delete query are rebuilt with the same settings as start, because the old
    // session was closed when recovery began.
    session = dbConnection.openSession();
    session.setCacheMode(CacheMode.IGNORE);
    session.setFlushMode(FlushModeType.COMMIT);
    
    deleteQuery = session.createMutationQuery(SqlDialect.deleteOldEventsSql());

    resetStatistics();

    overflow.setTarget(this);
    recovering = false;
  }

  public void onRecoveryStart() {
  }

  @Override
  public void enqueue(LogEvent event) {
    // with a small commit buffer, skip the events logged by this perspective itself
    if ((batchSize2 < 20) &&
        logger.getName().equals(event.getLoggerName()))
      return;

    // Exceptions from the inherited enqueue are swallowed, so such an event is dropped silently.
    try {
      super.enqueue(event);
    } catch (Exception ex) {
    }
  }

  @Override
  public void handleEvent(LogEvent event) {
    synchronized (this) {
      // During recovery, events bypass the buffer and its commit threshold.
      if (recovering) {
        overflow.enqueue(event);
        return;
      }

      buffer.add(event);
      // A commit is triggered once the buffer reaches batchSize2. With 500, that is the 500th
      // event. flush runs outside this block but is itself synchronized.
      if (buffer.size() < batchSize2)
        return;
    }

    flush();
  }

  @Override
  public synchronized void flush() {
    if (!active || recovering || buffer.isEmpty())
      return;

    Transaction tx = null;
    int dbCount, delCount;
    long start = System.currentTimeMillis(), elapsed = 0;
    dbCount = delCount = 0;

    try {
      // The database lock is taken before the transaction and released in finally on every path.
      dbLock.acquire();
      tx = session.beginTransaction();

      // first persist the remaining buffer
      dbCount = persistBuffer();
      // Sends the inserts to the database so they precede the delete statement inside the same
      // transaction.
      session.flush();

      // then delete events older than the retention period,
      // measured from the most recent buffered event
      delCount = deleteOldEvents(((LogEvent) buffer.lastElement())
          .getLoggerTimeStamp());

      tx.commit();
      // Detaches the entities just committed so the long-lived session does not keep growing.
      session.clear();

      // statistics
      elapsed = System.currentTimeMillis() - start;
      // Events per second of this commit: 500 events in 250 ms give 500 * 1000 / 250 = 2000; an
      // elapsed time of 0 keeps the previous value instead of dividing by zero.
      throughput = ((elapsed == 0) ? throughput : dbCount * 1000
          / elapsed);
      commitCount += dbCount;
      commitTime += elapsed;
      if (logger.isTraceEnabled())
        logger.trace(String.format(
            "committed: %d, deleted: %d, time: %d msec", dbCount,
            delCount, elapsed));

      // On failure this line is skipped, so the buffer keeps its events, minus any event removed
      // by persistBuffer, for the next flush.
      buffer.clear();
      failureCount = 0;
      postRecovery = false;
    } catch (Throwable t) {
      logger.error("doCommit failed");
      session.clear();
      ErrorReporter.getInstance().report(ErrorCode.DB_COMMIT_FAILED);
      if (tx != null)
        try {
          tx.rollback();
        } catch (Exception e) {
          logger.error("transaction rollback failed");
        }

      // With a configured maximum of 3, the third consecutive failure reaches this branch, and so
      // does every later failure until a commit succeeds.
      if (++failureCount >= config.getDbMaxNofFailures()) {
        if (postRecovery) {
          postRecovery = false;
          logger.warn(String.format(
              "post-recovery commit failed, loosing %d events to avoid dead lock",
              buffer.size()));
          buffer.clear();
          return;
        }

        // Posted on each failure at or above the limit until a commit succeeds or recovery starts.
        eventBus.post(LfsEvent.databaseRecoveryRequest());
      }
    } finally {
      dbLock.release();
    }
  }

  /**
   * Persists every buffered event after size adjustment and returns how many were persisted; the
   * first data or JDBC error stops the loop and propagates to flush.
   */
  private int persistBuffer() {
    int count = 0;
    Iterator i = buffer.iterator();

    while (i.hasNext()) {
      LogEvent logEvent = (LogEvent) i.next();

      try {
        // A failed insert marks the transaction rollback-only, so the failed event is dropped from
        // the buffer and the commit fails; the buffer keeps the other events for the next commit.
        EventEntity dbEvent = EventEntity.fromEvent(eventMapper.adjust(logEvent));
        dbEvent.setMessage( dbEvent.getMessage());
        session.persist(dbEvent);
        count++;
      } catch (DataException de) {
        logger.error(String.format("failed to commit log event: %s", de));
        i.remove();
        throw de;
      }
      catch (GenericJDBCException jdbce) {
        logger.error(String.format("failed to commit log event: %s", jdbce));
        i.remove();
        throw jdbce;
      }
    }

    return count;
  }

  private int deleteOldEvents(long timestamp) {
    // Returns 0 without deleting when the handler has purging disabled.
    if (!dbConnection.isPurgeEnabled())
      return 0;

    try {
      long capacity = config.getDbCapacity().getRetentionMillis();
      // Deletes events older than the given timestamp minus the retention span: a newest event at
      // 1,000,000 ms with 600,000 ms retention removes events before 400,000 ms.
      deleteQuery.setParameter("fromTime", timestamp
          - capacity);
      int deleted =  deleteQuery.executeUpdate();      
      if(deleted == 0)
         return 0;

      return deleted;
    } catch (Exception ex) {
      // Delete errors are reported and turned into a count of 0, so they do not reach flush's
      // failure handling.
      logger.error("failed to roll", ex);
      ErrorReporter.getInstance().report(ErrorCode.DB_ROLL_FAILED);
      return 0;
    }
  }

  @Override
  public void setBufferSize(int batchSize2) {
    // Changes only the commit threshold, not the inherited batch size set in start.
    this.batchSize2 = batchSize2;
  }

  @Override
  public float getMetric(Metric type) {
    switch (type) {
    case COMMITS:
      return (float) commitCount;
    case DB_THROUGHPUT_ACT:
      return throughput;
    case DB_THROUGHPUT_AVG:
      // Average committed events per second over all commits: 10,000 events in 5,000 ms of commit
      // time give 2000; zero commit time gives 0.
      return (commitTime == 0) ? 0
          : (float) (commitCount * 1000 / commitTime);
    case OVERFLOW_COUNT:
    case OVERFLOW_HIT:
      // Overflow metrics are delegated to the overflow queue viewed as DatabaseStats.
      return ((DatabaseStats) overflow).getMetric(type);
    case OVERLOAD:
      // Overflowed events as a percentage of committed events: 50 overflowed against 1000
      // committed gives 5.
      return (commitCount == 0) ? 0 : (100 * ((DatabaseStats) overflow).getMetric(Metric.OVERFLOW_COUNT))
          / commitCount;
    default:
      return 0;
    }
  }

  @Override
  public void resetStatistics() {
    // Called by finishRecovery so post-recovery statistics start from zero, together with the
    // overflow queue's counters.
    commitCount = commitTime = 0;
    throughput = 0;
    ((DatabaseStats) overflow).resetStatistics();
  }
}
