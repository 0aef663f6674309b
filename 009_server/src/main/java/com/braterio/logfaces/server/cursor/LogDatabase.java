/*
 * Process-wide gateway to the Hibernate-backed event store: a lazily created singleton holds the
 * session factory, a shared ConditionalLock and a running count of stored event rows. init or
 * initSimple must run first, since only they set sessionFactory and lock. The import, insert,
 * delete, purge and clear methods each take the lock, run in their own transaction and then adjust
 * databaseSize through addSize or resetSize, so the count follows the table without recounting.
 * Embedded Derby gets extra handling for table compression and engine shutdown.
 */
package com.braterio.logfaces.server.cursor;

import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;
import com.braterio.logfaces.server.alerts.RepositoryPerspective;
import com.braterio.logfaces.server.config.ServerConfig;

import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.criterion.Projections;

/** This class provides all that is needed to interact with database **/
public class LogDatabase{
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    static private LogDatabase instance;
    Logger logger = Logger.getLogger( getClass() );
    ServerConfig settings=ServerConfig.getInstance();
    private DatabaseManager dbConfig = DatabaseManager.getInstance();
    /**
     * Shared with the scrolling cursor, which takes the same lock while starting its query; null
     * until init or initSimple assigns it.
     */
    private ConditionalLock lock;

    /**
     * Makes a second init call a no-op; shutdown sets it back to false, so init can run again
     * afterwards.
     */
    private boolean initialized;
    private boolean embedded;
    /**
     * Running count of event rows, read and changed only through the synchronized accessors below.
     */
    private long databaseSize;
    private SessionFactory sessionFactory;

    public static LogDatabase getInstance(){
        if(instance==null){
            instance = new LogDatabase();
        }
        return instance;
    }

    /** initializes database configuration and schema, then reports database size in background **/
    public void init(){
        if(initialized){
            return ;
        }
        dbConfig.initialize();
        dbConfig.createSchema(true);
        this.embedded = dbConfig.isEmbeddedDerby();
        sessionFactory = dbConfig.getSessionFactory();
        lock = ConditionalLock.getInstance();
        initialized = true;
        logger.info(String.format("initialized ok, database metadata:%n%s%n",dbConfig.describeDatabase()));
        new Thread(new SizeReporter(this)).start();
    }

    /**
     * Initializes Hibernate and lock without creating the schema, and counts
     * database size synchronously
     */
    public void initSimple() {
        logger.debug( "initializing" );
        dbConfig.initialize();
        lock = ConditionalLock.getInstance();

        sessionFactory = dbConfig.getSessionFactory();
        // Counted synchronously and assigned, replacing any earlier value; embedded is not set
        // here, so isEmbedded stays false unless init ran, and compress and shutdownDerby then do
        // nothing.
        databaseSize = countRows();

        logger.info( "initialized ok, database size: " + databaseSize );
        initialized = true;
    }

    /**
     * When shuttingDown is true the embedded Derby engine is stopped too; otherwise only dbConfig
     * is shut down.
     */
    public void shutdown(boolean shuttingDown){
        if(initialized){
            dbConfig.shutdown();
            if(shuttingDown){
                 shutdownDerby();
            }
            initialized = false;
            logger.info("terminated");
        }
    }

    private void shutdownDerby(){
        if(isEmbedded()){
            try{
                // Derby signals a successful engine-wide shutdown by throwing SQLException, so the
                // catch is the normal path and returning normally means the engine did not stop.
                DriverManager.getConnection("jdbc:derby:;shutdown=true");
                logger.warn("Derby database did not shut down normally");
            } catch (SQLException e){
            	logger.info(e.getMessage());
                System.gc();
            }
        }
    }

    @SneakyThrows
    public void compress(){
        // Does nothing unless the database is embedded Derby and initialized.
        if(!isEmbedded() || !isInitialized()){
            return;
        }
        StatelessSession session = null;
        PreparedStatement lockTable = null;
        CallableStatement compressTable = null;
        try{
            lock.lock();
            session = openStatelessSession();
            session.beginTransaction();
            logger.info("compressing database image");
            // The exclusive table lock is taken in the same transaction before compressing
            // LFS_LOG.
            lockTable = session.connection().prepareStatement( "LOCK TABLE LFS_LOG IN EXCLUSIVE MODE" );
            //DERBY specific
            lockTable.executeUpdate();
            compressTable =
                    session.connection().prepareCall( "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)" );
            // The schema argument is the connection user name in upper case; the third argument,
            // 1, asks Derby for its sequential compression mode.
            compressTable.setString( 1, dbConfig.getConfigProperty("hibernate.connection.username").toUpperCase());
            compressTable.setString( 2, "LFS_LOG" );
            compressTable.setShort( 3, (short)1 );
            compressTable.execute();
            session.getTransaction().commit();
            logger.info("compression complete");
        }catch (Throwable e){
            logger.error( "compression failed: " ,e );
            // Any failure is logged and rethrown wrapped; @SneakyThrows lets the checked exception
            // escape without a throws clause.
            throw new Exception(e);
        }finally{
            if(compressTable!=null){
                compressTable.close();
            }
            if(lockTable!=null){
                lockTable.close();
            }
            if(session!=null){
                session.close();
            }
            // Statements and session are closed and the lock is released on both success and
            // failure.
            lock.unlock();
        }
    }

    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * Returns dialect name from the hibernate configuration
     */
    public String getDialect(){
        // Read by the cursor selection to decide between the scrolling and the in-memory cursor.
        return dbConfig.getConfigProperty("hibernate.dialect");
    }

