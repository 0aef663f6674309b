/*
 * Keeps a repository table of distinct domain, host and logger name combinations seen in log
 * events, along with exception class entries. start() loads the hashes of every stored entry into
 * memory. enqueue() then maps each event to entries, skips known hashes and inserts new rows in a
 * transaction under the shared DatabaseLock. Most methods do nothing, or return empty results,
 * until start() has loaded the entries, which is recorded in initialized. Database failures post a
 * recovery request; pause() and finishRecovery() stop and restart the perspective around the
 * recovery. Query methods serve entry lists and distinct values, and a heartbeat counter
 * periodically checks the row count against the configured cap.
 */
package com.braterio.logfaces.server.c;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.ColumnLengthMapper;
import com.braterio.logfaces.server.database.DatabaseLock;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.database.DerbyDatabaseHandler;
import com.braterio.logfaces.server.receivers.EventRouter;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.RecentErrors;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class RepositoryPerspective extends AbstractPerspective implements Perspective2
{
	Logger logger = LogManager.getLogger(getClass());

	/**
	 * Hashes of known entries, used to skip events without a database query; computed with the
	 * storeHostNames flag current when each hash was added.
	 */
	private Set				entryHashes =Sets.newHashSet();
	private ColumnLengthMapper		mapper = ColumnLengthMapper.getInstance();
	private DatabaseLock			databaseLock;
	private Session				session;
	private Query				lookupQuery;
	private boolean				initialized;
	/**
	 * When false, host names are blanked before insert and the host name list is served empty.
	 */
	boolean					storeHostNames = true;
	private long				heartbeatCount;

	public RepositoryPerspective()
	{
		super("repository");
		this.eventRouter = EventRouter.getInstance();
	}

	// ----------------------------------------------------------------------
	//    Perspective Implementation
	// ----------------------------------------------------------------------

	@Override
	public void start()
	{
		// Registration happens before the load, so events are received even if loading fails.
		EventBus.getInstance().register(this);

		try
		{
			storeHostNames = ServerConfig.getInstance().isRepoHosts();
			databaseLock = DatabaseLock.getInstance();
			session = ((DerbyDatabaseHandler)DatabaseManager2.getInstance().getStorage()).openSession();
			// Positional LIKE parameters, bound to "%" by getEntries(), which matches every
			// non-null value.
			lookupQuery = session.createQuery("from RepositoryEntryVO"
					+ " where domainName like ? and hostName like ? and loggerName like ?");
			session.beginTransaction();

			for(RepositoryEntryVO entry : (List<RepositoryEntryVO>)session.createCriteria(RepositoryEntryVO.class).list())
				entryHashes.add(entry.hashCode(storeHostNames));

			// Only reached when the load succeeds. Otherwise accepts() and enqueue() do nothing
			// and stop() only closes the session.
			initialized=true;
		}
		catch(Throwable mex)
		{
			logger.warn("failed getting repository from database: " + mex.getMessage());
			RecentErrors.getInstance().addError(ErrorType.DB_REPO_GET_FAILED);
		}
		finally
		{
			// Runs on success and failure alike, committing any open transaction and emptying the
			// session while keeping it open for later calls.
			if (session != null)
			{
				if (session.getTransaction().isActive())
					session.getTransaction().commit();
				session.clear();
			}
		}

		// Resumes even after a failed load; enqueue() then returns early because initialized is
		// false.
		resume();
		logger.info(String.format("repo initialized with %d entries", entryHashes.size()));
	}

	/* (non-Javadoc)
	 * @see com.braterio.logfaces.server.c.Perspective2#stop()
	 */
	@Override
	public void stop()
	{
		if (!initialized)
		{
			// A failed start() may still leave its session open.
			if (session != null)
			{
				try{session.close();}catch(Exception e){logger.error(e.getMessage(), e);}
				session=null;
			}
			return;
		}

		try
		{
			// Only reached after a successful start(), so bus registration is undone only in that
			// case.
			EventBus.getInstance().unregister(this);
			super.stop();
			entryHashes.clear();

			if (session != null)
			{
				session.close();
				session=null;
			}
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
		}

		initialized=false;
		logger.trace("repo terminated");
	}

	@Override
	public synchronized void restart()
	{
		stop();
		start();
	}

	@Subscribe
	public void onLfsEvent(LfsEvent le)
	{
		if (le==null) return;

		switch(le.getType())
		{
		case HEARTBEAT:
			heartbeatCount++;
			// Checks capacity on every 240th heartbeat, e.g. at 240 and 480.
			if (heartbeatCount % 240 == 0) // check every 240 heartbeats
				checkCapacity();
			break;

		case ADMIN_DB_GEN:
			storeHostNames = ServerConfig.getInstance().isRepoHosts();
			break;
		}
	}

	private void signalRecovery()
	{
		logger.info("signalling recovery");
		EventBus.getInstance().post(LfsEvent.databaseRecoveryRequest());
	}

	// -----------------------------------------------------------------------
	//     Recovery implementation
	// -----------------------------------------------------------------------

	@Override
	public void pause()
	{
		// A recovery pause fully stops the perspective, closing its session and dropping the
		// cached hashes.
		stop();
	}

	@Override
	public void finishRecovery(boolean success)
	{
		// Only a successful recovery restarts it; after a failed one the perspective remains
		// stopped.
		if (success)
			try{start();}catch(Exception mex){logger.fatal("repo failed to initialize after recovery", mex);}
	}

	@Override
	public boolean accepts(LogEvent e)
	{
		// Events without a domain name are never stored in the repository.
		return initialized && (e.getDomainName() != null);
	}

	// ----------------------------------------------------------------------
	//    Perspective Implementation
	// ----------------------------------------------------------------------

	@Override
	public synchronized List getEntries()
	{
		ArrayList list = new ArrayList();

		if (!initialized)
			return list;

		try
		{
			lookupQuery.setString(0,"%");
			lookupQuery.setString(1,"%");
			lookupQuery.setString(2,"%");

			// A cap of zero or less returns all rows; otherwise the result is limited to the cap.
			int limit = ServerConfig.getInstance().getRepoCap();

			if (limit > 0)
				lookupQuery.setMaxResults(limit);

			session.beginTransaction();

			return lookupQuery.list();
		}
		catch(Exception mex)
		{
			logger.error("getRepositoryData", mex);
			signalRecovery();
			return list;
		}
		finally
		{
			// The transaction opened above is committed on every path, including the error path.
			try{session.getTransaction().commit();}catch(Exception e){logger.error(e.getMessage(), e);}
		}
	}

	@Override
	public synchronized InputStream openStream(Authorization user)
	{
		if (!initialized)
			return null;

		logger.info("getting repo stream");
		// The single permit is drained so acquire() below blocks until some thread releases a
		// permit; the semaphore is passed only to the writer thread.
		Semaphore sem = new Semaphore(1);
		PipedInputStream pipe = new PipedInputStream();

		sem.drainPermits();
		new Thread(new RepositoryStreamWriter(this, pipe, user, sem)).start();
		// An interrupt is ignored and the pipe is returned anyway.
		try{sem.acquire();}catch(InterruptedException e){/*NO-OP*/ }
		return pipe;
	}

	@Override
	public synchronized List getDomainNames()
	{
		return queryDistinct(EventAttribute.domainName);
	}

	@Override
	public synchronized List getHostNames()
	{
		// With host names not stored, every entry has a blank host, so an empty list is returned
		// without querying.
		if (!storeHostNames)
			return Lists.newArrayList();

		return queryDistinct(EventAttribute.hostName);
	}

	@Override
	public synchronized List getLoggerNames()
	{
		return queryDistinct(EventAttribute.loggerName);
	}

	@Override
	public synchronized List getExceptionLoggerNames()
	{
		List list = Lists.newArrayList();
		if (!initialized)
			return list;
		// Reads logger names of entries whose domain is the marker "_LFS_EXCEPTION_";
		// queryDistinct() drops that marker from the domain lists.
		Criteria c=session.createCriteria(RepositoryEntryVO.class)
				.add(Restrictions.eq(EventAttribute.domainName.name(), "_LFS_EXCEPTION_"));
		c.setProjection(Projections.distinct(Projections.property(EventAttribute.loggerName.name())));
		ScrollableResults sr=c.scroll(ScrollMode.FORWARD_ONLY);
		try
		{
			while (sr.next())
				list.add(sr.get()[0].toString());
		}
		finally
		{
			sr.close();
		}
		return list;
	}

	/* (non-Javadoc)
	 * @see com.braterio.logfaces.server.c.Perspective2#clear(boolean)
	 */
	@Override
	public synchronized void clear(boolean full)
	{
	    // The in-memory hashes and session cache are always dropped, so later events are checked
	    // against the table again by insertEntry().
	    entryHashes.clear();
	    try
            {
                session.clear();
            }
            catch(Exception e)
            {
                // ignore
            }

	    // A partial clear leaves the table untouched; a full clear deletes every row through a
	    // plain JDBC statement under the database lock.
	    if (!full) return;

		Transaction tx = null;
		try
		{
			databaseLock.acquire();
			tx = session.beginTransaction();

			Statement stmt = session.connection().createStatement();
			try
			{
				stmt.execute("delete from lfs_repo");
			}
			finally
			{
				stmt.close();
			}

			tx.commit();
			logger.info("repository cleared");
		}
		catch(Exception e)
		{
			logger.warn("problem clearing repository", e);
			if (tx != null)
			{
				try{tx.rollback();}catch(Exception e1){logger.warn(e1.getMessage());}
			}
			signalRecovery();
		}
		finally
		{
			databaseLock.release();
		}
	}

	@Override
	synchronized public void enqueue(LogEvent e)
	{
		if (!initialized) return;

		RepositoryEntryVO mainEntry = mapper.mapRepositoryEntry(new RepositoryEntryVO(e));
		RepositoryEntryVO exEntry = null;

		// skip entries already known
		if (entryHashes.contains(mainEntry.hashCode(storeHostNames)))
			mainEntry=null;

		// Only LoggingEventVO instances carry an exception class; a non-blank one yields a second
		// entry, skipped as well if already known.
		if (e instanceof LoggingEventVO)
		{
			String value = ((LoggingEventVO)e).getExceptionClass();
			if (!StringUtils.isBlank(value))
			{
				exEntry = mapper.mapRepositoryEntry(new RepositoryEntryVO(value));
				if (entryHashes.contains(exEntry.hashCode(storeHostNames)))
					exEntry = null;
			}
		}

		// Nothing new to store, so no lock or transaction is taken.
		if (mainEntry == null && exEntry == null)
			return;

		Transaction tx = null;

		try
		{
			// Both entries are inserted in one transaction; a failure rolls back both and requests
			// recovery.
			databaseLock.acquire();
			tx = session.beginTransaction();
			insertEntry(mainEntry);
			insertEntry(exEntry);
			tx.commit();
		}
		catch(Throwable mex)
		{
			logger.warn("repo dispatch failed", mex);

			if (tx != null)
			{
				try{tx.rollback();}catch(Exception e1){logger.warn(e1.getMessage());}
			}
			signalRecovery();
		}
		finally
		{
			databaseLock.release();
		}
	}

	// used by Perspective2 interface
	@Override
	public void dispatch(LogEvent e){enqueue(e);}

	protected void insertEntry(RepositoryEntryVO entry)
	{
		if (entry==null) return;

		// Blanking the host makes combinations that differ only by host collapse into a single
		// row.
		if (!storeHostNames)
			entry.setHostName("");

		Query exactQuery = session.createQuery("from RepositoryEntryVO"
				+ " where domainName = ? and hostName = ? and loggerName = ?");
		exactQuery.setString(0, entry.getDomainName());
		exactQuery.setString(1, entry.getHostName());
		exactQuery.setString(2, entry.getLoggerName());

		// The exact-match query guards against duplicates that the hash set does not know about,
		// such as after clear(false).
		if (exactQuery.list().size() == 0)
		{
			session.save(entry);
			entryHashes.add(entry.hashCode(storeHostNames));

			if (logger.isTraceEnabled())
				logger.trace("inserted " + entry);
		}

		// Writes immediately and empties the session cache on every call, so the session does not
		// accumulate entities.
		session.flush();
		session.clear();
	}

	protected List queryDistinct(EventAttribute prop)
	{
		List data = Lists.newArrayList();
		Transaction tx = null;
		Object[] arr;

		try
		{
			tx=session.beginTransaction();
            Criteria c=session.createCriteria(RepositoryEntryVO.class);
            c.setProjection(Projections.distinct(Projections.property(prop.name())));
            ScrollableResults sr=c.scroll(ScrollMode.FORWARD_ONLY);

            while (sr.next())
            {
            	arr = sr.get();
            	// Null and empty values are skipped, as is the exception marker domain.
            	if (arr != null && arr.length != 0 && arr[0] != null && !arr[0].toString().isEmpty())
            	{
            		if (!"_LFS_EXCEPTION_".equals(arr[0].toString()))
            			data.add(arr[0].toString());
                }
            }

            sr.close();
            logger.info(String.format("served %d %s entries", data.size(), prop.name()));
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		finally
		{
			try{tx.commit();}catch(Exception e){logger.error(e.getMessage(), e);}
		}
        return data;
	}

	protected synchronized long countEntries()
	{
		try
		{
			databaseLock.acquire();
			// Returns -1 when counting fails.
			return (Long)session.createQuery("select count(*) from RepositoryEntryVO").uniqueResult();
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			databaseLock.release();
		}
		return -1;
	}

	protected void checkCapacity()
	{
		int cap = ServerConfig.getInstance().getRepoCap();
		// A cap of zero or less disables the check.
		if (cap <= 0) return;

		long count = countEntries();

		// Reaching the cap exactly counts, e.g. a cap of 10000 with 10000 rows is flagged; a
		// failed count of -1 never triggers it.
		if (count >= cap)
		{
			logger.warn(String.format("repo size of %d reached configured threshold of %d records", count, cap));
			RecentErrors.getInstance().setError(ErrorType.DB_REPO_CAPPED);
		}
	}
}
