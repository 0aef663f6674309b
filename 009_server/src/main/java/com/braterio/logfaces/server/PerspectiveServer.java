package com.braterio.logfaces.server;

import com.braterio.logfaces.server.alerts.AbstractPerspective;
import com.braterio.logfaces.server.alerts.FilePerspective;
import com.braterio.logfaces.server.alerts.QueuePerspective;
import com.braterio.logfaces.server.cursor.CursorFactory;
import com.braterio.logfaces.server.cursor.EventExporter;
import com.braterio.logfaces.server.cursor.LogCursor;
import com.braterio.logfaces.server.cursor.LogDatabase;
import com.braterio.logfaces.server.jobs.DeleteFileJob;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Holds perspectives and query cursors configured by the client.
 */
public class PerspectiveServer {
	/** instance identifier */
	private String instanceId;
	private static final Logger log = Logger.getLogger(PerspectiveServer.class.getName());
	/** a set of perspectives indexed by their name (String) */
	private Map perspectives;
	/** a set of active queries indexed by their id (String) */
	private Map queries;
	/** log database */
	private LogDatabase database = LogDatabase.getInstance();
	/** the time when the client was last accessing this server */
	private long lastAccessTime;

	/** creates a server instance */
	public PerspectiveServer() {
		// The id is the construction time in milliseconds, and every cursor this instance creates
		// is made with it.
		this.instanceId = Long.toString(new Date().getTime());
		// TreeMap with natural ordering throws NullPointerException on a null key, so the methods
		// below reject null names before any lookup.
		this.perspectives = new TreeMap();
		this.queries = new TreeMap();

		// The access time starts at construction, so getLastAccessTime has a value before the
		// first client call.
		touch();
		
		log.debug("constructed " + this.instanceId);
	}

	/**
	 * @return the instanceId
	 */
	public String getInstanceId() {
		return instanceId;
	}
	
	/** stops this instance and cleans after it */
	public void shutdown() {
		// Stops all perspectives and closes all cursors, but leaves both maps filled.
		for (AbstractPerspective pers : (Collection<AbstractPerspective>) this.perspectives.values()) {
			pers.stop();
		}
		for (LogCursor inst : (Collection<LogCursor>) this.queries.values()) {
			inst.close();
		}
		
		log.debug("terminated " + this.instanceId);
	}
	/** activates perspective associated with this server instance */
	public void startPerspective(String name) throws RemoteException {
		touch();
		if (name == null) {
			throw new RemoteException("null argument is not allowed");
		}
		AbstractPerspective pers = (AbstractPerspective) this.perspectives.get(name);
		if (pers == null) {
			throw new RemoteException("perspective not found");
		}
		pers.resume();
	}

	/** deactivates perspective associated with this server instance */
	public void stopPerspective(String name) throws RemoteException {
		touch();
		if (name == null) {
			throw new RemoteException("null argument is not allowed");
		}
		AbstractPerspective pers = (AbstractPerspective) this.perspectives.get(name);
		if (pers == null) {
			throw new RemoteException("perspective not found");
		}
		pers.pause();
	}

	/** reads new events associated with the perspective created for this server instance */
	public LoggingEventVO[] fetchEvents(final String name, long lastTime) throws RemoteException {
		touch();
		if (name == null) {
			throw new RemoteException("null argument is not allowed");
		}
		// The cast assumes savePerspective created this entry; a FilePerspective stored under the
		// name gives ClassCastException, not RemoteException.
		QueuePerspective p = (QueuePerspective) this.perspectives.get(name);
		if (p == null) {
			throw new RemoteException("perspective not found");
		}
		return p.pollEvents(lastTime);
	}

	/** reads counters of new events associated with the perspective created for this server instance */
	public Map fetchCounters(final String name, long lastTime) throws RemoteException {
		touch();
		if (name == null) {
			throw new RemoteException("null argument is not allowed");
		}
		// The cast assumes saveCounterPerspective created this entry; a QueuePerspective under the
		// name gives ClassCastException.
		FilePerspective p = (FilePerspective) this.perspectives.get(name);
		if (p == null) {
			throw new RemoteException("perspective not found");
		}
		return p.collectCounters(lastTime);
	}

	/** reset overflow counter associated with the perspective created for this server instance */
	public void resetCounter(final String name) throws RemoteException {
		touch();
		if (name == null) {
			throw new RemoteException("null argument is not allowed");
		}
		FilePerspective p = (FilePerspective) this.perspectives.get(name);
		if (p == null) {
			throw new RemoteException("perspective not found");
		}
		p.flushOverflow();
	}

	/** @return array of perspective names */
	public String[] getPerspectiveNames() {
		touch();
		// The names come back in ascending order because the map is a TreeMap.
		return (String[]) this.perspectives.keySet().toArray(new String[this.perspectives.size()]);
	}

