/*
 * Holds one client's server-side state: a session id taken from a shared counter, the access role,
 * the live perspectives keyed by perspective id, the open database cursors keyed by query id, and
 * the pin alerts raised by other sessions. The constructor registers the session on the event bus
 * and close() unregisters it. onEvent fills the pending alert map and listAlerts drains it, while
 * addPin and removePin post events tagged with this session's id so that only other sessions queue
 * an alert. Paged queries follow a fixed order: beginQuery opens and registers a cursor, the count
 * and navigation calls reuse it by id, and endQuery closes and drops it.
 */
package com.braterio.logfaces.server;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.access.AnonymousAccess;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.edition.NodePerspective;
import com.braterio.logfaces.server.edition.PairingManager;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.DatabaseWriter;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.perspective.AbstractPerspective;
import com.braterio.logfaces.server.perspective.FilePerspective;
import com.braterio.logfaces.server.perspective.EventQueue;
import com.braterio.logfaces.server.database.DataImporter;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.QueryRunner;
import com.braterio.logfaces.server.database.EventCursor;
import com.braterio.logfaces.server.trigger.AlertManager;
import com.braterio.logfaces.server.jobs.DeleteFileJob;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.EventSinkImpl;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.vo.AlertVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Client session holding the access role of the logged user, its live perspectives
 * and its open database query cursors.
 * <p>
 * It is registered on event bus and collects pin update alerts from other sessions.
 * Collected alerts are passed to the caller on list alerts request.
 */
public class ClientSession {
	private String sessionId;
	/**
	 * Shared by every session and only incremented under the class lock in the constructor, so the
	 * first session gets "sid-1", the next "sid-2", and so on.
	 */
	private static long sessionCounter = 0L;
	private static final Logger log = LogManager.getLogger(ClientSession.class.getName());
	private ErrorReporter errorReporter = ErrorReporter.getInstance();
	/**
	 * Perspective id to perspective, whether an EventQueue, a NodePerspective or a
	 * FilePerspective, all in one tree map, so listPerspectives returns the ids in sorted string
	 * order.
	 */
	private Map perspectives;
	/**
	 * Query id to the EventCursor opened by beginQuery; the entry stays until endQuery, a later
	 * beginQuery with the same id, or close.
	 */
	private Map crawlers;
	/**
	 * Alert id to AlertVO; onEvent adds entries and listAlerts drains them, each holding the map's
	 * own lock while doing so.
	 */
	private Map pendingAlerts;
	private DatabaseManager databaseManager = DatabaseManager.getInstance();
	/**
	 * Wall-clock milliseconds of the latest touch(); written and read only through synchronized
	 * methods.
	 */
	private long lastAccess;
	private AccessFilter role;
	private String token;

	/**
	 * Creates a new instance given logged user access role.
	 * 
	 * @param role logged user role
	 */
	public ClientSession(AccessFilter role) {
		// The class lock makes concurrent constructors produce distinct ids.
		synchronized (ClientSession.class) {
			sessionId = String.format("sid-%d", ++sessionCounter);
		}
		perspectives = Maps.newTreeMap();
		crawlers = Maps.newTreeMap();
		pendingAlerts = Maps.newTreeMap();

		// A null role falls back to AnonymousAccess, so toString and the access filters handed to
		// perspectives and cursors have a role from the start.
		this.role = role != null ? role : new AnonymousAccess();
		// Registering here is what lets onEvent receive bus events; close() must undo it.
		EventBus.getInstance().register(this);
		touch();
	}

	/**
	 * Stops every perspective and then closes every cursor. The first failure ends both loops and
	 * is only logged as a warning, while unregistering from the bus happens either way.
	 */
	public void close() {
		try {
			for (AbstractPerspective s : (Collection<AbstractPerspective>)perspectives.values())
				s.stop();
			for (EventCursor c : (Collection<EventCursor>)crawlers.values())
				c.close();
		}
		catch (Exception ex) {
			log.warn(this + ": problematic termination: " + ex.getMessage());
		}
		finally {
			EventBus.getInstance().unregister(this);
		}
	}

