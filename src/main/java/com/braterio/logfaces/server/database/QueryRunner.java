/*
 * Reads the result of a criteria query through the database manager's event cursor and either
 * streams it into a DatabaseWriter or serializes it page by page into a file. runQuery parses the
 * cursor's JSON line stream into events, forwards each to the writer and remembers the first and
 * last event; export writes Java-serialized events in pages of up to 200 and reports cumulative
 * progress to an optional listener. Both open a fresh cursor per call and close it, with their
 * writer or file, on every exit path.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.core.DatabaseWriter;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.util.JsonEventParser;
import com.braterio.logfaces.server.util.ProgressListener;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * runs criteria queries and exports their results
 * 
 */
public class QueryRunner {

	private static final Logger log = LogManager.getLogger(QueryRunner.class.getName());

	/**
	 * chunk size
	 */
	private static final int PAGE_SIZE = 200;

	/**
	 * progress listener
	 */
	private ProgressListener progressListener = null;

	private DatabaseWriter writer;

	private Map params;

	private AccessFilter accessFilter;

	/*
	 * pagination stuff
	 */
	private LogEvent firstEvent;
	private LogEvent lastEvent;

	/**
	 * @param params
	 */
	public QueryRunner(Map params) {
		this.params = params;
	}

	public QueryRunner(DatabaseWriter writer, Map params) {
		// Only this constructor sets the writer, which runQuery requires.
		this.writer = writer;
		this.params = params;
	}

	/**
	 * export list -> file
	 */
	public QueryRunner(String exportFile, Map params) {
		this.params = params;
	}

	/**
	 * execute criteria query and pass the events to the writer
	 */
	public long runQuery() {

		try {

			EventCursor dataSource = DatabaseManager.getInstance().openCursor();
			BufferedReader reader = null;

			try {

				// The writer is started before streaming and stopped in the finally block, even
				// when no stream comes back.
				writer.start();
				dataSource.setAccessFilter(accessFilter);

				// transform json string -> LogEvent and pass to writer
				params.put("compress", Boolean.FALSE);

				// The map given at construction is modified: compress is forced off because the
				// stream is read below as plain UTF-8 lines.
				InputStream events = dataSource.openStream(params);
				if (events == null) {
					// An absent stream counts as zero events; the finally block still stops the
					// writer and closes the cursor.
					return 0;
				}

				boolean isFirst = true;
				JsonEventParser parser = new JsonEventParser();

				reader = new BufferedReader(new InputStreamReader(events, "UTF-8"));
				
				while (true) {
					
					String json = reader.readLine();
					if (json == null) {
						break;
					}

					LoggingEventVO event = parser.parseEvent(json);
					if (event == null) {
						// Lines the parser cannot turn into an event are skipped.
						continue;
					}
					if (isFirst) {
						isFirst = false;
						firstEvent = event;
					}
					lastEvent = event;

					writer.write(event);
				}

				// The count is read before the finally block calls writer.stop, which for
				// BigQueryStreamWriter resets its counters to zero.
				return writer.getEventCount();

			} catch (Exception e) {
				log.error("performQuery failed", e);
				throw e;

			} finally {

				IOUtils.closeQuietly(reader);

				writer.stop();

				dataSource.close();
			}

		} catch (Throwable e) {
			// Checked exceptions reach the caller unwrapped through rethrow.
			throw rethrow(e);
		}

	}

	/**
	 * set the progress listener
	 * 
	 * @param listener
	 */
	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}

	/**
	 * export criteria query result into file
	 */
	public int export(final String exportFile) {

		try {

			int rc = 0;

			ObjectOutputStream out = null;
			EventCursor dataSource = DatabaseManager.getInstance().openCursor();
			try {

				// get first page
				List events = dataSource.queryPage(params, PAGE_SIZE, -1);
				// A null first page returns 0 before the export file is touched.
				if (events == null) {
					return 0;
				}

				File f = new File(exportFile);
				// An existing file is replaced; if it cannot be deleted the export fails instead
				// of writing into it.
				f.delete();

				if (f.exists()) {
					throw new Exception("can't delete file before export: " + exportFile);
				}

				out = new ObjectOutputStream(new FileOutputStream(exportFile, false));

				while (true) {

					for (int i = 0; i < events.size(); i++) {
						Object event = events.get(i);
						out.writeObject(event);
						out.flush();
						// reset clears the stream's table of written objects, so each event is
						// written in full and memory does not grow with the length of the export.
						out.reset();
						rc++;
					}

					// update progress
					if (progressListener != null) {
						// Progress is cumulative: pages of 200, 200 and 37 events report 200, 400
						// and 437.
						progressListener.onProgress(rc);
					}

					// fetch next page
					events = dataSource.nextBatch();
					// The loop ends only when the cursor returns null; an empty page writes
					// nothing but still reports progress.
					if (events == null) {
						break;
					}

				}

				return rc;

			} catch (Exception e) {
				log.error("performExport failed", e);
				throw e;

			} finally {

				try {
					if (out != null) {
						out.flush();
						out.close();
					}
				} finally {
					// The nested finally closes the cursor even when flushing or closing the file
					// throws.
					dataSource.close();
				}
			}

		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// *************************************************************************
	// getters/setters
	// *************************************************************************

	public void setAccessFilter(AccessFilter filter) {
		this.accessFilter = filter;
	}

	public LogEvent getFirstEvent() {
		// Only runQuery sets the first and last events; they stay null before it runs or when no
		// line parsed.
		return firstEvent;
	}

	public LogEvent getLastEvent() {
		return lastEvent;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