	/** @return settings of a specific perspective */
	public PerspectiveSettingsVO getPerspectiveSettings(String name) throws RemoteException {
		touch();
		if (name == null) {
			throw new RemoteException("null argument is not allowed");
		}
		AbstractPerspective pers = (AbstractPerspective) this.perspectives.get(name);
		if (pers != null) {
			return pers.getSettings();
		} else {
			throw new RemoteException("perspective not found");
		}
	}

	/** removes perspective with the specified name from perspective list */
	public void removePerspective(String name) throws RemoteException {
		touch();
		if (name == null) {
			throw new RemoteException("null argument is not allowed");
		}
		// The entry leaves the map before stop runs, so it is gone even if stop throws. An unknown
		// name does nothing.
		AbstractPerspective pers = (AbstractPerspective) this.perspectives.remove(name);
		if (pers != null) {
			pers.stop();
		}
	}

	/** adds perspective with the specified name to perspective list, or updates its settings */
	public void savePerspective(String name, PerspectiveSettingsVO settings) throws RemoteException {
		touch();
		if (name == null || settings == null) {
			throw new RemoteException("null argument is not allowed");
		}
		// An existing entry of either kind only gets new settings. A new entry is always a
		// QueuePerspective.
		AbstractPerspective pers = (AbstractPerspective) this.perspectives.get(name);
		if (pers == null) {
			pers = new QueuePerspective(name, settings);
			this.perspectives.put(name, pers);
		} else {
			pers.setSettings(settings);
		}
	}

	
	/** saves counter perspective */
	public void saveCounterPerspective(String name, Map filters) throws RemoteException {
		touch();
		if (name == null || filters == null) {
			throw new RemoteException("null argument is not allowed");
		}
		// A new entry is always a FilePerspective with the given filters.
		FilePerspective p = (FilePerspective) this.perspectives.get(name);
		if (p == null) {
			p = new FilePerspective(name, filters);
			this.perspectives.put(name, p);
		} else {
			p.setFilters(filters);
		}
	}
	
