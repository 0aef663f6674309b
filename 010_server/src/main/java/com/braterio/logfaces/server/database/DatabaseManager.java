/*
 * Owns the Hibernate SessionFactory for log events and repository entries, held by a lazily
 * created singleton. initialize or initializeForBackup must run before the other operations,
 * because they use the sessionFactory, configuration and mutex set there. initialize also refuses
 * a non-embedded database without the licence feature, probes the schema and recreates it when the
 * probe fails. Each write operation takes DatabaseMutex around its own session and releases it in
 * finally; the mutex only locks for an embedded Derby driver. An in-memory counter of stored
 * events is seeded by a count query and adjusted by imports, deletions and cleaning.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.Configurator;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.lic.FeatureType;
import com.braterio.logfaces.server.lic.LicenseManager;
import com.braterio.logfaces.server.perspectives.RepoPerspective;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.FileInputStream;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Projections;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.tool.hbm2ddl.SchemaExport;

public class DatabaseManager {

    /**
     * Cleared by terminate so that the next getInstance builds a fresh manager with default field
     * values.
     */
    private static DatabaseManager instance;

    private static final Logger log = Logger.getLogger(DatabaseManager.class.getName());

    private boolean initialized;
    /**
     * True only when the driver class is exactly the embedded Derby driver; it controls mutex
     * locking, compress and the Derby shutdown.
     */
    private boolean embedded;

    /**
     * Guarded by this object's monitor through the synchronized accessors below, independently of
     * the database mutex.
     */
    private long recordCounter;

    private DatabaseMutex mutex;

    private SessionFactory sessionFactory;
    private Configuration configuration;

    public static DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Does nothing when the database is disabled or already initialized. Hibernate settings come
     * from the file named by com.braterio.logfaces.config.hibernate.
     */
    public void initialize() throws Exception {
        // The hibernate settings property must name a readable file; if it is unset, constructing
        // the FileInputStream throws NullPointerException.
        if (!Configurator.getInstance().isDbEnabled()) {
            log.info("database is disabled");
            return;
        }
        if (initialized) {
            log.info("database is already up");
            return;
        }
        log.debug("initializing");
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(System.getProperty("com.braterio.logfaces.config.hibernate"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        configuration = new Configuration();
        configuration.addResource("Event.hbm.xml");
        configuration.addResource("Repository.hbm.xml");
        configuration.setProperties(properties);
        String driverClass = configuration.getProperty("hibernate.connection.driver_class");
        // A missing driver property leaves embedded at its current value, which is false on a
        // fresh instance.
        if (driverClass != null) {
            embedded = driverClass.equals("org.apache.derby.jdbc.EmbeddedDriver");
        }
        // Must come after embedded is set, because the DatabaseMutex constructor reads
        // isDbEmbedded. The mutex singleton is never cleared, so its locking mode stays as decided
        // at its first creation.
        mutex = DatabaseMutex.getInstance();
        // Checked before the session factory is built, so no connection pool is created for a
        // refused external database.
        if (!isDbEmbedded() && !LicenseManager.getInstance().isFeatureEnabled(FeatureType.EXTERNAL_DATABASE)) {
            log.warn("usage of external database is not supported by this license");
            throw new Exception("external database can not be used with given license");
        }
        sessionFactory = configuration.buildSessionFactory();
        sessionFactory.getStatistics().setStatisticsEnabled(false);
        sessionFactory.evict(LoggingEventVO.class);
        org.hibernate.Session session = sessionFactory.getCurrentSession();
        session.beginTransaction();

        try {
            log.debug("checking database schema");
            // Probe with a one-row read. Any failure here but a lost connection, not only a
            // missing table, leads to recreateDatabase, which drops and recreates the tables.
            Criteria criteria = session.createCriteria(LoggingEventVO.class);
            criteria.setMaxResults(1);
            criteria.list();
            log.info("using existing database schema");
        } catch (JDBCConnectionException ex) {
            throw ex;
        } catch (Exception ex) {
            // schema does not exist
            try {
                recreateDatabase();
            } catch (Exception ex2) {
                log.fatal("", ex2);
                // On a failed recreate, the current session's connection is closed and the error
                // rethrown; the transaction is not committed and initialized stays false.
                session.connection().close();
                throw ex2;
            }
        }
        session.getTransaction().commit();
        // Seeded only after the schema check has committed, so the count runs against a schema
        // that exists.
        recordCounter = getNofLoggingEvents();
        initialized = true;
        log.info("initialized ok, database size: " + this.recordCounter);
    }

    /**
     * Skips the enabled check, the licence check and the schema probe, so it never creates or
     * recreates tables. embedded is never set here, and a DatabaseMutex first created by this
     * method therefore never locks.
     */
    public void initializeForBackup() throws Exception {
        log.debug("initializing");
        mutex = DatabaseMutex.getInstance();
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(System.getProperty("com.braterio.logfaces.config.hibernate"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        configuration = new Configuration();
        configuration.addResource("Event.hbm.xml");
        configuration.addResource("Repository.hbm.xml");
        configuration.setProperties(properties);
        sessionFactory = configuration.buildSessionFactory();
        sessionFactory.getStatistics().setStatisticsEnabled(false);
        recordCounter = getNofLoggingEvents();
        log.info("initialized ok, database size: " + this.recordCounter);
        initialized = true;
    }

    /**
     * Errors while closing are logged and do not stop the rest of the teardown. The singleton
     * reference and the initialized flag are reset even when the database was disabled.
     */
    public void terminate(boolean withShutdown) {
        if (initialized && (Configurator.getInstance().isDbEnabled())) {
            try {
                org.hibernate.Session session = sessionFactory.getCurrentSession();
                session.beginTransaction();
                session.connection().close();
                session.getTransaction().commit();
            } catch (Exception ex) {
                log.error("problem closing session factory", ex);
            }
            try {
                sessionFactory.close();
            } catch (Exception ex) {
                log.error("problem closing session factory", ex);
            }
        }
        if (withShutdown) {
            shutdownDerby();
        }
        instance = null;
        initialized = false;
        log.info("terminated");
    }

    /**
     * Derby reports a successful shutdown of the whole system by throwing SQLException, so the
     * catch branch is the normal path and a returned connection means the shutdown did not happen.
     */
    private void shutdownDerby() {
        if (isDbEmbedded()) {
            try {
                String url = "jdbc:derby:;shutdown=true";
                DriverManager.getConnection(url);
                log.warn("Derby database did not shut down normally");
            } catch (SQLException e) {
                log.info(e.getMessage());
                System.gc();
            }
        }
    }

    /**
     * MySQL gets four indexes (a1, a2, d1, d2) with domainName kept separate, while other dialects
     * get a1 and d1 with domainName inside the composite. These names must match those dropped by
     * dropIndexes. Any failing statement aborts the rest, and closeQuietly rolls back whatever is
     * still open.
     */
    public void rebuildIndexes() throws Exception {
        org.hibernate.Session session = null;
        Statement statement = null;
        try {
            mutex.acquire();
            session = sessionFactory.openSession();
            session.beginTransaction();
            log.info("rebuilding indexes");
            statement = session.connection().createStatement();
            if (getDbDialect().equals("org.hibernate.dialect.MySQLDialect")) {
                statement.execute("create index a1 on LFS_LOG (loggerTimeStamp, loggerLevel, hostName, loggerName, thrown)");
                statement.execute("create index a2 on LFS_LOG (domainName)");

                statement.execute("create index d1 on LFS_LOG (loggerTimeStamp, loggerLevel, hostName, loggerName, thrown DESC)");
                statement.execute("create index d2 on LFS_LOG (domainName DESC)");
            } else {
                statement.execute("create index a1 on LFS_LOG (loggerTimeStamp, loggerLevel, domainName, hostName, loggerName, thrown)");
                statement.execute("create index d1 on LFS_LOG (loggerTimeStamp, loggerLevel, domainName, hostName, loggerName, thrown DESC)");
            }
            session.getTransaction().commit();
            log.info("indexes rebuilt");
        } catch (Exception e) {
            log.error("problem creating indexes", e);
            throw e;
        } finally {
            closeQuietly(session, statement);
            mutex.release();
        }
    }

    /**
     * Silently does nothing before initialization. MySQL needs the "on LFS_LOG" form, while other
     * dialects drop by index name alone. If one of the indexes is missing, the statement throws,
     * the following drops are not attempted and the transaction is rolled back.
     */
    public void dropIndexes() throws Exception {
        if (!this.isInitialized()) {
            return;
        }
        org.hibernate.Session session = null;
        Statement statement = null;
        try {
            mutex.acquire();
            session = sessionFactory.openSession();
            session.beginTransaction();
            log.info("dropping indexes");
            statement = session.connection().createStatement();
            if (getDbDialect().equals("org.hibernate.dialect.MySQLDialect")) {
                statement.execute("drop index a1 on LFS_LOG");
                statement.execute("drop index a2 on LFS_LOG");

                statement.execute("drop index d1 on LFS_LOG");
                statement.execute("drop index d2 on LFS_LOG");
            } else {
                statement.execute("drop index a1");
                statement.execute("drop index d1");
            }
            session.getTransaction().commit();
            log.info("indexes dropped");
        } catch (Exception e) {
            log.error("problem dropping indexes", e);
            throw e;
        } finally {
            closeQuietly(session, statement);
            mutex.release();
        }
    }

    /**
     * Runs only for an initialized embedded database and is otherwise a silent no-op. The
     * exclusive table lock is taken in the same transaction before calling the Derby compress
     * procedure on LFS_LOG.
     */
    public void compress() throws Exception {
        if (isDbEmbedded() && isInitialized()) {
            org.hibernate.Session session = null;
            PreparedStatement st = null;
            CallableStatement call = null;
            try {
                mutex.acquire();
                session = sessionFactory.openSession();
                session.beginTransaction();
                log.info("compressing database image");
                st = session.connection().prepareStatement("LOCK TABLE LFS_LOG IN EXCLUSIVE MODE");
                st.executeUpdate();
                call = session.connection().prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
                // The schema argument is the configured user name, or the connection's user name
                // when none is configured, upper-cased to match Derby's default schema naming.
                String userName = DatabaseManager.getInstance().getConfigurationProperties().getProperty("hibernate.connection.username");
                if (userName == null) {
                    userName = session.connection().getMetaData().getUserName();
                }
                call.setString(1, userName.toUpperCase());
                call.setString(2, "LFS_LOG");
                call.setShort(3, (short) 1);
                call.execute();
                session.getTransaction().commit();
                log.info("compression complete");
            } catch (Throwable e) {
                log.error("compression failed: ", e);
                // Errors of every kind, including Errors, are rethrown wrapped in a checked
                // Exception.
                throw new Exception(e);
            } finally {
                closeQuietly(session, st, call);
                mutex.release();
            }
        }
    }

    /**
     * Closes the statements first, then rolls back a transaction only if it is still active (after
     * a commit nothing is undone), then closes the session. Each step has its own try so that one
     * failure does not skip the others; null arguments are ignored.
     */
    private static void closeQuietly(org.hibernate.Session session, Statement... statements) {
        for (Statement statement : statements) {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                log.warn("", e);
            }
        }
        try {
            if (session != null && session.getTransaction().isActive()) {
                session.getTransaction().rollback();
            }
        } catch (Exception e) {
            log.warn("", e);
        }
        try {
            if (session != null) {
                session.close();
            }
        } catch (Exception e) {
            log.warn("", e);
        }
    }

    public boolean isDbEmbedded() {
        return embedded;
    }

    /**
     * Returns "unknown" before any initialize call, and null if the configuration has no dialect
     * property.
     */
    public String getDbDialect() {
        if (configuration == null) {
            return "unknown";
        }
        return configuration.getProperty("hibernate.dialect");
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Throws NullPointerException before initialize has created the configuration.
     */
    public Properties getConfigurationProperties() {
        return configuration.getProperties();
    }

    /**
     * Counts distinct ids in a separate session without taking the mutex, so it may run
     * concurrently with writers.
     */
    public int getNofLoggingEvents() throws Exception {
        org.hibernate.Session session = sessionFactory.openSession();
        try {
            Criteria criteria = session.createCriteria(LoggingEventVO.class);
            criteria.setProjection(Projections.countDistinct("id"));
            int ret = (Integer) criteria.uniqueResult();
            return ret;
        } catch (Exception e) {
            log.error("", e);
            throw e;
        } finally {
            session.close();
        }
    }

    /**
     * Only events with loggerTimeStamp above zero are deleted, so rows with a zero or negative
     * timestamp remain, while every repository row is removed. The counter is reset to zero rather
     * than adjusted.
     */
    public void cleanDatabase() throws Exception {
        org.hibernate.Session session = null;
        Statement statement = null;
        try {
            mutex.acquire();
            session = sessionFactory.openSession();
            session.beginTransaction();
            statement = session.connection().createStatement();
            statement.execute("delete from LFS_LOG where loggerTimeStamp > 0");
            statement.execute("delete from LFS_REPO");
            session.getTransaction().commit();
            closeQuietly(session, statement);
            // Nulled after the early close so that the closeQuietly in finally does nothing
            // instead of closing the same objects twice.
            session = null;
            statement = null;
            resetRecordCounter();
            RepoPerspective.getInstance().clearCache();
            log.info("database is cleaned");
        } catch (Exception e) {
            log.error("", e);
            throw e;
        } finally {
            closeQuietly(session, statement);
            mutex.release();
        }
    }

    /**
     * Drops and recreates every mapped table, so all stored events and repository entries are
     * lost. execute(true, true, false, false) prints the DDL, applies it to the database and also
     * writes it to conf/schema_export_<dialect>.sql.
     */
    public void recreateDatabase() throws Exception {
        try {
            mutex.acquire();
            // create schema
            SchemaExport exporter = new SchemaExport(configuration);
            exporter.setDelimiter(";");
            exporter.setOutputFile(Environment.getConfDirectory() + "/"
                    + "schema_export" + "_" + configuration.getProperty("hibernate.dialect") + ".sql");
            exporter.execute(true, true, false, false);
            // rebuildIndexes acquires the mutex again while this method holds it, which the
            // ReentrantLock allows.
            rebuildIndexes();
            resetRecordCounter();
            RepoPerspective.getInstance().clearCache();
            log.info("schema is exported successfully");
        } catch (Exception e) {
            log.error("", e);
            throw e;
        } finally {
            mutex.release();
        }
    }

    /**
     * All records and their repository updates share one transaction, so any failure rolls back
     * the whole batch and is reported as a RemoteException that carries only the message. The
     * counter grows by records.length only after a successful commit; an empty array commits
     * nothing and adds 0.
     */
    public void importData(LoggingEventVO[] records) throws java.rmi.RemoteException {

        RepoPerspective repo = RepoPerspective.getInstance();
        org.hibernate.Session session = null;
        try {
            mutex.acquire();
            session = sessionFactory.openSession();
            session.beginTransaction();
            session.setCacheMode(org.hibernate.CacheMode.IGNORE);
            for (LoggingEventVO record : records) {
                session.save(record);
                // importEvent returns an entry only when the repository view needs one stored; a
                // null result adds nothing to the session.
                RepositoryEntryVO repoEntry = repo.importEvent(record);
                if (repoEntry != null) {
                    session.saveOrUpdate(repoEntry);
                }
            }
            session.flush();
            session.getTransaction().commit();
            updateRecordCounter(records.length);
        } catch (Throwable ex) {
            log.error("transaction commit failed: ", ex);
            if (session != null) {
                session.getTransaction().rollback();
            }
            throw new java.rmi.RemoteException(ex.getMessage());
        } finally {
            if (session != null) {
                // Clearing before close detaches the saved objects from the session.
                session.clear();
                session.close();
            }
            mutex.release();
        }
    }

    /**
     * Both bulk deletes are reused for each entry with newly bound parameters, and their counts
     * are summed. For example, two entries matching 10 and 5 events lower the counter by 15, and
     * the method returns 15.
     */
    public int removeRepositoryEntries(RepositoryEntryVO[] entries) throws java.rmi.RemoteException {
        org.hibernate.Session session = null;
        try {
            mutex.acquire();
            session = sessionFactory.openSession();
            session.setCacheMode(org.hibernate.CacheMode.IGNORE);
            session.beginTransaction();
            int deleted1 = 0;
            int deleted2 = 0;
            org.hibernate.Query query1 = session.createQuery("delete from LoggingEventVO where domainName = :domainName AND loggerName = :loggerName");
            org.hibernate.Query query2 = session.createQuery("delete from RepositoryEntryVO where domainName = :domainName AND loggerName = :loggerName");
            for (RepositoryEntryVO entry : entries) {
                log.debug("deleting data of " + entry.getDomainName() + "." + entry.getLoggerName());
                query1.setString("domainName", entry.getDomainName());
                query1.setString("loggerName", entry.getLoggerName());
                deleted1 += query1.executeUpdate();
                query2.setString("domainName", entry.getDomainName());
                query2.setString("loggerName", entry.getLoggerName());
                deleted2 += query2.executeUpdate();
            }
            session.flush();
            session.getTransaction().commit();
            if (deleted1 > 0) {
                updateRecordCounter(deleted1 * -1);
            }
            if (deleted2 > 0) {
                // The repository view is restarted only when at least one repository row was
                // actually deleted.
                RepoPerspective.getInstance().restart();
            }
            log.debug("deleted " + deleted1 + " events, " + deleted2 + " repos");
            return deleted1;
        } catch (Throwable ex) {
            log.error("transaction commit failed: ", ex);
            if (session != null) {
                session.getTransaction().rollback();
            }
            throw new java.rmi.RemoteException(ex.getMessage());
        } finally {
            if (session != null) {
                session.clear();
                session.close();
            }
            mutex.release();
        }
    }

    public synchronized long getRecordCounter() {
        return recordCounter;
    }

    public synchronized void resetRecordCounter() {
        this.recordCounter = 0;
    }

    /**
     * delta may be negative; removeRepositoryEntries passes minus the number of deleted events.
     */
    public synchronized void updateRecordCounter(int delta) {
        this.recordCounter += delta;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

}