	public String toString() {
		return String.format("%s (%s)", sessionId, role.getName());
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Queues a pin alert only for PINS events whose context is another session's id; addPin and
	 * removePin post this session's own id as context, so the session that made the change gets no
	 * alert for it.
	 */
	@Subscribe
	public void onEvent(LfsEvent event) {
		if (event != null && event.is(LfsEventType.PINS) && ! sessionId.equals(event.getContext())) {
			AlertVO a = AlertVO.pin("pin update");
			synchronized (pendingAlerts) {
				pendingAlerts.put(a.getId(), a);
			}
		}
	}

	/**
	 * Return all node perspectives of this session.
	 */
	public Collection getChartPerspectives() {
		// Returns a new list holding only the NodePerspective instances, so callers can change it
		// without touching the map.
		Collection c = new ArrayList();
		for (AbstractPerspective p : (Collection<AbstractPerspective>)perspectives.values())
			if (p instanceof NodePerspective)
				c.add(p);
		return c;
	}

	/**
	 * Resumes a stored perspective. A null or unknown id raises a RemoteException, which rethrow
	 * passes on without declaring it.
	 */
	public void activatePerspective2(String pid) {
		try {
			log.info(String.format("%s activatePerspective(%s)", this, pid));
			touch();

			if (pid == null)
				throw new RemoteException("null argument is not allowed");
			AbstractPerspective p = (AbstractPerspective) perspectives.get(pid);
			if (p == null)
				throw new RemoteException("perspective not found");
			p.resume();
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Pauses a stored perspective, with the same checks on the id as activatePerspective2.
	 */
	public void deactivatePerspective2(String pid) {
		try {
			log.info(String.format("%s deactivatePerspective(%s)", this, pid));
			touch();

			if (pid == null)
				throw new RemoteException("null argument is not allowed");
			AbstractPerspective p = (AbstractPerspective) perspectives.get(pid);
			if (p == null)
				throw new RemoteException("perspective not found");
			p.pause();
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Return live events from perspective queue.
	 * <p>
	 * @param pid
	 *        perspective identifier
	 * @param lastSeenEventTs
	 *        last seen event time-stamp
	 */
	public List fetchEvents(String pid, long lastSeenEventTs) throws RemoteException {
		// The id must name an EventQueue; poll receives the caller's last seen time-stamp.
		touch();
		if (pid == null)
			throw new RemoteException("null argument is not allowed");
		EventQueue p = (EventQueue) perspectives.get(pid);
		if (p == null)
			throw new RemoteException("perspective not found");
		return p.poll(lastSeenEventTs);
	}

	/**
	 * The id must name a FilePerspective, as created by setupCounter2; lastSeen is passed through
	 * to snapshotCounters.
	 */
	public Map fetchCounters(String pid, long lastSeen) throws RemoteException {
		touch();
		if (pid == null)
			throw new RemoteException("null argument is not allowed");
		FilePerspective p = (FilePerspective) perspectives.get(pid);
		if (p == null)
			throw new RemoteException("perspective not found");
		return p.snapshotCounters(lastSeen);
	}

	/**
	 * Resets the counters of a FilePerspective that setupCounter2 created.
	 */
	public void resetCounters2(String pid) {
		try {
			log.info(String.format("%s resetCounters(%s)", this, pid));
			touch();

			if (pid == null)
				throw new RemoteException("null argument is not allowed");
			FilePerspective p = (FilePerspective) perspectives.get(pid);
			if (p == null)
				throw new RemoteException("perspective not found");
			p.reset();
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Return list of initialized perspectives.
	 * @return perspective identifier list
	 */
	public List listPerspectives() {
		touch();
		// Copies the keys, so the returned list does not follow later changes to the map.
		return new ArrayList<>(perspectives.keySet());
	}

	/**
	 * Removes the perspective before stopping it; an unknown id is ignored without error.
	 */
	public void removePerspective2(String pid) {
		try {
			log.info(String.format("%s removePerspective(%s)", this, pid));
			touch();

			if (pid == null)
				throw new RemoteException("null argument is not allowed");
			AbstractPerspective p = (AbstractPerspective) perspectives.remove(pid);
			if (p != null)
				p.stop();
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * An existing perspective gets the new filter in place; otherwise createPerspective builds one
	 * and stores it. A creation failure is logged and wrapped in a RemoteException.
	 */
	public void setupPerspective2(String pid, CriteriaFilter f) {
		try {
			log.info(String.format("%s setupPerspective(%s)", this, pid));
			touch();

			if (pid == null || f == null)
				throw new RemoteException("null argument is not allowed");
			AbstractPerspective p = (AbstractPerspective) perspectives.get(pid);
			if (p != null)
				p.setFilter(f);
			else {
				try {
					p = createPerspective(pid, f);
					perspectives.put(pid, p);
				}
				catch (Exception ex) {
					log.error("setupPerspective failed", ex);
					throw new RemoteException("failed to create perspective", ex);
				}
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Create new perspective instance depending on paired node availability. Without
	 * paired nodes an EventQueue is returned, otherwise a started NodePerspective.
	 */
	protected AbstractPerspective createPerspective(String pid, CriteriaFilter filter) {
		// The pairing state decides the type: a NodePerspective is started with start4 before it
		// is returned, while an EventQueue is returned without any start call.
		if (PairingManager.getInstance().hasPairs()) {
			AbstractPerspective p = new NodePerspective(pid, filter, role);
			p.start4();
			return p;
		}
		else
			return new EventQueue(pid, filter, role);
	}

	/**
	 * Creates and stores a FilePerspective for a new counter id, or hands new filters to the
	 * existing one, and returns it either way.
	 */
	public AbstractPerspective setupCounter2(final String cid, Map filters) {
		try {
			log.info(String.format("%s setupCounter(%s)", this, cid));
			touch();
			if (cid == null || filters == null)
				throw new RemoteException("null argument is not allowed");
			FilePerspective p = (FilePerspective) perspectives.get(cid);
			if (p == null) {
				p = new FilePerspective(cid, filters, role);
				perspectives.put(cid, p);
			}
			else
				p.updateFilters(filters);
			return p;
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	public List getCounterEvents2(final String cid, int max) {
		try {
			log.info(String.format("%s getCounterEvents(%s)", this, cid));
			touch();

			// No null check is made on cid here; an id that is missing from the map raises a
			// RemoteException naming it.
			FilePerspective fp = (FilePerspective) perspectives.get(cid);
			if (fp == null)
				throw new RemoteException("no such counter perspective: " + cid);
			try {
				return fp.queryEvents(max);
			}
			catch (Exception ex) {
				// Only the message of the query failure is kept in the RemoteException.
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Opens a single-use cursor for this call, filtered by the session role, and does not store it
	 * in crawlers.
	 */
	public List queryDistribution(Map criteria) {
		try {
			log.info(String.format("%s queryDistribution", this));

			touch();

			// Checks that the database is available before any cursor is opened, as every
			// cursor-based call below does.
			if (!databaseManager.isAvailable())
				throw new RemoteException("database is down");

			try {
				EventCursor crawler = DatabaseManager.getInstance().openCursor(sessionId);
				crawler.setAccessFilter(role);
				return crawler.query(criteria);
			}
			catch (Exception ex) {
				log.error(this + " queryDistribution failed", ex);
				// A query failure is both reported through the error reporter and passed to the
				// caller.
				errorReporter.report(ErrorCode.DB_QUERY_FAILED);
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Starts a paged query: any cursor already under queId is closed first, then a new cursor
	 * filtered by the role is stored before the first page is read. For example, beginQuery("q1",
	 * c, 0, 50) returns the first page, and queryNext("q1") continues on that same cursor.
	 */
	public List beginQuery(String queId, Map criteria, int start, int limit) {
		try {
			log.info(String.format("%s queryBegin(%s)", this, queId));
			touch();
			if (!databaseManager.isAvailable())
				throw new RemoteException("database is down");
			try {
				EventCursor old = (EventCursor) crawlers.remove(queId);
				if (old != null)
					old.close();
				EventCursor p = DatabaseManager.getInstance().openCursor(sessionId);
				p.setAccessFilter(role);
				crawlers.put(queId, p);
				return p.queryPage(criteria, start, limit);
			}
			catch (Exception ex) {
				log.error(this + " queryBegin failed", ex);
				errorReporter.report(ErrorCode.DB_QUERY_FAILED);
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Returns the cursor's stream directly; the cursor is not stored in crawlers.
	 */
	public InputStream queryStream(String qid, Map criteria) {
		try {
			log.info(String.format("%s queryTurbo(%s)", this, qid));

			touch();

			if (!databaseManager.isAvailable())
				throw new RemoteException("database is down");

			try {
				EventCursor crawler = DatabaseManager.getInstance().openCursor(sessionId);
				crawler.setAccessFilter(role);
				return crawler.openStream(criteria);
			}
			catch (Exception ex) {
				log.error(this + " queryTurbo failed", ex);
				errorReporter.report(ErrorCode.DB_QUERY_FAILED);
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Reads the single field fld of the event eid through a single-use cursor filtered by the
	 * role.
	 */
	public Object queryOne(Object eid, String fld) {
		try {
			touch();
			if (!databaseManager.isAvailable())
				throw new RemoteException("database is down");
			try {
				EventCursor crawler = DatabaseManager.getInstance().openCursor(sessionId);
				crawler.setAccessFilter(role);
				return crawler.queryOne(eid, fld);
			}
			catch (Exception ex) {
				log.error(this + " queryOne failed", ex);
				errorReporter.report(ErrorCode.DB_QUERY_FAILED);
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Counts rows on the cursor that beginQuery registered under queId; without one it raises a
	 * RemoteException.
	 */
	public int queryCount2(String queId) {
		try {
			log.info(String.format("%s queryCount(%s)", this, queId));
			touch();

			if (!databaseManager.isAvailable())
				throw new RemoteException("database is down");
			EventCursor p = (EventCursor) crawlers.get(queId);
			if (p == null)
				throw new RemoteException(this + " crawler is not defined");
			try {
				return p.count();
			}
			catch (Exception ex) {
				log.error(this + " queryCount failed", ex);
				errorReporter.report(ErrorCode.DB_QUERY_FAILED);
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Returns the next batch from the registered cursor.
	 */
	public List queryNext(String queId) {
		try {
			touch();
			if (!databaseManager.isAvailable())
				throw new RemoteException("database is down");

			EventCursor p = (EventCursor) crawlers.get(queId);
			if (p == null)
				throw new RemoteException(this + " crowler is not defined");

			try {
				return p.nextBatch();
			}
			catch (Exception ex) {
				log.error(this + " queryNext failed", ex);
				errorReporter.report(ErrorCode.DB_QUERY_FAILED);
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Returns the previous page from the registered cursor.
	 */
	public List queryPrev(String queId) {
		try {
			touch();
			if (!databaseManager.isAvailable())
				throw new RemoteException("database is down");
			EventCursor p = (EventCursor) crawlers.get(queId);
			if (p == null)
				throw new RemoteException(this + " crawler is not defined");
			try {
				return p.previous();
			}
			catch (Exception ex) {
				log.error(this + " queryPrev failed", ex);
				errorReporter.report(ErrorCode.DB_QUERY_FAILED);
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Moves the registered cursor back to its start, with the page size limit.
	 */
	public List queryFirst(String queId, int limit) {
		try {
			touch();
			if (!databaseManager.isAvailable())
				throw new RemoteException("database is down");
			EventCursor p = (EventCursor) crawlers.get(queId);
			if (p == null)
				throw new RemoteException(this + " crawler is not defined");
			try {
				return p.first(limit);
			} catch (Exception ex) {
				log.error(this + " queryFirst failed", ex);
				errorReporter.report(ErrorCode.DB_QUERY_FAILED);
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Moves the registered cursor to its last page.
	 */
	public List queryLast(String queId) {
		try {
			touch();
			if (!databaseManager.isAvailable())
				throw new RemoteException("database is down");
			EventCursor p = (EventCursor) crawlers.get(queId);
			if (p == null)
				throw new RemoteException(this + " crawler is not defined");
			try {
				return p.last();
			}
			catch (Exception ex) {
				log.error(this + " queryLast failed", ex);
				errorReporter.report(ErrorCode.DB_QUERY_FAILED);
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * The finally block drops the map entry even if close fails. The two checks before it throw
	 * first, so while the database is reported down, the cursor stays registered.
	 */
	public void endQuery(String queId) {
		try {
			touch();
			if (!databaseManager.isAvailable())
				throw new RemoteException("database is down");
			EventCursor p = (EventCursor) crawlers.get(queId);
			if (p == null)
				throw new RemoteException(this + " crawler is not defined");
			try {
				p.close();
			}
			catch (Exception ex) {
				log.error(this + " queryEnd failed", ex);
				errorReporter.report(ErrorCode.DB_QUERY_FAILED);
				throw new RemoteException(ex.getMessage());
			}
			finally {
				crawlers.remove(queId);
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Import database events. Store events into database after preparing the importer.
	 */
	public void importData(List events) throws RemoteException {
		// Uses a new importer for each call, and initialize must run before importRecords. Any
		// failure is reported as DB_IMPORT_FAILED and wrapped; this call neither touches the
		// session nor applies the role.
		try {
			DataImporter importer = new DataImporter();
			importer.initialize();
			importer.importRecords(events);
		}
		catch (Exception ex) {
			errorReporter.report(ErrorCode.DB_IMPORT_FAILED);
			throw new RemoteException(ex.getMessage());
		}
	}

	public List getRepositoryData() {
		try {
			log.info(String.format("%s getRepositoryData", this));
			try {
				List l = DatabaseManager.getInstance().getRepository()
						.getRepositoryData();
				// The role is applied to the repository list before it is returned.
				role.apply(l);
				return l;
			}
			catch (Exception ex) {
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	public List getRepositoryHosts() {
		try {
			log.info(String.format("%s getRepositoryHosts", this));
			// Host names are returned without applying the role.
			try {
				return DatabaseManager.getInstance().getRepository()
						.getHostNames();
			}
			catch (Exception ex) {
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	public InputStream getRepositoryStream() {
		try {
			log.info(String.format("%s getRepositoryStream", this));
			try {
				// The repository stream is opened with the session role.
				return DatabaseManager.getInstance().getRepository()
						.openStream(role);
			}
			catch (Exception ex) {
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Remove selected entries from database repository.
	 * 
	 * @param entries
	 *        entries to remove
	 * @param removeFiles
	 *        remove data files as well
	 */
	public int removeRepositoryEntries2(List entries, boolean removeFiles) {
		// Delegates to the database cleaner and returns its count; a failure is reported as
		// DB_REPO_CLEAN_FAILED.
		try {
			log.info(String.format("%s removeRepositoryEntries(%d)", this,
					entries.size()));
			try {
				return databaseManager.getCleaner().removeEntries(entries,
						removeFiles);
			}
			catch (Exception ex) {
				errorReporter.report(ErrorCode.DB_REPO_CLEAN_FAILED);
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	public InputStream saveQueryToFile(Map params, String fileFormat) {
		try {
			// Uses two temporary files: f receives the query output, and zip receives f packed
			// into an archive.
			File f = MiscUtils.tempFile();
			File zip = MiscUtils.tempFile();
			try {
				DatabaseWriter writer = new EventSinkImpl();
				// The sink writes to f in the requested format; the QueryRunner then runs the
				// query with the session role.
				writer.getConfig().setProperty("file", f.getPath());
				writer.getConfig().setProperty("format", fileFormat);
				QueryRunner runner = new QueryRunner(writer, params);
				runner.setAccessFilter(role);
				runner.runQuery();

				ZipUtil.packEntry(f, zip);
				// Once packed, the raw file is deleted, and a delete job is started for the
				// archive with delay argument 5 * 60000, which is 300000, before a stream over the
				// archive is returned.
				f.delete();
				DeleteFileJob.start(zip, 5 * 60000);
				return new FileInputStream(zip);
			}
			catch (Exception ex) {
				// On any failure both temporary files are deleted before the error is passed on.
				f.delete();
				zip.delete();
				log.error(this + " saveQueryToFile failed", ex);
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	public synchronized long getLastAccess() {
		return lastAccess;
	}

	public synchronized void touch() {
		lastAccess = System.currentTimeMillis();
	}

	public AccessFilter getRole() {
		return role;
	}

	/**
	 * Pushes the new role to every existing perspective; cursors already stored in crawlers keep
	 * the filter they were given when opened.
	 */
	public void setRole(AccessFilter role) {
		this.role = role;

		for (AbstractPerspective p : (Collection<AbstractPerspective>)perspectives.values())
			p.setAccessFilter(role);
		log.trace("role re-applied");
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Return list of alerts available for this client, including pending pin update alerts.
	 * @param periodTs
	 *        maximum time stamp with analysis period
	 * @param lastQueriedTs
	 *        alert time stamp when poll was last called
	 */
	public List listAlerts(long periodTs, long lastQueriedTs) {
		// Only calls with a non-positive periodTs are logged at info level.
		if (periodTs <= 0L)
			log.info("{} list alerts", this);
		// The manager's list may be null. Pending pin alerts are appended, into a new list if
		// needed, and then cleared, so each pin alert is returned once. When the manager returns
		// null and nothing is pending, the result is null.
		List l = AlertManager.getInstance().pollAlerts(periodTs, lastQueriedTs);
		synchronized (pendingAlerts) {
			if (!pendingAlerts.isEmpty()) {
				if (l == null)
					l = Lists.newArrayList();
				l.addAll(pendingAlerts.values());
				pendingAlerts.clear();
			}
		}
		return l;
	}

	/**
	 * The PINS event is posted only after the save succeeds, and it carries this session's id, so
	 * every other registered session queues a pin alert.
	 */
	public void addPin(String id, String xml) {
		try {
			log.info("{} add pin {}", this, id);
			try {
				PinStore.getInstance().savePin(id, xml);
				EventBus.getInstance().post(LfsEvent.pins(sessionId));
			}
			catch (Exception ex) {
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	public void removePin(String id) {
		try {
			log.info("{} remove pin {}", this, id);
			try {
				// A null id makes the store delete the whole pin directory, and the event is
				// posted in that case too.
				PinStore.getInstance().deletePin(id);
				EventBus.getInstance().post(LfsEvent.pins(sessionId));
			}
			catch (Exception ex) {
				throw new RemoteException(ex.getMessage());
			}
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	/**
	 * Throws the given Throwable unchanged. T is inferred as RuntimeException, so checked
	 * exceptions such as RemoteException pass through without a throws clause, and callers write
	 * "throw rethrow(t)" to end the block.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
