/*
 * Singleton perspective that records each distinct combination of domain, host and logger name
 * seen in events. It keeps them in an in-memory list and in the database repository table.
 * initialize loads the stored entries through one long-lived Hibernate session, sets loaded and
 * resumes. dispatch checks the list and then a parameterised query before saving a new entry under
 * the shared ConditionalLock. The same query with three "%" wildcards lists every row for
 * getEntries and the count methods.
 */
package com.braterio.logfaces.server.alerts;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.cursor.ColumnSizeLimits;
import com.braterio.logfaces.server.cursor.ConditionalLock;
import com.braterio.logfaces.server.cursor.LogDatabase;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class RepositoryPerspective extends AbstractPerspective {
  private Logger                logger;
  private List                  entries;
  private static RepositoryPerspective instance;
  private boolean               excludeLfs;
  private LogDatabase           sessionManager = LogDatabase.getInstance();
  private ColumnSizeLimits      entityConverter = ColumnSizeLimits.getInstance();
  private ConditionalLock       transactionLock = ConditionalLock.getInstance();
  private Session               session;
  private Query                 query;
  /**
   * Set only after the repository was read, in the same try that builds query; it guards accepts,
   * dispatch and the query methods.
   */
  private boolean               loaded;

  private RepositoryPerspective() {
    super("repository");
    entries = new ArrayList();
    excludeLfs = ServerConfig.getInstance().isHideInternalDomain();
    logger = Logger.getLogger(RepositoryPerspective.class.getName());
  }

  public static synchronized RepositoryPerspective getInstance() {
    if (instance == null) {
      instance = new RepositoryPerspective();
    }
    return instance;
  }

  /**
   * A load failure is logged and reported, but resume still runs, and with loaded false accepts
   * rejects every event. The finally commits the read transaction if still active and clears the
   * session, which stays open.
   */
  public void initialize() {
    try {
      session = sessionManager.openSession();
      session.setCacheMode(CacheMode.IGNORE);
      session.setFlushMode(FlushMode.MANUAL);
      session.connection().setAutoCommit(false);
      // The positional parameters are domain, host and logger name in that order, matched with
      // LIKE, so "%" matches any value.
      query = session.createQuery("from RepositoryEntryVO where domainName like ? and hostName like ? and loggerName like ?");
      session.beginTransaction();
      Criteria crit = session.createCriteria(RepositoryEntryVO.class);
      for (Iterator iter = crit.list().iterator();iter.hasNext();) {
        entries.add((RepositoryEntryVO) iter.next());
      }
      loaded = true;
    } catch (Throwable e) {
      logger.warn("failed getting repository from database: " + e.getMessage());
      EngineService.getInstance().addLastError(ErrorType.DB_REPO_GET_FAILED);
    } finally {
      if (session != null) {
        if (session.getTransaction().isActive()) {
          session.getTransaction().commit();
        }
        session.clear();
      }
    }
	resume();
	logger.trace("repo initialized");
  }

  /**
   * Stops the dispatcher, empties the list and closes the session; loaded is cleared even when a
   * step throws.
   */
  public void stop() {
    try {
      super.stop();
      entries.clear();
      if (session != null) {
        session.close();
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
    loaded = false;
    logger.trace("repo terminated");
  }

  public synchronized void restart() {
    stop();
    initialize();
  }

  /**
   * Events without a domain name are rejected, and so is domain "LFS" while excludeLfs, taken from
   * the hide-internal-domain setting, is true.
   */
  protected boolean accepts(LoggingEventVO event) {
    String application = event.getDomainName();
    if (application == null || !loaded) {
      return false;
    }
    if (excludeLfs && "LFS".equals(application)) {
      return false;
    }
    return true;
  }

  /**
   * Reads all rows from the database through the wildcard query rather than the in-memory list.
   */
  public synchronized RepositoryEntryVO[] getEntries() {
    if (!loaded) {
      return new RepositoryEntryVO[0];
    }
    query.setString(0, "%");
    query.setString(1, "%");
    query.setString(2, "%");
    List entryList = query.list();
    return (RepositoryEntryVO[]) entryList.toArray(new RepositoryEntryVO[entryList.size()]);
  }

  /**
   * Counts distinct domain names across all rows, e.g. rows (A,h1,x), (A,h2,y), (B,h1,x) give 2.
   */
  public synchronized int countDomains() {
    if (!loaded) {
      return 0;
    }
    query.setString(0, "%");
    query.setString(1, "%");
    query.setString(2, "%");
    List list = query.list();
    Set set = new HashSet();
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      RepositoryEntryVO entry = (RepositoryEntryVO) iter.next();
      set.add(entry.getDomainName());
    }
    return set.size();
  }

  /**
   * Same wildcard read, counting distinct host names; the example rows above give 2.
   */
  public synchronized int countHosts() {
    if (!loaded) {
      return 0;
    }
    query.setString(0, "%");
    query.setString(1, "%");
    query.setString(2, "%");
    List list = query.list();
    Set set = new HashSet();
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      RepositoryEntryVO entry = (RepositoryEntryVO) iter.next();
      set.add(entry.getHostName());
    }
    return set.size();
  }

  /**
   * Same wildcard read, counting distinct logger names; the example rows above give 2.
   */
  public synchronized int countLoggers() {
    if (!loaded) {
      return 0;
    }
    query.setString(0, "%");
    query.setString(1, "%");
    query.setString(2, "%");
    List list = query.list();
    Set set = new HashSet();
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      RepositoryEntryVO entry = (RepositoryEntryVO) iter.next();
      set.add(entry.getLoggerName());
    }
    return set.size();
  }

  /**
   * Empties only the in-memory list, so later events fall back to the database check before
   * inserting.
   */
  public synchronized void clearCache() {
    entries.clear();
  }

  /**
   * Clear repository from database.
   */
  public synchronized void clearRepository() {
    entries.clear();
    Transaction transaction = null;
    try {
      transactionLock.lock();
      transaction = session.beginTransaction();
      // Runs plain SQL on the session's JDBC connection, and the statement is closed even if the
      // delete throws.
      Statement statement = session.connection().createStatement();
      try {
        statement.execute("delete from LFS_REPO");
      } finally {
        statement.close();
      }
      logger.info("repository cleared");
    } catch (Exception e) {
      logger.warn("problem clearing repository", e);
    } finally {
      // The transaction is committed in finally even when the delete failed.
      if (transaction != null) {
        transaction.commit();
      }
      transactionLock.unlock();
    }
  }

  /**
   * The entry joins the list before the database write, so a failed insert is not retried for that
   * combination until the list is cleared. The query check still catches rows stored earlier but
   * missing from the list.
   */
  protected synchronized void dispatch(LoggingEventVO event) {
    if (!loaded) {
      return;
    }
    RepositoryEntryVO newEntry = new RepositoryEntryVO(event);
    // Do not put into database if entry exists.
    if (entries.contains(newEntry)) {
      return;
    }
    Transaction transaction = null;
    entries.add(newEntry);
    logger.trace("inserting " + newEntry);
    try {
      transactionLock.lock();
      transaction = session.beginTransaction();
      query.setString(0, newEntry.getDomainName());
      query.setString(1, newEntry.getHostName());
      query.setString(2, newEntry.getLoggerName());
      if (query.list().size() == 0) {
        session.save(entityConverter.truncateRepositoryEntry(newEntry));
        session.flush();
      }
      transaction.commit();
    } catch (Throwable e) {
      logger.warn("repo dispatch failed: " + e.getMessage());
      if (transaction != null) {
        try {
          transaction.rollback();
        } catch (Exception e1) {
          logger.warn(e1.getMessage());
        }
      }
    } finally {
      session.clear();
      transactionLock.unlock();
    }
  }

  /**
   * Bypasses the queue and accepts, so the caller's thread writes directly; dispatch's lock still
   * applies.
   */
  public void add(LoggingEventVO event) {
    dispatch(event);
  }

  public void setExcludeLfs(boolean exclude) {
    excludeLfs = exclude;
  }
}
