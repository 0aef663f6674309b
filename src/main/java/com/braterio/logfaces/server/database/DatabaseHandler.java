/*
 * Manages the relational store of log events: it starts and stops the schema manager, hands out
 * Hibernate sessions, and counts, imports, deletes and purges events. connect() or
 * initializeForBackup() must run first, because they set sessionFactory and sessionLock, which
 * every later call uses. Reads and writes that touch the tables hold the shared DatabaseLock, and
 * every path here that acquires it releases it in a finally block. The row count is cached in
 * recordCount and saved under the Preferences key "count", so a restart can report the size
 * without a full count. countDocuments() refreshes that cache, and dropData() and reinitialize()
 * reset it to zero.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.perspective.RepositoryService;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import jakarta.persistence.FlushModeType;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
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
import org.hibernate.query.MutationQuery;

public class DatabaseHandler implements Database {

    Logger log = LogManager.getLogger(getClass());
    ConfigManager config = ConfigManager.getInstance();
    DatabaseSchemaHandler dbManager = DatabaseSchemaHandler.getInstance();
    /**
     * Shared lock held around counting, importing, deleting, purging, compressing and schema
     * restarts.
     */
    private DatabaseLock sessionLock;
    /**
     * Cached number of event rows. It is loaded from Preferences on connect and rewritten whenever
     * a full count or a wipe changes it.
     */
    long recordCount;
    private String statusMessage;
    private boolean connected;
    /**
     * Set on connect or initializeForBackup, and left as it is by stop().
     */
    private SessionFactory sessionFactory;

    @Override
    public void connect() {
        // Makes a second connect a no-op, so restart() must call stop() first for a fresh
        // connection to be made.
        if (connected)
            return;
        setStatusMessage(null);
        // Whether the schema manager may create the schema comes from the managed-schema setting,
        // unlike the backup path, which always passes false.
        dbManager.initialize(isSchemaManaged());
        sessionFactory = dbManager.getSessionFactory();
        sessionLock = DatabaseLock.getInstance();
        // A missing key yields 0, which is then treated as "not counted yet" by the check below.
        recordCount = Preferences.userNodeForPackage(getClass()).getLong("count", 0L);
        connected = true;
        log.info(String.format("connected to the following database:%n%s%n", dbManager.describe()));
        // A zero cache with counting enabled starts an InitialCountTask on a new thread, so
        // connect returns without waiting for it. Otherwise only the cached size is logged.
        if (recordCount == 0L && config.isDbCount())
            new Thread(new InitialCountTask(this)).start();
        else
            log.info(String.format("database size is: %d, capacity set: %s", recordCount, config.getDbCapacity()));
    }

    /**
     * Connects without managed schema creation and without loading the cached count or starting
     * any count task.
     */
    public void initializeForBackup() {
        log.info("initializing for backup");
        dbManager.initialize(false);
        sessionLock = DatabaseLock.getInstance();
        sessionFactory = dbManager.getSessionFactory();
        log.info(String.format("connected to the following database:%n%s%n", dbManager.describe()));
        connected = true;
    }

    @Override
    public void stop(boolean shutdown) {
        if (connected) {
            dbManager.close();
            // Only a full shutdown stops the embedded Derby engine. restart() passes false so the
            // engine stays up between stop and connect.
            if (shutdown)
                shutdownDerby();
            connected = false;
            log.info("database handler terminated");
        }
    }

    @Override
    public void restart() {
        log.info("restarting database handler");
        stop(false);
        connect();
    }

    private void shutdownDerby() {
        if (isSupported())
            try {
                // A successful Derby system shutdown is reported by a thrown SQLException, so a
                // normal return is the unexpected case that gets the warning.
                DriverManager.getConnection("jdbc:derby:;shutdown=true");
                log.warn("Derby database did not shut down normally");
            }
            catch (SQLException e) {
                log.info(e.getMessage());
                System.gc();
            }
    }

    @Override
    public void runMaintenance() {
        log.info("starting database maintenance task");
        try {
            // Compression and the script run in separate try blocks, so a failed compression is
            // reported but the maintenance script still runs.
            compressDatabase();
        }
        catch (Throwable t) {
            ErrorReporter.getInstance().report(ErrorCode.DB_COMPRESS_FAILED);
        }
        try {
            final String scriptPath = EnvironmentPaths.getMaintenanceSqlFile();
            // With no script file the method returns early, and "done database maintenance" is not
            // logged.
            if (!(new File(scriptPath)).exists()) {
                log.warn(String.format("maintenance file not found at %s, nothing to do", new Object[] { scriptPath }));
                return;
            }
            dbManager.executeScript(scriptPath, true);
        }
        catch (Throwable t) {
            ErrorReporter.getInstance().report(ErrorCode.DB_MAINTENANCE_FAILED);
        }
        log.info("done database maintenance");
    }

    @SneakyThrows
    public void compressDatabase() {
        // Compression applies only to the embedded database. A server database or a closed
        // connection makes this a silent no-op.
        if (!isSupported() || !isConnected())
            return;
        StatelessSession session = null;
        try {
            sessionLock.acquire();
            session = openStatelessSession();
            // Any failure is logged, wrapped in a new Exception and rethrown unchecked through
            // @SneakyThrows. The finally block still closes the session and releases the lock.
            session.doReturningWork(new CompressTableWork(this));
        }
        catch (Throwable ex) {
            log.error("compression failed: ", ex);
            throw new Exception(ex);
        }
        finally {
            if (session != null) {
                session.close();
            }
            sessionLock.release();
        }
    }

    @Override
    public boolean isSupported() {
        return dbManager.isEmbedded();
    }

    public boolean isClustered() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isRecoverable() {
        return true;
    }

    @Override
    public boolean hasFixedCapacity() {
        return false;
    }

    @Override
    public boolean supportsRetention() {
        return true;
    }

    @Override
    public DatabaseType getDialect() {
        // The dialect is derived from the configured hibernate.dialect property, so it follows the
        // configuration rather than the live connection.
        return DatabaseType.fromDialect(dbManager.getProperty("hibernate.dialect"));
    }

    /**
     * Returns a stateless session with auto-commit turned off. If that setup fails, the session is
     * closed and the error is thrown.
     */
    public StatelessSession openStatelessSession() {
        StatelessSession session = sessionFactory.openStatelessSession();
        try {
            // If this step throws, the catch closes the half-built session before rethrowing, so a
            // caller never receives an unusable session.
            session.doWork(new AutoCommitOffWork(this));
            return session;
        }
        catch (Exception e) {
            log.error("Error setting auto-commit to false: {}", e.getMessage(), e);
            if (session != null) {
                try {
                    session.close();
                }
                catch (Exception ex) {
                    log.error("Error closing session after failure: {}", new Object[] { ex.getMessage(), ex });
                }
            }
            throw e;
        }
    }

    /**
     * Second-level cache is bypassed and flushing happens only at commit. Setup failure closes the
     * session and throws the error.
     */
    public Session openSession() {
        // Callers own the returned session and must close it. importEvents and removeEntries do so
        // in their finally blocks.
        Session session = sessionFactory.openSession();
        try {
            session.setCacheMode(CacheMode.IGNORE);
            session.setFlushMode(FlushModeType.COMMIT);
            session.doWork(new SessionAutoCommitWork(this));
            return session;
        }
        catch (Exception e) {
            log.error("Error during session initialization: {}", e.getMessage(), e);
            if (session != null) {
                try {
                    session.close();
                }
                catch (Exception ex) {
                    log.error("Error closing session after failure: {}", new Object[] { ex.getMessage(), ex });
                }
            }
            throw e;
        }
    }

    @Override
    public long countDocuments(boolean refresh) {
        // Without refresh this returns the cached value, which may be stale or 0 if no count has
        // been done yet.
        if (!refresh)
            return recordCount;
        log.info("counting database records...");
        StatelessSession session = openStatelessSession();
        Transaction tx = null;
        try {
            sessionLock.acquire();
            tx = session.beginTransaction();
            // The fresh count replaces the cache and is saved to Preferences at once, so the next
            // connect starts from it.
            recordCount = (Long)session.doReturningWork(new CountRowsWork(this));
            Preferences.userNodeForPackage(getClass()).putLong("count", recordCount);
            log.info("there are '{}' records in '{}' table", recordCount, "lfs_log");
        }
        catch (Exception ex) {
            log.error("", ex);
            throw ex;
        }
        finally {
            // The transaction is committed even after a failed count. The nested finally still
            // closes the session and releases the lock if that commit throws.
            try {
                if (tx != null) {
                    tx.commit();
                }
            }
            finally {
                if (session != null)
                    session.close();
                sessionLock.release();
            }
        }
        return recordCount;
    }

    @Override
    public void dropData() {
        StatelessSession session = openStatelessSession();
        try {
            sessionLock.acquire();
            session.beginTransaction();
            session.doWork(new ClearTablesWork(this));
            session.getTransaction().commit();
            // The repository is cleared only after the table wipe commits, and the cached count is
            // then set to 0 to match the empty tables.
            DatabaseManager.getInstance().getRepositoryService().clearRepository(false);
            recordCount = 0L;
            Preferences.userNodeForPackage(getClass()).putLong("count", recordCount);
            log.info("database is cleaned");
        }
        catch (Exception ex) {
            log.error("", ex);
            throw ex;
        }
        finally {
            if (session != null)
                session.close();
            sessionLock.release();
        }
    }

    @Override
    @SneakyThrows
    public void reinitialize() {
        // Recreating the schema is refused when this instance does not manage it, so a shared
        // schema is never rebuilt from here.
        if (!isSchemaManaged())
            throw new Exception("Database schema is not managed by this server instance.");
        try {
            // The lock covers only the schema restart. Clearing the repository and resetting the
            // count happen after it is released.
            sessionLock.acquire();
            dbManager.restart();
        }
        catch (Exception ex) {
            log.error("", ex);
            throw ex;
        }
        finally {
            sessionLock.release();
        }
        DatabaseManager.getInstance().getRepositoryService().clearRepository(false);
        recordCount = 0L;
        Preferences.userNodeForPackage(getClass()).putLong("count", recordCount);
        log.info("schema recreated successfully");
    }

    @Override
    public void importEvents(List events) {
        RepositoryService repository = DatabaseManager.getInstance().getRepositoryService();
        ColumnSizeRegistry cvs = ColumnSizeRegistry.getInstance();
        Session session = null;
        try {
            sessionLock.acquire();
            session = openSession();
            session.beginTransaction();
            for (Iterator<LogEvent> i = events.iterator(); i.hasNext();) {
                LogEvent e = i.next();
                // Each event is passed through ColumnSizeRegistry.adjust before it is mapped to an
                // entity. The whole list is stored in one transaction, so a failure rolls back
                // every event in it.
                session.persist(EventEntity.fromEvent(cvs.adjust(e)));
            }
            session.flush();
            session.getTransaction().commit();
        }
        catch (Exception e) {
            log.error("importData: ", e);
            if (session != null)
                session.getTransaction().rollback();
            throw e;
        }
        finally {
            if (session != null) {
                session.clear();
                session.close();
            }
            sessionLock.release();
        }
        // Events go to the repository only after the commit succeeds. A failed import rethrows
        // before this loop, so the repository never sees events that were not stored.
        for (Iterator<LogEvent> i = events.iterator(); i.hasNext();) {
            LogEvent e = i.next();
            repository.submitEvent(e);
        }
    }

    @Override
    public int removeEntries(List repositoryEntries, boolean deleteEvents) {
        Session session = null;
        RepositoryService ins = DatabaseManager.getInstance().getRepositoryService();
        try {
            sessionLock.acquire();
            session = openSession();
            session.beginTransaction();
            // count sums deleted events and repoCount sums deleted repository rows. Only count is
            // returned.
            int count = 0, repoCount = 0;
            String byLogger = " AND (loggerName = :logger OR loggerName like :childLoggers)";
            // Both delete statements are built once and reused for every entry, with their five
            // parameters rebound each time.
            MutationQuery delete = session.createMutationQuery(SqlDialect.deleteByFilterSql("EventEntity") + byLogger);
            MutationQuery deleteRepo = session.createMutationQuery(SqlDialect.deleteByFilterSql("RepositoryEntryVO") + byLogger);
            for (Iterator<RepositoryEntryVO> i = repositoryEntries.iterator(); i.hasNext();) {
                RepositoryEntryVO entry = i.next();
                String domainName = entry.getDomainName();
                String hostName = entry.getHostName();
                String loggerName = entry.getLoggerName();
                String childLoggers = StringUtils.isBlank(loggerName) ? "%" : loggerName + ".%";
                // A blank field becomes "%" and matches everything. A logger name matches itself
                // and its child loggers, e.g. "com.app" matches "com.app" and "com.app.db" but not
                // "com.application".
                if (StringUtils.isBlank(hostName))
                    hostName = "%";
                if (StringUtils.isBlank(domainName))
                    domainName = "%";
                if (StringUtils.isBlank(loggerName))
                    loggerName = "%";
                else
                    loggerName = loggerName + "%";
                // With deleteEvents false only repository rows are removed, and the method returns
                // 0. Example: host blank, domain "prod", logger "com.app" binds hostName "%",
                // domainName "prod", loggerName "com.app%", logger "com.app" and childLoggers
                // "com.app.%".
                if (deleteEvents) {
                    delete.setParameter("domainName", domainName);
                    delete.setParameter("hostName", hostName);
                    delete.setParameter("loggerName", loggerName);
                    delete.setParameter("logger", entry.getLoggerName());
                    delete.setParameter("childLoggers", childLoggers);
                    count += delete.executeUpdate();
                }
                deleteRepo.setParameter("domainName", domainName);
                deleteRepo.setParameter("hostName", hostName);
                deleteRepo.setParameter("loggerName", loggerName);
                deleteRepo.setParameter("logger", entry.getLoggerName());
                deleteRepo.setParameter("childLoggers", childLoggers);
                repoCount += deleteRepo.executeUpdate();
            }
            session.flush();
            session.getTransaction().commit();
            // The repository service is restarted only when at least one repository row was
            // deleted.
            if (repoCount > 0)
                ins.restart();
            log.trace("deleted " + count + " events, " + repoCount + " repos");
            return count;
        }
        catch (final Exception e) {
            log.error(e.getMessage(), e);
            if (session != null)
                session.getTransaction().rollback();
            throw e;
        }
        finally {
            if (session != null) {
                session.close();
            }
            sessionLock.release();
        }
    }

    @Override
    public void applyHostNames(Collection<String> names) {
        log.warn("applying hosts mapping is not implemented with relational databases");
    }

    @Override
    public long getDiskSize(boolean refresh) {
        if (!isSupported())
            return -1L;
        // The refresh flag is ignored. The size is read from the database directory each time, and
        // -1 means the database is not embedded.
        return FileUtils.sizeOfDirectory(new File(EnvironmentPaths.getDbDir()));
    }

    public void purgeOldRecords() {
        if (!isPurgeEnabled())
            return;
        // The cutoff is now minus the configured maximum age. For example, a max age of 86400000
        // ms run at time T deletes rows stamped at or before T - 86400000.
        final long retentionMillis = config.getDbCapacity().getMaxAge();
        final long cutoffTime = System.currentTimeMillis() - retentionMillis;
        log.info("removing records older than: " + MiscUtils.formatDate(cutoffTime));
        StatelessSession session = null;
        try {
            sessionLock.acquire();
            session = openStatelessSession();
            session.beginTransaction();
            final MutationQuery query = session.createMutationQuery(SqlDialect.deleteOldEventsSql());
            query.setParameter("fromTime", cutoffTime);
            final int rowsAffected = query.executeUpdate();
            session.getTransaction().commit();
            log.info("removed [" + rowsAffected + "] records");
        }
        catch (final Exception e) {
            // Failures are logged and not rethrown, so a failed purge leaves the rows in place
            // without raising an error to the caller.
            log.error(e.getMessage(), e);
        }
        finally {
            sessionLock.release();
            if (session != null)
                session.close();
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public boolean isUnavailable() {
        return !isSupported();
    }

    public boolean supportsSearch() {
        return true;
    }

    public boolean isPurgeEnabled() {
        return config.getDbCapacity().isAgeLimitEnabled();
    }

    public boolean isSharded() {
        return false;
    }

    public boolean isReplicated() {
        return false;
    }

    /**
     * A new empty map is returned while disconnected, and the schema manager's info while
     * connected.
     */
    @Override
    public Map getProperties() {
        if (connected)
            return dbManager.getInfo();
        return new HashMap<>();
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * A non-null message is also logged as a warning. connect() passes null to clear the previous
     * message.
     */
    public void setStatusMessage(final String statusMessage) {
        if (statusMessage != null)
            log.warn(statusMessage);
        this.statusMessage = statusMessage;
    }

    public boolean isSchemaManaged() {
        return config.isDbSchemaManaged();
    }

    /**
     * This setting is the same one isSchemaManaged() reads, so it decides whether the next connect
     * or reinitialize may manage the schema.
     */
    public void setAutoCreate(boolean autoCreate) {
        config.setDbSchemaManaged(autoCreate);
    }

    @Override
    public void export(File file, boolean displayResults) {
        dbManager.exportConfig(file, displayResults);
    }
}
