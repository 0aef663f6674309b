package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.Detector;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Imports events to database
 */
public class DataImporter implements Lifecycle, Detector {

	private static final Logger logger = LogManager.getLogger(DataImporter.class);

	/** classes accepted when reading serialized events from an import file */
	private static final ObjectInputFilter IMPORT_FILTER = ObjectInputFilter.Config.createFilter(
			"com.braterio.logfaces.**;java.lang.*;java.util.*;java.math.*;java.time.*;!*");

	private Database store;
	private CriteriaFilter filter;
	/** max age of accepted entry in millis */
	private long maxAgeMillis;
	private List pending;
	private int batchSize = 200;

	private boolean started;
	private long storedCount = 0, receivedCount = 0;

	public DataImporter() {

	}

	public void initialize() {
		store = DatabaseManager.getInstance().getDatabase();
		DatabaseBound backend = DatabaseManager.getInstance().getDatabaseBound();
		// The filter is copied only from a running backend. terminate clears it, so after restart with
		// no running backend the importer stays disabled and accepts nothing.
		if (backend != null && backend.isRunning()) {
			// use same filter as the current backend
			setFilter(backend.getFilter());
		}

		// An age of 0 rejects every event, and a negative age turns the age check off (see
		// accepts).
		maxAgeMillis = ConfigManager.getInstance().getDbCapacity().getMaxAge();

		pending = Lists.newArrayList();
		batchSize = ConfigManager.getInstance().getDbCommitBuffer();
		started = true;
		logger.info("data importer started");
	}

	public void terminate() {
		store = null;
		filter = null;
		maxAgeMillis = 0;
		pending = null;
		started = false;
	}

	@Override
	public void restart() {
		terminate();
		initialize();
	}

	@Override
	public boolean isActive() {
		return started;
	}

	@Override
	public String getName() {
		return "importer";
	}

	/**
	 * Flushes at the end, so every accepted event is handed to the store before this returns.
	 */
	public void importRecords(Collection events) {
		for (LogEvent event : (Collection<LogEvent>) events) {
			onEvent(event);
		}
		flush();
	}

	@SneakyThrows
	public void importFile(String file) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
			// The filter must be set before the first readObject. Any class outside the listed
			// packages hits the trailing "!*" and is rejected, so the read fails and the import
			// aborts.
			in.setObjectInputFilter(IMPORT_FILTER);

			try {
				while (true) {
					final LogEvent le = (LogEvent) in.readObject();
					// A null object in the stream ends the import like end of file does, and both
					// paths go on to flush.
					if (le == null) {
						break;
					}
					onEvent(le);
				}
			} catch (EOFException eof) {
				// end of file ends the import normally
			}
			// Events still pending (fewer than a full batch) are written only here.
			flush();
		} catch (Exception e) {
			// Failures are logged, then rethrown unchanged. The stream is still closed in finally.
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public boolean accepts(LogEvent event) {
		// STEP 1: check if importer is allowable
		if (event == null || !isEnabled()) {
			// no events processed
			return false;
		}
		if (!store.isConnected()) {
			return false;
		}
		//  STEP 2: maximum age criteria
		if (maxAgeMillis == 0) {
			// max age is zero - skip all
			return false;
		}

		// With a max age of 3600000 and now = 10000000, events stamped before 6400000 are
		// rejected.
		if (maxAgeMillis > 0 && event.getLoggerTimeStamp() < (System.currentTimeMillis() - maxAgeMillis)) {
			return false;
		}

		// STEP 3: filter out
		return filter.qualify(event);
	}

	@Override
	public void onEvent(LogEvent event) {
		// Counts every event offered, including null and rejected ones.
		receivedCount++;
		if (!accepts(event)) {
			return;
		}

		pending.add(event);
		// Flushes once the list exceeds the batch size. With 200, the 201st event triggers the
		// write.
		if (pending.size() > batchSize) {
			flush();
		}
	}

	public void flush() {
		if (pending.isEmpty()) {
			return;
		}
		store.importEvents(pending);
		storedCount += pending.size();
		pending.clear();
	}

	public int getPriority() {
		// Priority doubles as the batch size. initialize overwrites it with the configured commit
		// buffer.
		return batchSize;
	}

	public void setPriority(int priority) {
		this.batchSize = priority;
	}

	// NO-OP METHODS
	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	public void setFilter(CriteriaFilter filter) {
		this.filter = filter;
	}

	@Override
	public CriteriaFilter getFilter() {
		return filter;
	}

	public boolean isEnabled() {
		return filter != null;
	}


	public long getStoredCount() {
		return storedCount;
	}

	public long getReceivedCount() {
		return receivedCount;
	}

}