	/** @return up to maxCount entries of the given counter perspective */ 
	public List fetchCounterValues(String key, int maxCount) throws RemoteException {
		touch();
		FilePerspective p = (FilePerspective) this.perspectives.get(key); 
		if (p == null) {
			throw new RemoteException("no such counter perspective: " + key);
		}
		try {
			// Any failure from readEvents reaches the client as a RemoteException carrying only
			// its message.
			return p.readEvents(maxCount);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}


	/** 
	 * sets query for the current connection to the given search params 
	 * @return first page for this query
	 */
	@SneakyThrows
	public List beginQuery(String id, TreeMap params, int pageNo, int pageSize) {
		// SneakyThrows lets the checked RemoteException escape although the signature does not
		// declare it.
		touch();
		if (!this.database.isInitialized()) {
			throw new RemoteException("database is down");
		}
		// The first call with an id creates the cursor and later calls reuse it. The paging
		// methods below fail with "not defined" until beginQuery has run for that id.
		LogCursor inst = (LogCursor) this.queries.get(id); 
		if (inst == null) {
			inst = CursorFactory.createCursor(this.instanceId);
			this.queries.put(id, inst);
		}
		try {
			return inst.query(params, pageNo, pageSize);
		} catch (Exception e) {
			log.error("queryBegin failed", e);
			// Failures are logged, recorded in the engine's error list, then sent to the client
			// with only the message.
			EngineService.getInstance().addLastError(ErrorType.DB_QUERY_FAILED);
			throw new RemoteException(e.getMessage());
		}
	}
	
	/** @return the size of the current query */
	@SneakyThrows
	public int countQuery(String id) {
		touch();
		if (!this.database.isInitialized()) {
			throw new RemoteException("database is down");
		}
		LogCursor inst = (LogCursor) this.queries.get(id); 
		if (inst == null) {
			throw new RemoteException("crowler is not defined");
		}
		try {
			return inst.size();
		} catch (Exception e) {
			log.error("queryCount failed", e);
			EngineService.getInstance().addLastError(ErrorType.DB_QUERY_FAILED);
			throw new RemoteException(e.getMessage());
		}
	}

	/** 
	 * turns query result page for this connection to the next page 
	 * @return next page for this query
	 */
	@SneakyThrows
	public List nextQueryPage(String id) {
		touch();
		if (!this.database.isInitialized()) {
			throw new RemoteException("database is down");
		}
		LogCursor inst = (LogCursor) this.queries.get(id); 
		if (inst == null) {
			throw new RemoteException("crowler is not defined");
		}
		try {
			return inst.nextPage();
		} catch (Exception e) {
			log.error("queryNext failed", e);
			EngineService.getInstance().addLastError(ErrorType.DB_QUERY_FAILED);
			throw new RemoteException(e.getMessage());
		}
	}

	/** 
	 * turns query result page for this connection to the previous page 
	 * @return previous page for this query
	 */
	@SneakyThrows
	public List previousQueryPage(String id) {
		touch();
		if (!this.database.isInitialized()) {
			throw new RemoteException("database is down");
		}
		LogCursor inst = (LogCursor) this.queries.get(id); 
		if (inst == null) {
			throw new RemoteException("crowler is not defined");
		}
		try {
			return inst.previousPage();
		} catch (Exception e) {
			log.error("queryPrev failed", e);
			EngineService.getInstance().addLastError(ErrorType.DB_QUERY_FAILED);
			throw new RemoteException(e.getMessage());
		}
	}

	/** 
	 * turns query result page for this connection to the specific page 
	 * @return specified page for this query
	 */
	@SneakyThrows
	public List firstQueryPage(String id, int pageNo) {
		touch();
		if (!this.database.isInitialized()) {
			throw new RemoteException("database is down");
		}
		LogCursor inst = (LogCursor) this.queries.get(id); 
		if (inst == null) {
			throw new RemoteException("crowler is not defined");
		}
		try {
			return inst.firstPage(pageNo);
		} catch (Exception e) {
			log.error("queryFirst failed", e);
			EngineService.getInstance().addLastError(ErrorType.DB_QUERY_FAILED);
			throw new RemoteException(e.getMessage());
		}
	}

	/** 
	 * turns query result page for this connection to the last page 
	 * @return last page for this query
	 */
	@SneakyThrows
	public List lastQueryPage(String id) {
		touch();
		if (!this.database.isInitialized()) {
			throw new RemoteException("database is down");
		}
		LogCursor inst = (LogCursor) this.queries.get(id); 
		if (inst == null) {
			throw new RemoteException("crowler is not defined");
		}
		try {
			return inst.lastPage();
		} catch (Exception e) {
			log.error("queryLast failed", e);
			EngineService.getInstance().addLastError(ErrorType.DB_QUERY_FAILED);
			throw new RemoteException(e.getMessage());
		}
	}

	/** 
	 * cleans up query structures for this connection 
	 */
	@SneakyThrows
	public void endQuery(String id) {
		touch();
		if (!this.database.isInitialized()) {
			throw new RemoteException("database is down");
		}
		LogCursor inst = (LogCursor) this.queries.get(id); 
		if (inst == null) {
			throw new RemoteException("crowler is not defined");
		}
		try {
			inst.close();
		} catch (Exception e) {
			log.error("queryEnd failed", e);
			EngineService.getInstance().addLastError(ErrorType.DB_QUERY_FAILED);
			throw new RemoteException(e.getMessage());
		} finally { 
			// The cursor is dropped even when close fails, so the id can start a fresh query with
			// beginQuery.
			this.queries.remove(id); 
		}
	}


	/** import events into database */
	public void importEvents(LoggingEventVO[] events) throws RemoteException {
		try {
			// Unlike the query methods, this neither updates the access time nor checks that the
			// database is initialized.
			LogDatabase.getInstance().importData(events);
		} catch (Exception e) {
			EngineService.getInstance().addLastError(ErrorType.DB_IMPORT_FAILED);
			throw new RemoteException(e.getMessage());
		}
	}
	
	/** deletes all events from database that belong to the given repositories */
	public int cleanRepository(RepositoryEntryVO[] entries) throws RemoteException {
		try {
			return LogDatabase.getInstance().deleteByRepository(entries);
		} catch (Exception e) {
			EngineService.getInstance().addLastError(ErrorType.DB_REPO_CLEAN_FAILED);
			throw new RemoteException(e.getMessage());
		}
	}
	

	/** exports database data identified by searh params into file and returns zip file name */
	@SneakyThrows
	public String exportQueryToFile(TreeMap params, String pattern) {
		// Both temp files exist before the try, so the catch block can delete either one.
		File textFile = Utils.makeTempFile();
		File zipFile = Utils.makeTempFile();
		try {
			FileAppender appender = Utils.makeLogFileAppender(textFile.getPath(), pattern);
			EventExporter exp = new EventExporter(appender, params);
			exp.exportEvents(textFile.getName());
			Utils.zipFile(textFile, zipFile);
			// Once it is zipped, the text file is no longer needed. Only the zip name goes back to
			// the caller.
			textFile.delete();
			
			// The zip goes to DeleteFileJob with 5 * 60 * 1000 = 300000 ms, that is five minutes.
			DeleteFileJob.start(zipFile, 5 * 60 * 1000);
			return zipFile.getName();
		} catch (Exception e) {
			textFile.delete();
			zipFile.delete();
			log.error("saveQueryToFile failed", e);
			throw new RemoteException(e.getMessage());
		}
	}
	

	/**
	 * Gets the last time the client invoke a method
	 */
	public synchronized long getLastAccessTime() {
		// Synchronized with touch: a plain long may be written in two halves, so an unsynchronized
		// read from another thread could see a mixed value.
		return this.lastAccessTime;
	}
	
	/** Signals that the client just accessed this server */
	public synchronized void touch() {
		this.lastAccessTime = System.currentTimeMillis();
	}

}
