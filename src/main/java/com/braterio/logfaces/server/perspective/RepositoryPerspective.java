/*
 * Keeps a database table of the distinct domain, host and logger combinations seen in incoming
 * events, plus entries for exception classes, and serves name lists built from it. start loads the
 * stored rows once and keeps only their hash codes in memory, so handleEvent touches the database
 * only for combinations not yet seen. One Hibernate session, opened in start and closed in stop,
 * is shared by the synchronized methods, and writes also hold the database lock. Database errors
 * post a recovery request; startRecovery stops the repository, and a successful finishRecovery
 * starts it again. Rows whose domain is the _LFS_EXCEPTION_ marker are served only by
 * getExceptionLoggerNames and are excluded from the other name lists.
 */
package com.braterio.logfaces.server.perspective;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.ColumnSizeRegistry;
import com.braterio.logfaces.server.database.DatabaseHandler;
import com.braterio.logfaces.server.database.DatabaseLock;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class RepositoryPerspective extends AbstractPerspective
      implements
         RepositoryService {

   Logger logger = LogManager.getLogger(this.getClass());
   /**
    * Holds Integer hash codes from hashCode(trackHosts), not the entries themselves, used to skip
    * combinations already stored.
    */
   private Set entries;// uses HashSet
   private ColumnSizeRegistry mapper;
   private DatabaseLock dbLock;
   private Session session;
   /**
    * Looks up a row by domain, host and logger; it is bound to the current session and rebuilt on
    * every start.
    */
   private Query lookupQuery;
   /**
    * Gates accepts, handleEvent and the read methods; it is true only after start has loaded the
    * table without error.
    */
   private boolean initialized;

   /**
    * When false, host names are blanked before lookup and insert, and the host list is served
    * empty.
    */
   boolean trackHosts = true;
   /**
    * Counts HEARTBEAT events so the capacity check runs only periodically.
    */
   private long heartbeatCount;

   public RepositoryPerspective() {
      super("repository");
      mapper = ColumnSizeRegistry.getInstance();
      entries = Sets.newHashSet();
      router = EventRouter.getInstance();
   }

   @Override
   public void start() {
      // Registration happens before the load attempt, so bus events are received even when loading
      // fails.
      EventBus.getInstance().register(this);

      try {
         trackHosts = ConfigManager.getInstance().isDbRepoHosts();

         dbLock = DatabaseLock.getInstance();
         session = ((DatabaseHandler) DatabaseManager.getInstance().getHandler())
               .openSession();

         lookupQuery = session.createQuery(
               "SELECT r FROM RepositoryEntryVO r " + "WHERE r.domainName = :domain"
                     + " AND r.hostName = :host AND "
                     + "r.loggerName = :logger",
               RepositoryEntryVO.class);

         session.beginTransaction();

         CriteriaQuery<RepositoryEntryVO> criteria = session
               .getCriteriaBuilder().createQuery(RepositoryEntryVO.class);
         criteria.select(criteria.from(RepositoryEntryVO.class));
         TypedQuery<RepositoryEntryVO> query =
               session.createQuery(criteria);

         int hashCode;
         for (RepositoryEntryVO entry : query.getResultList()) {
            // The stored hash depends on the trackHosts value read just above.
            hashCode = entry.hashCode(trackHosts);
            entries.add(hashCode);
         }

         // Set only when loading succeeds. Otherwise accepts and handleEvent reject every event,
         // and stop only closes the session.
         initialized = true;
      } catch (Throwable t) {
         logger.warn("failed getting repository from database: "
               + t.getMessage());
         ErrorReporter.getInstance().report(ErrorCode.DB_REPO_GET_FAILED);
      } finally {
         if (session != null) {
            try {
               // The load transaction is committed even after a failure; commit errors are only
               // logged.
               session.getTransaction().commit();
            } catch (Exception ex) {
               logger.error(ex.getMessage(), ex);
            }
            session.clear();
         }
      }

      // Resumes even after a failed load; accepts still rejects every event until initialized is
      // set.
      resume();

      logger.info(String.format("repo initialized with %d entries",
            entries.size()));
   }

   @Override
   public void stop() {
      logger.info("repo being terminated");

      // Returns early only when there is neither a loaded state nor an open session to tear down.
      if (!initialized && session == null)
         return;

      try {
         // Cleared first so accepts and handleEvent reject events while teardown proceeds.
         initialized = false;
         EventBus.getInstance().unregister(this);
         super.stop();
         entries.clear();

         if (session != null) {
            session.close();
            session = null;
         }
      } catch (Throwable t) {
         logger.error(t.getMessage(), t);
      }

      logger.info("repo terminated");
   }

   @Override
   public synchronized void restart() {
      stop();
      start();
   }

   @Subscribe
   public void onEvent(LfsEvent event) {
      if (event == null)
         return;

      switch (event.getType()) {
      // Every 240th heartbeat (counts 240, 480 and so on) runs checkCapacity; types other than
      // these two are ignored.
      case HEARTBEAT:
         // check the repository size every 240 heartbeats
         if (((++heartbeatCount) % 240) == 0)
            checkCapacity();

         break;
      case ADMIN_DB_GEN:
         // Only the flag is reread; the hash codes already in entries are not recomputed.
         trackHosts = ConfigManager.getInstance().isDbRepoHosts();
         break;
      }
   }

   private void signalRecovery() {

      logger.info("repository signalling recovery");
      EventBus.getInstance().post(LfsEvent.databaseRecoveryRequest());
   }

   @Override
   public void startRecovery() {
      logger.info("repository starting recovery");
      stop();
   }

   @Override
   public void finishRecovery(boolean success) {
      logger.info("repository ends recovery: {}", success);
      if (success) {
         try {
            start();
         } catch (Exception ex) {
            logger.fatal("repo failed to initialize after recovery", ex);
         }
      }
   }

   @Override
   public boolean accepts(LogEvent event) {
      // Rejects every event before initialization and any event without a domain name.
      return initialized && event.getDomainName() != null;
   }

   @Override
   public synchronized List getRepositoryData() {
      ArrayList list = new ArrayList();
      if (!initialized)
         return list;

      CriteriaQuery<RepositoryEntryVO> criteria = null;
      try {
         // A positive cap limits the rows returned, so a cap of 1000 yields at most 1000; 0 or
         // less returns all rows.
         int repoCap = ConfigManager.getInstance().getDbRepoCap();
         criteria = session.getCriteriaBuilder()
               .createQuery(RepositoryEntryVO.class);
         criteria.select(criteria.from(RepositoryEntryVO.class));
         TypedQuery<RepositoryEntryVO> query =
               session.createQuery(criteria);
         if (repoCap > 0)
            query.setMaxResults(repoCap);

         session.beginTransaction();
         return query.getResultList();
      } catch (Exception ex) {
         // On error the method falls through to return an empty list after signalling recovery.
         logger.error("getRepositoryData", ex);
         signalRecovery();
      } finally {
         try {
            // The commit also runs when beginTransaction was never reached; any resulting error is
            // only logged.
            session.getTransaction().commit();
         } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
         }
      }

      return list;
   }

   @Override
   public synchronized InputStream openStream(AccessFilter accessFilter) {
      if (!initialized)
         return null;

      logger.info("getting repo stream");

      // The semaphore starts with 1 permit and is drained to 0 before the streamer starts, so
      // acquire blocks until RepositoryStreamer2 releases a permit.
      Semaphore semaphore = new Semaphore(1);
      PipedInputStream in = new PipedInputStream();

      // block below until the streaming thread releases the semaphore
      semaphore.drainPermits();

      new Thread(new RepositoryStreamer2(this, in, accessFilter,
            semaphore)).start();
      try {
         semaphore.acquire();
      } catch (InterruptedException ex) {
         // On interrupt, the flag is restored and the piped stream is still returned.
         Thread.currentThread().interrupt();
      }

      return in;
   }

   @Override
   public synchronized List getDomainNames() {
      return getAttributeValues(EventAttribute.domainName);
   }

   @Override
   public synchronized List getHostNames() {
      // Without host tracking the stored host names are blank, so an empty list is returned
      // instead.
      if (!trackHosts)
         return Lists.newArrayList();

      return getAttributeValues(EventAttribute.hostName);
   }

   @Override
   public synchronized List getLoggerNames() {
      return getAttributeValues(EventAttribute.loggerName);
   }

   @Override
   public synchronized List getExceptionLoggerNames() {
      List list = Lists.newArrayList();

      Transaction tx = null;

      try {
         tx = session.beginTransaction();
         CriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();
         CriteriaQuery<String> query = criteriaBuilder.createQuery(String.class);

         Root<RepositoryEntryVO> root = query.from(RepositoryEntryVO.class);
         // Distinct logger names of rows carrying the exception marker domain; on error the
         // transaction is rolled back and an empty list is returned.
         query.select(root.get(EventAttribute.loggerName.name())).distinct(true);

         query.where(criteriaBuilder.equal(
               root.get(EventAttribute.domainName.name()), "_LFS_EXCEPTION_"));
         list = session.createQuery(query).getResultList();

         tx.commit();
         
      } catch (Exception e) {
         if (tx != null) {
            tx.rollback();
         }

         logger.error(e.getMessage(), e);
      } 

      return list;
   }

   @Override
   public synchronized void clearRepository(boolean clear) {
      // The in-memory hashes and the session's attached entities are always dropped; the database
      // work runs only when clear is true.
      entries.clear();

      try {
         session.clear();
      } catch (Exception ex) {
      }

      if (!clear)
         return;

      try {
         dbLock.acquire();
         Transaction tx = session.beginTransaction();
         // RepositoryTableCreator runs on the session's JDBC connection inside a transaction that
         // holds the database lock; a failure signals recovery.
         session.doWork(new RepositoryTableCreator(this));
         tx.commit();
      } catch (Exception e) {
         logger.warn("problem clearing repository", e);
         signalRecovery();
      } finally {
         dbLock.release();
      }
   }

   @Override
   public synchronized void handleEvent(LogEvent logEvent) {
      if (!initialized)
         return;

      RepositoryEntryVO record = mapper.trimEntry(new RepositoryEntryVO(logEvent));
      // A combination whose hash is already known needs no database work, so its record is dropped
      // here.
      if (entries.contains(record.hashCode(trackHosts)))
         record = null;

      RepositoryEntryVO throwableRecord = null;
      String throwableClass = null;
      // For LoggingEventVO events with a non-blank exception class, a second entry is built for
      // that class and deduplicated the same way.
      if (logEvent instanceof LoggingEventVO) {
         throwableClass = ((LoggingEventVO) logEvent).getExceptionClass();
         if (!StringUtils.isBlank(throwableClass)) {
            throwableRecord = mapper.trimEntry(new RepositoryEntryVO(throwableClass));
            if (entries.contains(throwableRecord.hashCode(trackHosts)))
               throwableRecord = null;
         }
      }

      // Both entries known means no lock and no transaction; for example, a known logger with a
      // new exception class writes only the exception entry.
      if (record == null && throwableRecord == null)
         return;

      Transaction tx = null;
      try {
         dbLock.acquire();
         // Both entries are written in one transaction under the database lock.
         tx = session.beginTransaction();

         if (record != null)
            persistEntry(record);

         if (throwableRecord != null)
            persistEntry(throwableRecord);

         tx.commit();
      } catch (Throwable e) {
         logger.warn("repo dispatch failed", e);
         if (tx != null && tx.isActive())
            try {
               tx.rollback();
            } catch (Exception ex) {
               logger.warn(ex.getMessage());
            }

         // Any failure rolls back an active transaction and asks for database recovery.
         signalRecovery();
      } finally {
         dbLock.release();
      }
   }

   @Override
   public void submitEvent(LogEvent event) {
      // Calls handleEvent directly, so accepts is not consulted; only the initialized check in
      // handleEvent applies.
      handleEvent(event);
   }

   protected void persistEntry(RepositoryEntryVO entryVO) {
      if (entryVO == null)
         return;

      // Blanks the host before the lookup, so without host tracking rows differ only by domain and
      // logger.
      if (!trackHosts)
         entryVO.setHostName("");

      lookupQuery.setParameter("domain", entryVO.getDomainName());
      lookupQuery.setParameter("host", entryVO.getHostName());
      lookupQuery.setParameter("logger", entryVO.getLoggerName());

      // The database is checked as well as the hash set; a row that already exists is neither
      // inserted nor added to entries.
      List existingRecords = lookupQuery.getResultList();
      if (existingRecords.isEmpty()) {
         session.persist(entryVO);
         // The hash is recorded as soon as the entry is persisted in the still-open transaction.
         entries.add(entryVO.hashCode(trackHosts));
         if (logger.isTraceEnabled())
            logger.trace("inserted " + entryVO);
      }
   }

   protected List getAttributeValues(EventAttribute eventAttribute) {
      List list = Lists.newArrayList();

      Transaction tx = null;
      try {
         tx = session.beginTransaction();
         CriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();
         CriteriaQuery<String> query = criteriaBuilder.createQuery(String.class);

         Root<RepositoryEntryVO> root = query.from(RepositoryEntryVO.class);
         // Distinct values of the given attribute over all rows except those with the exception
         // marker domain; on error the transaction is rolled back and an empty list is returned.
         query.select(root.get(eventAttribute.name())).distinct(true);

         query.where(criteriaBuilder.notEqual(
            root.get(EventAttribute.domainName.name()), "_LFS_EXCEPTION_"));
         list = session.createQuery(query).getResultList();

         logger.info(String.format("served %d %s entries",
               list.size(), eventAttribute.name()));

         tx.commit();
      } catch (Exception e) {
         if (tx != null)
            tx.rollback();

         logger.error(e.getMessage(), e);

      }

      return list;
   }

   protected synchronized long countEntries() {
      try {
         dbLock.acquire();
         return session
               .createQuery("SELECT COUNT(r) FROM RepositoryEntryVO r",
                     Long.class).getSingleResult();
      } catch (Exception e) {
         logger.error("", e);
         // -1 signals a failed count, which never reaches a positive cap in checkCapacity.
         return -1;
      } finally {
         dbLock.release();
      }
   }

   protected void checkCapacity() {
      int capacity = ConfigManager.getInstance().getDbRepoCap();
      // A cap of 0 or less disables the check.
      if (capacity <= 0)
         return;

      long nofEntries = countEntries();
      // The warning fires once the count reaches the cap: with a cap of 5000, a count of 5000
      // already triggers it.
      if (nofEntries >= capacity) {
         logger.warn(String.format(
               "repo size of %d reached configured threshold of %d records",
               nofEntries, capacity));
         ErrorReporter.getInstance().reportWarning(ErrorCode.DB_REPO_CAPPED);
      }
   }
}