    public StatelessSession openStatelessSession(){
        return sessionFactory.openStatelessSession();
    }

    public Session openSession(){
        return sessionFactory.openSession();
    }

    public int countRows(){
        StatelessSession session = openStatelessSession();
        try{
            Criteria criteria = session.createCriteria( LoggingEventVO.class );
            criteria.setProjection( Projections.countDistinct( "id" ) );
            // Counts distinct event ids; errors are logged and rethrown, and the stateless session
            // is closed in every case.
            return (Integer)criteria.uniqueResult();
        }catch (Exception e){
            logger.error( "",e );
            throw e;
        }
        finally{
            session.close();
        }
    }


    /**
     * Deletes all events with a positive timestamp and all repository entries
     */
    @SneakyThrows
    public void clearDatabase() {
        StatelessSession session = openStatelessSession();
        Statement statement = null;
        try {
            lock.lock();
            session.beginTransaction();
            statement = session.connection().createStatement();
            // Only rows with a timestamp above zero are deleted from LFS_LOG, while LFS_REPO is
            // emptied fully; the size is reset to zero after the commit.
            statement.execute( "delete from LFS_LOG where loggerTimeStamp > 0" );
            statement.execute( "delete from LFS_REPO" );
            session.getTransaction().commit();
            //reset database size
            resetSize();
            // The repository cache is cleared after the commit so it matches the emptied LFS_REPO
            // table.
            RepositoryPerspective.getInstance().clearCache();
            logger.info( "database is cleaned" );
        } catch ( Exception e ) {
            logger.error( "", e );
            throw e;
        } finally {
            if ( statement != null ) {
                statement.close();
            }
            session.close();
            lock.unlock();
        }
    }

