/*
 * Reads log events from the Hibernate-backed store in two ways: a paged, forward-only cursor, and
 * a one-pass statistics scan. queryPage parses the request, opens a scrolling cursor through
 * openCursor and returns the first page. Later pages come from repeated getFieldNames calls. Those
 * calls share the session, scroll results, buffer, limit and exhausted flag that queryPage sets
 * up, so queryPage must run first. query and getValue2 each open and close their own stateless
 * session instead. export hands the work to a StreamFeeder on a new thread and returns the reading
 * end of a pipe.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.stats.StatAccumulator;
import com.braterio.logfaces.server.stats.StatFactory;
import com.braterio.logfaces.server.util.RestartingStopWatch;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.criterion.ProjectionList;

public class HibernateEventCursor implements EventDataSource
{
	static Logger LOG = LogManager.getLogger(HibernateEventCursor.class.getName());
	/**
	 * Times the phases of the current query; the phases are printed when the cursor or the
	 * distribution query ends.
	 */
	RestartingStopWatch stopwatch = new RestartingStopWatch("EmbeddedCrawler");
	Session session;
	QueryParams query;
	/**
	 * Forward-only rows of the open paged query; closeCursor sets it back to null.
	 */
	ScrollableResults scrollResults;
	private String name;
	private Criteria criteria;
	private int batchSize;
	private int limit;
	/**
	 * Set when the scroll runs out of rows; after that getFieldNames returns null and isEmpty
	 * reports true.
	 */
	private boolean exhausted;
	/**
	 * getFieldNames clears this same list and returns it, so a caller must finish with one page
	 * before asking for the next.
	 */
	private List buffer;
	/**
	 * When null, no access check is made and every row passes.
	 */
	Authorization filter;

	public HibernateEventCursor(String name)
	{
		this.name = name;
	}

	@Override
	public synchronized List queryPage(Map params, int pageSize, int defaultLimit)
	{
		// Page size and limit come from params, with the caller's values as fallback; a limit of
		// -1 means no cap, as getFieldNames checks.
		query = new QueryParams(params);
		batchSize = query.getPageSize(pageSize);
		limit = query.getLimitOrDefault(defaultLimit);
		exhausted = false;
		buffer = Lists.newArrayList();
		LOG.info(String.format("%s query starts", name));
		// getFieldNames reads from scrollResults, so the cursor has to be open before the first
		// page is fetched.
		openCursor();
		stopwatch.start("fetch");
		// The first page is fetched right away; it is null when no event in the first batch passes
		// the filter, even if more rows remain.
		return getFieldNames();
	}

	@Override
	@SneakyThrows
	public synchronized List query(Map params)
	{
		query = new QueryParams(params);
		// Only categories for which StatFactory can build an accumulator are accepted.
		StatAccumulator acc = StatFactory.create(query);
		if (acc == null)
		{
			throw new Exception("stat category not supported");
		}
		stopwatch.start("distribution count");
		StatelessSession session = null;
		ScrollableResults resultSet = null;
		try
		{
			DerbyDatabaseHandler db = (DerbyDatabaseHandler) DatabaseManager2.getInstance().getStorage();
			session = db.openStatelessSession();
			session.connection().setAutoCommit(false);

			criteria = session.createCriteria(CriteriaBuilder.create(query));
			// The limit argument is -1, the value this class uses elsewhere for no cap.
			CriteriaBuilder.apply(criteria, query, -1);
			ProjectionList fields = QueryUtils.addProjections(acc, criteria, filter);

			DatabaseLock.getInstance().acquire();
			resultSet = criteria.scroll(ScrollMode.FORWARD_ONLY);
			while (resultSet.next())
			{
				DBObject event = QueryUtils.toDocument(resultSet.get(), fields);
				// An unrestricted filter skips the per-row check.
				if (filter != null && !filter.isUnrestricted())
				{
					if (!filter.isDbObjectAllowed(event))
					{
						continue;
					}
				}
				acc.add(event);
			}
			return acc.getEntries();
		}
		catch (Throwable e)
		{
			// The error is logged and rethrown; @SneakyThrows lets checked throwables pass through
			// a signature that declares none.
			LOG.error("failed to start scroller: " + e.getMessage());
			throw e;
		}
		finally
		{
			if (resultSet != null)
			{
				resultSet.close();
			}
			if (session != null)
			{
				session.close();
			}
			// Release, close and timing all sit in finally, so they run when the scan fails as
			// well.
			DatabaseLock.getInstance().release();
			stopwatch.stop();
			LOG.info(String.format("%s query distribution%n%s", name, stopwatch.prettyPrint()));
		}
	}

	@Override
	@SneakyThrows
	public InputStream export(Map params)
	{
		query = new QueryParams(params);
		exhausted = false;
		limit = query.getLimitOrDefault(-1);
		LOG.info(String.format("turbo query starts %s - %s", query.getFromTimeString(), query.getToTimeString()));
		PipedInputStream in = new PipedInputStream();
		PipedOutputStream out = new PipedOutputStream(in);
		// StreamFeeder writes into out on its own thread, because a piped stream's writer and
		// reader on one thread can deadlock.
		Thread feederThread = new Thread(new StreamFeeder(this, out));
		feederThread.start();
		return in;
	}

	@Override
	@SneakyThrows
	public Object getValue2(Object pk, String property)
	{
		StatelessSession session = null;
		ScrollableResults resultSet = null;
		try
		{
			DerbyDatabaseHandler db = (DerbyDatabaseHandler) DatabaseManager2.getInstance().getStorage();
			session = db.openStatelessSession();
			session.connection().setAutoCommit(false);
			DatabaseLock.getInstance().acquire();
			// pk is parsed as a long from its string form, so a non-numeric key throws
			// NumberFormatException, which is logged and rethrown.
			resultSet = CriteriaBuilder.byId(session, Long.parseLong(pk.toString()), property).scroll(ScrollMode.FORWARD_ONLY);
			resultSet.next();
			// Only the first column of the first row is returned.
			return resultSet.get(0);
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			if (resultSet != null)
			{
				resultSet.close();
			}
			if (session != null)
			{
				session.close();
			}
			DatabaseLock.getInstance().release();
		}
	}

	@Override
	public synchronized int count()
	{
		return 0;
	}

	@Override
	public synchronized List getFieldNames()
	{
		// Once the scroll has run out there are no more pages.
		if (exhausted)
		{
			return null;
		}
		// Each page runs in its own transaction, which is committed after the session is flushed
		// and cleared.
		session.beginTransaction();
		buffer.clear();
		int fillSize = batchSize;
		// A limit smaller than the batch shrinks the page: batchSize 200 with limit 50 gives
		// fillSize 50.
		if (limit != -1 && limit < batchSize)
		{
			fillSize = limit;
		}
		// Events rejected by the filter don't count toward fillSize, so one page may scan more
		// rows than it returns.
		while (buffer.size() < fillSize)
		{
			if (!scrollResults.next())
			{
				exhausted = true;
				break;
			}

			Object entity2 = scrollResults.get(0);
			EventEntity event = (EventEntity) entity2;
			LogEvent logEvent = event.toEvent();
			// Each entity is evicted once converted, so the session does not keep every scanned
			// row.
			session.evict(event);
			if (filter != null)
			{
				if (!filter.isEventAllowed(logEvent))
				{
					continue;
				}
			}
			buffer.add(logEvent);
		}
		session.flush();
		session.clear();
		session.getTransaction().commit();
		// Callers such as LogEventExporter.export treat null as the end of data, even when only
		// the filter emptied the page.
		if (buffer.isEmpty())
		{
			return null;
		}
		return buffer;
	}

	@Override
	@SneakyThrows
	public synchronized List getColumnNames()
	{
		// Only forward reading is supported; this method and the two below always throw.
		throw new Exception("backward scrolling not supported");
	}

	@Override
	@SneakyThrows
	public synchronized List getTopValues(int i)
	{
		throw new Exception("backward scrolling not supported");
	}

	@Override
	@SneakyThrows
	public synchronized List getSummary()
	{
		throw new Exception("backward scrolling not supported");
	}

	final void openCursor()
	{
		// A cursor left from an earlier query is closed first, so repeated queryPage calls on one
		// instance don't leave sessions open.
		closeCursorQuietly();
		try
		{
			stopwatch.start("execution");
			DerbyDatabaseHandler db = (DerbyDatabaseHandler) DatabaseManager2.getInstance().getStorage();
			// A regular Session is used, not a stateless one; it stays open across pages until
			// closeCursor.
			session = db.openSession();

			criteria = session.createCriteria(CriteriaBuilder.create(query));
			CriteriaBuilder.apply(criteria, query, limit);
			LOG.trace(criteria.toString());

			// The lock covers only the opening of the scroll; finally releases it before any row
			// is read.
			DatabaseLock.getInstance().acquire();

			scrollResults = criteria.scroll(ScrollMode.FORWARD_ONLY);
		}
		catch (Throwable e)
		{
			LOG.error(e.getMessage(), e);
			// On failure the partly opened session is closed before the exception propagates.
			closeCursorQuietly();
			throw e;
		}
		finally
		{
			DatabaseLock.getInstance().release();
			stopwatch.stop();
		}
	}

	private synchronized void closeCursor(Writer writer)
	{
		// session doubles as the open flag; nulling both fields below makes a second close a
		// no-op.
		if (session != null)
		{
			QueryUtils.closeQuietly(session, scrollResults, writer);
			stopwatch.stop();
			LOG.info(String.format("%s query ends%n%s", name, stopwatch.prettyPrint()));
			session = null;
			scrollResults = null;
		}
	}

	private synchronized void closeCursorQuietly()
	{
		closeCursor(null);
	}

	@Override
	public void reset()
	{
		// Ends the paged query; LogEventExporter calls this in finally.
		closeCursorQuietly();
	}

	@Override
	public void setAccessFilter(Authorization filter)
	{
		this.filter = filter;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean isEmpty()
	{
		// False until a page read runs out of rows, including before any query.
		return exhausted;
	}
}
