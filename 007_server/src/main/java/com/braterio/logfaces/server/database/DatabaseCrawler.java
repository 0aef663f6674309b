/*
 * Reads log events out of the relational store through Hibernate stateless sessions, in three
 * modes: paged forward scrolling, a one-shot statistics scan, and a piped export stream. queryPage
 * stores the conditions and page bounds, opens a forward-only cursor through startScroller and
 * returns the first page. Later getFieldNames calls continue on that same cursor until it runs
 * dry. The session, criteria, cursor, buffer and exhausted flag are shared instance state, so
 * queryPage and query close any earlier cursor first, and reset releases it. When transactional is
 * set, each database step runs inside its own begin/commit pair.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.stats.StatAccumulator;
import com.braterio.logfaces.server.stats.StatFactory;
import com.braterio.logfaces.server.util.RestartingStopWatch;
import com.braterio.logfaces.server.util.Util;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.StatelessSession;
import org.hibernate.criterion.ProjectionList;

public class DatabaseCrawler implements EventDataSource {

	static Logger log = LogManager.getLogger(DatabaseCrawler.class.getName());

	RestartingStopWatch timer = new RestartingStopWatch("StatelessCrawler");

	StatelessSession statelessSession;
	QueryParams params;
	/**
	 * Forward-only cursor opened by startScroller (or by query) and advanced by getFieldNames;
	 * writeTo sets it back to null after closing it.
	 */
	ScrollableResults results;
	private String name;
	private Criteria criteria;
	private int fetchSize;
	private int limit;
	/**
	 * Set when the cursor has no more rows; isEmpty reports it, and getFieldNames then returns
	 * null without touching the cursor.
	 */
	private boolean exhausted;
	boolean transactional;
	/**
	 * A single list reused for every page: getFieldNames clears and refills it, so a page returned
	 * earlier changes when the next one is fetched.
	 */
	private List buffer;
	/**
	 * Optional access filter; when null, every row is passed through.
	 */
	Authorization filter;


	public DatabaseCrawler(String name) {
		this.name = name;
	}

	public DatabaseCrawler(String name, boolean trx) {
		this.name = name;
		transactional = trx;
	}

	@Override
	public void setAccessFilter(Authorization filter) {
		this.filter = filter;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public synchronized List queryPage(Map conditions, int pageSize, int limit) {
		this.params = new QueryParams(conditions);
		fetchSize = params.getPageSize(pageSize);
		this.limit = params.getLimitOrDefault(limit);
		exhausted = false;
		// The buffer must exist before getFieldNames runs below, because getFieldNames clears it
		// first.
		buffer = Lists.newArrayList();

		log.info(String.format("query starts %s %s", Util.formatTimestamp(params.getFromTime()),
				Util.formatTimestamp(params.getToTime())));

		startScroller();

		// Starts the fetch phase of the timer; writeTo stops it and logs all phases when the
		// cursor is closed.
		timer.start("fetch");

		return getFieldNames();
	}

	@Override
	public synchronized List query(Map conditions) {
		try {
			// Closes any paged cursor first, because this method reuses the shared session and
			// results fields.
			closeScroller();
			this.params = new QueryParams(conditions);

			StatAccumulator accu = StatFactory.create(params);
			if (accu == null) {
				throw new Exception("stat category not supported");
			}

			statelessSession = ((DerbyDatabaseHandler) DatabaseManager2.getInstance().getStorage()).openStatelessSession();

			criteria = statelessSession.createCriteria(CriteriaBuilder.entityClass(params));
			// Here -1 is passed where startScroller passes the page limit, so no row limit is
			// applied and every matching row reaches the accumulator.
			CriteriaBuilder.addRestrictions(criteria, params, -1);
			ProjectionList list = QueryUtils.addProjections(accu, criteria, filter);

			try {

				if (transactional) {
					statelessSession.beginTransaction();
				}

				results = criteria.scroll(ScrollMode.FORWARD_ONLY);

				while (results.next()) {

					DBObject object = QueryUtils.toDocument(results.get(), list);

					// An unrestricted filter skips the per-document check; a restricted filter
					// drops the documents it does not allow.
					if (filter != null && !filter.isUnrestricted() && !filter.isDbObjectAllowed(object)) {
						continue;
					}

					accu.add(object);
				}
				return accu.stats();

			} catch (Throwable t) {
				log.error("failed to start scroller: " + t.getMessage());
				throw t;

			} finally {

				// This commit also runs after a failure, before the cursor and the session are
				// closed.
				if (transactional) {
					statelessSession.getTransaction().commit();
				}
				if (results != null) {
					results.close();
				}
				if (statelessSession != null) {
					statelessSession.close();
				}

				timer.stop();
				log.info(String.format("%s query distribution%n%s", name, timer.prettyPrint()));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public InputStream export(Map conditions) {
		try {
			this.params = new QueryParams(conditions);
			exhausted = false;
			this.limit = params.getLimitOrDefault(-1);

			log.info(String.format("turbo query starts %s - %s", params.getFromTimeString(), params.getToTimeString()));

			PipedInputStream pis = new PipedInputStream();
			PipedOutputStream pos = new PipedOutputStream(pis);

			new Thread(new TurboWriter(this, pos)).start();
			return pis;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * reads a single field value of the event with the given id
	 */
	@Override
	public Object getValue2(Object id, String fieldName) {

		StatelessSession session = null;
		ScrollableResults results = null;
		Object o = null;

		session = ((DerbyDatabaseHandler) DatabaseManager2.getInstance().getStorage()).openStatelessSession();

		try {

			if (transactional) {
				session.beginTransaction();
			}

			// The id is taken from its string form and parsed as a long, so an id that is not
			// numeric fails with NumberFormatException.
			results = CriteriaBuilder.valueCriteria(session, Long.parseLong(id.toString()), fieldName).scroll(ScrollMode.FORWARD_ONLY);
			// Only the first row is read; its column 0 is the single field that valueCriteria
			// selects, and the finally block closes everything after the value has been taken.
			results.next();
			return results.get(0);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;

		} finally {

			if (transactional) {
				session.getTransaction().commit();
			}
			if (results != null) {
				results.close();
			}
			if (session != null) {
				session.close();
			}
		}
	}

	@Override
	public synchronized int count() {
		return 0;
	}

	@Override
	public synchronized List getFieldNames() {

		if (exhausted) {
			return null;
		}

		buffer.clear();

		int max = fetchSize;
		if (limit != -1 && limit < fetchSize) {
			max = limit;
		}

		if (transactional) {
			statelessSession.beginTransaction();
		}

		while (buffer.size() < max) {

			if (!results.next()) {
				exhausted = true;
				break;
			}
			// Column 0 holds the mapped entity, which is converted into the LogEvent form that the
			// filter and the callers work with.
			LogEvent e = ((EventEntity) results.get(0)).toEvent();

			if (filter != null && !filter.isEventAllowed(e)) {
				continue;
			}

			buffer.add(e);
		}

		if (transactional) {
			statelessSession.getTransaction().commit();
		}

		// The filter can reject every remaining row, so an empty page is reported as null instead
		// of an empty list.
		if (buffer.isEmpty()) {
			return null;
		}

		return buffer;

	}

	@Override
	public boolean isEmpty() {
		return exhausted;
	}

	@Override
	public synchronized List getColumnNames() {
		try {
			throw new Exception("backward scrolling not supported");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public synchronized List getTopValues(int col) {
		try {
			throw new Exception("backward scrolling not supported");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public synchronized List getSummary() {
		try {
			throw new Exception("backward scrolling not supported");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Opens a new stateless session and forward-only cursor for the current params and limit,
	 * after closing any previous one. On failure the partly opened resources are closed and the
	 * error is rethrown. An error from the commit in finally is only logged, so it does not
	 * replace the original error.
	 */
	final void startScroller() {

		closeScroller();

		try {

			// The execution phase covers building the criteria and opening the cursor.
			timer.start("execution");
			statelessSession = ((DerbyDatabaseHandler) DatabaseManager2.getInstance().getStorage()).openStatelessSession();

			criteria = statelessSession.createCriteria(CriteriaBuilder.entityClass(params));
			CriteriaBuilder.addRestrictions(criteria, params, limit);

			log.trace(criteria.toString());

			if (transactional) {
				statelessSession.beginTransaction();
			}

			results = criteria.scroll(ScrollMode.FORWARD_ONLY);
			timer.stop();

		} catch (Throwable t) {
			log.error("failed to start scroller: " + t.getMessage());
			closeScroller();
			throw t;

		} finally {

			if (transactional) {
				try {
					statelessSession.getTransaction().commit();
				} catch (Exception e) {
					log.error("failed to start scroller: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Closes the session, the cursor and the writer quietly. If a session was open, it logs the
	 * timer and clears both fields, so the timer is logged once per session.
	 */
	private synchronized void writeTo(Writer writer) {

		QueryUtils.closeQuietly(statelessSession, results, writer);

		if (statelessSession != null) {
			timer.stop();
			log.info(String.format("%s query ends%n%s", name, timer.prettyPrint()));

			statelessSession = null;
			results = null;
		}
	}

	private synchronized void closeScroller() {
		// A null writer means that only the database resources are released.
		writeTo((Writer) null);
	}

	@Override
	public void reset() {
		closeScroller();
	}

	// lets checked exceptions pass through methods that do not declare them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
