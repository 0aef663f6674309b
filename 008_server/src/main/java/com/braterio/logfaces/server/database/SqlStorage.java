/*
 * Stores log events in a relational database through Hibernate sessions supplied by the
 * SessionManager singleton. start2 or initForBackup must run before any data method, because they
 * set the session factory and the shared DatabaseLock. Each data-changing method takes that lock,
 * opens a session with auto-commit turned off, and runs entity queries or JDBC work objects inside
 * one transaction. It releases the lock in a finally block. The record count is cached in
 * recordCount and saved under the key "count" in this package's user Preferences node, so the size
 * can be reported after a restart without counting again.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.FilePaths;
import com.braterio.logfaces.server.conf.ServerSettings;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.stats.EntryStatsStorage;
import com.braterio.logfaces.server.util.DurationFormatter;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import jakarta.persistence.FlushModeType;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.cfg.Environment;
import org.hibernate.query.MutationQuery;

public class SqlStorage implements DatabaseHandler {
  ServerSettings settings;
  SessionManager sessionManager;
  Logger log;
  private SessionFactory sessionFactory;
  private DatabaseLock lock;
  /**
   * Cached row count, loaded from Preferences in start2. countRecords(true), clearAll and
   * recreateSchema recompute it and write it back.
   */
  long recordCount;
  private String errorMessage;
  /**
   * Set by start2 and initForBackup and cleared by stop. It guards against starting twice and
   * closing twice.
   */
  private boolean started;

  public SqlStorage () {
    log = LogManager.getLogger(getClass());
    settings = ServerSettings.getInstance();
    sessionManager = SessionManager.getInstance();
  }

  @Override
  public void start2 () {
    // A second call does nothing. Call stop first to reinitialize, as restart does.
    if (started) return;
    setErrorMessage(null);
    sessionManager.initialize(isSchemaManaged());
    sessionFactory = sessionManager.getSessionFactory();
    lock = DatabaseLock.getInstance();
    recordCount = Preferences.userNodeForPackage(getClass()).getLong("count", 0);
    started = true;
    log.info(String.format("connected to the following database:%n%s%n", sessionManager.getConnectionInfo()));
    // When the stored count is zero and initial counting is enabled, a background count runs on a
    // new thread, so startup goes on without waiting for the scan.
    if (recordCount == 0 && settings.isInitialCountEnabled()) {
      var countTask = new InitialCountTask(this);
      new Thread(countTask).start();
    } else {
      log.info(String.format("database size is: %d, capacity set: %s",
        recordCount, settings.getCapacity()));
    }

  }

  @Override
  public void initForBackup () {
    log.info("initializing for backup");
    // Unlike start2, this never manages the schema, does not load the stored count and keeps the
    // current error message.
    sessionManager.initialize(false);
    lock = DatabaseLock.getInstance();
    sessionFactory = sessionManager.getSessionFactory();
    log.info(String.format("connected to the following database:%n%s%n", sessionManager.getConnectionInfo()));
    started = true;
  }

  @Override
  public void stop (boolean terminateDerby) {
    if (started) {
      sessionManager.close();
      if (terminateDerby) {
        shutdownDerby();
      }
      started = false;
      log.info("terminated");
    }
  }

  @Override
  public void restart () {
    log.info("restarting database handler");
    stop(false); // leaves the embedded database running
    start2();
  }

  private void shutdownDerby () {
    if (isConnected()) {
      try {
        // shutting down the embedded database
        DriverManager.getConnection("jdbc:derby:;shutdown=true");
        // Reaching this line means getConnection returned normally, which is not how Derby reports
        // a successful system shutdown.
        log.warn("Derby database did not shut down normally");
      } catch (SQLException e) {
        // shut down OK
        log.info(e.getMessage());
        System.gc();
      }
    }
  }

  @Override
  public void runMaintenance () {
    log.info("starting database maintenance task");
    // A compression failure is reported but does not stop the maintenance script from running.
    try {
      compressTable();
    } catch (Throwable t) {
      ErrorReporter.getInstance().report(ErrorCode.DB_COMPRESS_FAILED);
    }
    try {
      String maintenanceFile = FilePaths.getMaintenanceFile();
      if (!new File(maintenanceFile).exists()) {
        log.warn(String.format("maintenance file not found at %s, nothing to do", maintenanceFile));
        // Returning here also skips the closing log line.
        return;
      }
      sessionManager.runScript(maintenanceFile, true);
    } catch (Throwable e) {
      ErrorReporter.getInstance().report(ErrorCode.DB_MAINTENANCE_FAILED);
    }
    log.info("done database maintenance");
  }

  @SneakyThrows
  @Override
  public void compressTable () {
    // Does nothing unless the session manager reports an embedded database and the handler has
    // been started.
    if (!isConnected() || !isStarted()) return;
    StatelessSession statelessSession = null;
    try {
      lock.lock();
      statelessSession = openStatelessSession();
      statelessSession.doReturningWork(new CompressTableWork(this));
    } catch (Throwable t) {
      log.error("compression failed: ", t);
      // Any failure is wrapped and rethrown unchecked through @SneakyThrows. The finally block
      // first closes the session and releases the lock.
      throw new Exception(t);
    } finally {
      if (statelessSession != null) {
        statelessSession.close();
      }
      lock.unlock();
    }
  }

  @Override
  public boolean isConnected () {
    // Here, connected means the session manager reports an embedded database. compressTable,
    // shutdownDerby and getDiskUsage all depend on this.
    return sessionManager.isEmbedded();
  }

  @Override
  public boolean isReadOnly () {
    return false;
  }

  @Override
  public StorageType getDialect () {
    // Maps the configured Hibernate dialect property to a StorageType.
    return StorageType.fromDialect(sessionManager.getProperty(Environment.DIALECT));
  }

  /**
   * Throws the error when auto-commit cannot be turned off; the session is closed first.
   */
  public StatelessSession openStatelessSession () {
    StatelessSession session = sessionFactory.openStatelessSession();
    try {
      session.doWork(new AutoCommitOffWork(this));
    } catch (Exception e) {
      log.error("Error setting auto-commit to false: {}", e.getMessage(), e);
      if (session != null) {
        try {
          session.close();
        } catch (Exception e1) {
          log.error("Error closing session after failure: {}", e1.getMessage(), e1);
        }
      }
      throw e;
    }
    return session;
  }

  /**
   * The second-level cache is ignored and flushing happens only at commit. Throws the error if
   * setup fails; the session is closed first.
   */
  public Session openSession () {
    Session session = sessionFactory.openSession();
    try {
      session.setCacheMode(CacheMode.IGNORE);
      session.setFlushMode(FlushModeType.COMMIT);
      session.doWork(new SessionAutoCommitWork(this));
    } catch (Exception e) {
      log.error("Error during session initialization: {}", e.getMessage(), e);
      if (session != null) {
        try {
          session.close();
        } catch (Exception e1) {
          log.error("Error closing session after failure: {}", e1.getMessage(), e1);
        }
      }
      throw e;
    }
    return session;
  }

  @Override
  public long countRecords (boolean finalCount) {
    // Without finalCount, this returns the cached value and does not touch the database.
    if (!finalCount) {
      return recordCount;

    }
    log.info("counting database records...");
    StatelessSession session = openStatelessSession();
    Transaction transaction = null;
    try {
      lock.lock();
      transaction = session.beginTransaction();
      // The count runs under the lock inside a transaction. The nested finally still closes the
      // session and unlocks if commit throws.
      recordCount = (Long) session.doReturningWork(new CountRowsWork(this));
      Preferences.userNodeForPackage(getClass()).putLong("count", recordCount);
      log.info("there are '{}' records in '{}' table", recordCount, "lfs_log");
      return recordCount;
    } catch (Exception e) {
      log.error("", e);
      throw e;
    } finally {
      try {
        if (transaction != null) {
          transaction.commit();
        }
      } finally {
        if (session != null) {
          session.close();
        }
        lock.unlock();
      }
    }

  }

  @Override
  public void clearAll () {
    StatelessSession session = openStatelessSession();
    try {
      lock.lock();
      session.beginTransaction();
      // Both tables are cleared in one transaction. The statistics and the cached count are reset
      // only after the commit succeeds.
      session.doWork(new ClearTablesWork(this));
      session.getTransaction().commit();
      DatabaseManager.getInstance().getStatsStorage().reset(false);
      recordCount = 0;
      Preferences.userNodeForPackage(getClass()).putLong("count", recordCount);
      log.info("database is cleaned");
    } catch (Exception e) {
      log.error("", e);
      throw e;
    } finally {
      if (session != null) {
        session.close();
      }
      lock.unlock();
    }
  }

  @SneakyThrows
  @Override
  public void recreateSchema () {
    // Thrown as a checked Exception through @SneakyThrows, before the lock is touched.
    if (!isSchemaManaged()) {
      throw new Exception("Database schema is not managed by this server instance.");
    }
    try {
      lock.lock();
      sessionManager.recreateSchema();
    } catch (Exception e) {
      log.error("", e);
      throw e;
    } finally {
      lock.unlock();
    }
    // The statistics and count are reset after the lock is released, and only when recreating the
    // schema did not throw.
    DatabaseManager.getInstance().getStatsStorage().reset(false);
    recordCount = 0;
    Preferences.userNodeForPackage(getClass()).putLong("count", recordCount);
    log.info("schema recreated successfully");
  }

  @Override
  public void importEvents (List events) {
    EntryStatsStorage statsStorage = DatabaseManager.getInstance().getStatsStorage();
    EventMapper mapper = EventMapper.getInstance();
    Session session = null;
    try {
      lock.lock();
      session = openSession();
      session.beginTransaction();
      // All events go into one transaction, so a single failing event rolls back the whole batch.
      // recordCount is not changed here.
      for (LogEvent e : (List<LogEvent>) events) {
        session.persist(EventEntity.fromEvent(mapper.map(e)));
      }
      session.flush();
      session.getTransaction().commit();
    } catch (Exception e) {
      log.error("importData: ", e);
      if (session != null) {
        session.getTransaction().rollback();
      }
      throw e;
    } finally {
      if (session != null) {
        // Clearing detaches every persisted entity before the session closes.
        session.clear();
        session.close();
      }
      lock.unlock();
    }
    // The statistics see the events only after the commit, so a failed import leaves them
    // untouched.
    for (LogEvent e : (List<LogEvent>) events) {
      statsStorage.addEvent(e);
    }
  }

  @Override
  public int deleteRepositoryEvents (List entries, boolean deleteEvents) {
    Session session = null;
    int count = 0;
    EntryStatsStorage statsStorage = DatabaseManager.getInstance().getStatsStorage();
    try {
      lock.lock();
      session = openSession();
      session.beginTransaction();
      int repoCount = 0;
      String byLogger = " AND (loggerName = :logger OR loggerName like :childLoggers)";
      // Both queries are built once and rebound for each entry. The added clause narrows the
      // prefix LIKE on loggerName to the exact name or its dotted children.
      MutationQuery eventQuery = session.createMutationQuery(SqlQueries.getDeleteByLoggerSql("EventEntity") + byLogger);
      MutationQuery repoQuery = session.createMutationQuery(SqlQueries.getDeleteByLoggerSql("RepositoryEntryVO") + byLogger);
      for (RepositoryEntryVO entry : (List<RepositoryEntryVO>) entries) {
        String dName = entry.getDomainName();
        String hName = entry.getHostName();
        String lName = entry.getLoggerName();
        // For the entry logger "com.foo" this becomes "com.foo.%", while lName below becomes
        // "com.foo%". A blank logger gives "%", so the OR clause passes for any non-null logger
        // name.
        String childLoggers = StringUtils.isBlank(lName) ? "%" : lName + ".%";

        // A blank field matches anything. A logger name matches itself and its child loggers,
        // e.g. "com.foo" also matches "com.foo.Bar" but not "com.foobar".
        hName = StringUtils.isBlank(hName) ? "%" : hName;
        dName = StringUtils.isBlank(dName) ? "%" : dName;
        lName = StringUtils.isBlank(lName) ? "%" : lName + "%";
        if (deleteEvents) {
          eventQuery.setParameter("domainName", dName);
          eventQuery.setParameter("hostName", hName);
          eventQuery.setParameter("loggerName", lName);
          eventQuery.setParameter("logger", entry.getLoggerName());
          eventQuery.setParameter("childLoggers", childLoggers);
          // Event rows are removed only when deleteEvents is set, so otherwise the returned count
          // is 0. Repository rows are removed in both cases.
          count += eventQuery.executeUpdate();
        }
        repoQuery.setParameter("domainName", dName);
        repoQuery.setParameter("hostName", hName);
        repoQuery.setParameter("loggerName", lName);
        repoQuery.setParameter("logger", entry.getLoggerName());
        repoQuery.setParameter("childLoggers", childLoggers);
        repoCount += repoQuery.executeUpdate();
      }
      session.flush();
      session.getTransaction().commit();
      // The statistics refresh runs after the commit and only when repository rows were removed.
      if (repoCount > 0) {
        statsStorage.refresh();
      }
      log.trace("deleted " + count + " events, " + repoCount + " repos");
      return count;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      if (session != null) {
        session.getTransaction().rollback();
      }
      throw e;
    } finally {
      if (session != null) {
        session.close();
      }
      lock.unlock();
    }
  }

  @Override
  public void applyHostsMapping (Collection mapping) {
    // Only logs a warning and ignores the mapping.
    log.warn("applying hosts mapping is not implemented with relational databases");
  }

  @Override
  public long getDiskUsage (boolean estimate) {
    // Returns -1 when the database is not embedded. Otherwise it returns the size of the whole
    // database directory, whatever the value of estimate.
    if (!isConnected()) return -1;
    // estimation is not used with relation databases
    return FileUtils.sizeOfDirectory(new File(FilePaths.getDatabaseDir()));
  }

  /**
   * deletes all the records that are older than 'time' selected
   * in the preferences.
   */
  public void purgeOldRecords () {
    if (!isCapacityLimited()) return;
    long diff = settings.getCapacity().getMaxAgeMillis();
    // For a 7-day limit the difference is 604800000 ms. With the clock at 1000000000000, the
    // cutoff is 999395200000, and rows stamped at or before it are deleted.
    long ts = System.currentTimeMillis() - diff;
    log.info("removing records older than: " + DurationFormatter.format(ts));
    StatelessSession session = null;
    try {
      lock.lock();
      session = openStatelessSession();
      session.beginTransaction();
      MutationQuery query = session.createMutationQuery(SqlQueries.getDeleteOlderThanSql());
      query.setParameter("fromTime", ts);
      int count = query.executeUpdate();
      session.getTransaction().commit();
      log.info("removed [" + count + "] records");
    } catch (Exception e) {
      // Failures inside the transaction are logged and not rethrown.
      log.error(e.getMessage(), e);
    } finally {
      lock.unlock();
      if (session != null) {
        session.close();
      }
    }
  }

  @Override
  public boolean isStarted () {
    return started;
  }

  @Override
  public boolean isDisconnected () {
    return !isConnected();
  }

  @Override
  public boolean supportsTransactions () {
    return true;
  }

  @Override
  public boolean isCapacityLimited () {
    return settings.getCapacity().isEnabled();
  }

  @Override
  public boolean isMemoryOnly () {
    return false;
  }

  @Override
  public boolean isRemote () {
    return false;
  }

  @Override
  public Map getConnectionProperties () {
    // Before start, this returns an empty map instead of asking the session manager.
    if (started) {
      return sessionManager.getConnectionProperties();
    }
    return new HashMap();
  }

  @Override
  public String getErrorMessage () {
    return errorMessage;
  }

  @Override
  public void setErrorMessage (String errorMessage) {
    // A null clears the message without logging it.
    if (errorMessage != null) {
      log.warn(errorMessage);
    }
    this.errorMessage = errorMessage;
  }

  @Override
  public boolean isSchemaManaged () {
    // Reads the auto-schema setting, which start2 passes to SessionManager.initialize.
    return settings.isAutoSchema();
  }

  @Override
  public void setAutoSchema (boolean autoSchema) {
    settings.setAutoSchema(autoSchema);
  }

  @Override
  public void loadFile (File file, boolean wait) {
    sessionManager.loadFile(file, wait);
  }
}