    /**
     * Create database schema from scratch. All data is thrown away
     */
    public void recreateSchema() {
        // The repository is cleared before the lock is taken, then the schema is reset under the
        // lock and the size set to zero.
        RepositoryPerspective.getInstance().clearRepository();
        try {
            lock.lock();
            dbConfig.resetDatabase();
            resetSize();
            logger.info( "schema recreated successfully" );
        } catch ( Exception e ) {
            logger.error( "", e );
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Bulk insert of loaded records
     */
    public void importData( LoggingEventVO[] events ) {
        RepositoryPerspective rper = RepositoryPerspective.getInstance();

        ColumnSizeLimits limits = ColumnSizeLimits.getInstance();

        Session session = null;

        try {
            this.lock.lock();
            session = openSession();
            session.beginTransaction();
            session.setCacheMode( CacheMode.IGNORE );

            for ( LoggingEventVO event : events ) {
                // Clears any id the loaded record carries before it is saved.
                event.setId( 0L );
                // The value returned by truncateEvent is what gets saved, while the repository
                // perspective receives the event object itself.
                session.save(limits.truncateEvent(event));
                rper.add( event );
            }
            session.flush();
            session.getTransaction().commit();
            // The size grows only after a successful commit; on failure the transaction is rolled
            // back, the exception rethrown and the size left unchanged.
            addSize(events.length);
        } catch ( Exception e ) {
            logger.error( "importData: ", e );

            if ( session != null ) {
                session.getTransaction().rollback();
            }

            throw e;
        } finally {
            if ( session != null ) {
                // Clearing before close detaches every saved event.
                session.clear();
                session.close();
            }

            lock.unlock();
        }
    }

    /**
     * Delete all logger data and repository entries of the given loggers from
     * the database.
     *
     * @return number of removed events
     */
    public int deleteByRepository( RepositoryEntryVO[] repo ) {

        Session session = null;

        try {
            this.lock.lock();
            session = openSession();
            session.beginTransaction();
            int contRemoved = 0;
            int reposRemoved = 0;
            // Both bulk deletes are prepared once and rebound for each entry, and all of them run
            // in one transaction, so one commit covers every listed logger.
            Query deleteEventsQuery = session.createQuery("delete from LoggingEventVO where domainName = :domainName AND loggerName = :loggerName");
            Query deleteRepoQuery = session.createQuery("delete from RepositoryEntryVO where domainName = :domainName AND loggerName = :loggerName");
            //remove events and repository entries
            for ( RepositoryEntryVO entry : repo ) {
                logger.debug("deleting data of "+entry.getDomainName()+"."+entry.getLoggerName());
                deleteEventsQuery.setString("domainName", entry.getDomainName());
                deleteEventsQuery.setString("loggerName", entry.getLoggerName());
                contRemoved += deleteEventsQuery.executeUpdate();
                deleteRepoQuery.setString("domainName", entry.getDomainName());
                deleteRepoQuery.setString("loggerName", entry.getLoggerName());
                reposRemoved += deleteRepoQuery.executeUpdate();
            }

            session.flush();
            session.getTransaction().commit();
            if (contRemoved > 0) {
                // Subtracts the removed event count; the repository perspective restarts only when
                // repository rows were actually removed.
                addSize(contRemoved * -1);
            }
            if (reposRemoved > 0) {
                RepositoryPerspective.getInstance().restart();
            }
            logger.debug("deleted "+contRemoved+" events, "+reposRemoved+" repos");
            return contRemoved;
        } catch ( Exception e ) {
            logger.error( "transaction commit failed: ", e );
            if ( session != null ) {
                session.getTransaction().rollback();
            }
            throw e;
        } finally {

            if ( session != null ) {
                session.close();
            }

            lock.unlock();
        }


    }

    /**
     * Bulk insert of collected and pre-parsed logging events
     */
    public void insertEvents( Collection events ) {
        // An empty collection returns before the lock or a session is touched.
        if ( events.size() == 0 ) {
            return;
        }

        Transaction tx = null;
        StatelessSession session = null;
        try {
            lock.lock();
            session = openStatelessSession();
            tx = session.beginTransaction();
            for ( Iterator i = events.iterator(); i.hasNext(); ) {
                // Each element is cast to LoggingEventVO; any failure rolls back the whole batch,
                // is rethrown and leaves the size unchanged.
                session.insert( (LoggingEventVO)i.next() );
            }
            tx.commit();
            //increment database size
            addSize(events.size());
        } catch (Throwable e) {
            logger.error("insertLoggingEvents failed: "+e.getMessage(),e);
            try {
                if ( tx != null ) {
                    tx.rollback();
                }
            } catch ( Exception ex2 ) {
                logger.error("transaction.rollback() failed: "+ex2.getMessage(),ex2);
            }
            throw e;
        }finally {
            this.lock.unlock();
            if(session!=null){
                session.close();
            }
        }
    }

    /**
     * Removes events out of total capacity.
     */
    public void purgeOldRecords() {
        // Day capacity is a retention window in milliseconds, and zero or less turns purging off;
        // e.g. 604800000 (seven days) deletes every row stamped at or before now minus 604800000.
        long capacity = settings.getDayCapacity();
        if ( capacity <= 0 ) {
            return;
        }
        long fromTime = System.currentTimeMillis() - capacity;
        logger.info( "removing records older than: " + Utils.timeStamp( fromTime ) );

        StatelessSession session = null;
        try {
            lock.lock();
            session = openStatelessSession();
            Transaction tx = session.beginTransaction();
            //execute HQL
            Query query = session.createQuery( "delete from LoggingEventVO where loggerTimeStamp <= :fromTime" );
            query.setLong( "fromTime", fromTime );
            // The deleted row count is subtracted from the running size after the commit.
            int size = query.executeUpdate();
            tx.commit();
            //adjust database size, allow to shrink
            addSize(size*-1);
            logger.info( "removed [" + size + "] records, current database capacity is: " + this.getDatabaseSize() );
        } catch (Exception e) {
            // Purge failures are logged and not rethrown, so the caller sees no error; the lock is
            // still released and the session closed.
            logger.error(e.getMessage(),e);
        }finally {
            this.lock.unlock();
            if(session!=null){
                session.close();
            }
        }

    }

    /**
     * Returns current capacity of the database used in terms of physical number
     * of event records stored in database.
     *
     * @return number of records in database
     */
    public synchronized long getDatabaseSize() {
        return databaseSize;
    }

    public synchronized void resetSize(){
        databaseSize = 0;
    }
    /**
     * Adds size to current database capacity. Called with a negative number
     * when events are removed
     */
    public synchronized void addSize(int newEvents) {
        // Callers pass negative counts for removals, so the value can go down as well as up.
        this.databaseSize += newEvents;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
