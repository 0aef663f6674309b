/*
 * Runs an event query through DatabaseManager and either feeds each parsed event to an
 * EventCollector or serializes the events to a file. performQuery reads the result stream line by
 * line and records the first and last events it accepts. performExport pulls fixed-size batches
 * until the query returns none and reports progress after each batch. Both log a failure, rethrow
 * it unchanged and close the query stream in every case.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.core.EventCollector;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.util.EventLineParser;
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

public class QueryRunner {

    private static final Logger logger = LogManager.getLogger(QueryRunner.class.getName());
    /**
     * Rows requested per fetch in performExport.
     */
    private static final int BATCH_SIZE = 200;
    private ProgressListener progressListener = null;
    private EventCollector collector;
    private Map queryParams;
    private com.braterio.logfaces.server.access.AccessFilter accessFilter;

    private LogEvent firstEvent;
    private LogEvent lastEvent;

    public QueryRunner(Map queryParams) {
        this.queryParams = queryParams;
    }

    public QueryRunner(EventCollector collector, Map queryParams) {
        this.collector = collector;
        this.queryParams = queryParams;
    }

    /**
     * id is not kept; the schedule map becomes the query parameters and no collector is set.
     */
    public QueryRunner(String id, Map schedule) {
        this.queryParams = schedule;
    }

    /**
     * Needs a collector, which only the two-argument constructor sets. It sets compress to false
     * in the caller's own map before opening the stream, skips lines the parser rejects, and
     * returns the collector's count, or 0 when no stream opens. The finally block still ends the
     * collector and closes the query on that early return.
     */
    public long performQuery() {
        try {
            EventStream query = DatabaseManager.getInstance().createUniqueQuery();
            boolean first = true;
            InputStream is = null;
            BufferedReader reader = null;
            try {
                collector.begin();
                query.setAccessFilter(accessFilter);

                queryParams.put("compress", false);
                is = query.openStream(queryParams);
                if (is == null) {
                    return 0;
                }

                EventLineParser parser = new EventLineParser();

                String line = null;

                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {

                    LoggingEventVO event = parser.parse(line);
                    if (event == null) {
                        continue;
                    }

                    if (first) {
                        first = false;
                        firstEvent = event;
                    }

                    lastEvent = event;
                    collector.add(event);
                }

                return collector.getCount();
            } catch (Exception e) {
                logger.error("performQuery failed", e);
                throw e;
            } finally {
                IOUtils.closeQuietly(reader);
                collector.end();
                query.close();
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public int performExport(String file) {
        try {
            int count = 0;
            ObjectOutputStream oos = null;
            EventStream query = DatabaseManager.getInstance().createUniqueQuery();
            try {

                // A null first batch returns 0 before the target file is touched.
                List list = query.fetch(queryParams, BATCH_SIZE, -1);
                if (list == null) {
                    return count;
                }

                // The export aborts if an existing file at the path cannot be deleted.
                File fobj = new File(file);
                fobj.delete();
                if (fobj.exists()) {
                    throw new Exception("can't delete file before export: " + file);
                }

                oos = new ObjectOutputStream(new FileOutputStream(file, false));

                do {

                    for (int i = 0; i < list.size(); i++) {
                        oos.writeObject(list.get(i));
                        oos.flush();
                        // reset after every object clears the stream's table of objects already
                        // written, so each event is written in full and the table does not grow
                        // over a long export.
                        oos.reset();

                        count++;
                    }

                    // Called once per batch with the running total; e.g. 450 events in batches of
                    // 200 report 200, 400, then 450.
                    if (progressListener != null) {
                        progressListener.onProgress(count);
                    }

                    list = query.fetchNext();

                } while (list != null);

                return count;
            } catch (Exception e) {
                logger.error("performExport failed", e);
                throw e;

            } finally {
                if (oos != null) {
                    oos.flush();
                    oos.close();
                }
                query.close();
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public void setAccessFilter(com.braterio.logfaces.server.access.AccessFilter accessFilter) {
        this.accessFilter = accessFilter;
    }

    public LogEvent getFirstEvent() {
        return firstEvent;
    }

    public LogEvent getLastEvent() {
        return lastEvent;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
