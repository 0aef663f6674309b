/*
 * Reads the events matching a filter map page by page through a LogCursor and either passes them
 * to a log4j Appender or writes them serialized to a file. Both paths call query once, then call
 * nextPage until it returns null, and close the cursor (and the appender or stream) in finally
 * blocks. appendEvents needs the constructor that takes an Appender. The progress listener is used
 * only during file export.
 */
package com.braterio.logfaces.server.cursor;

import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.util.LimitListener;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class EventExporter {

    private static final Logger logger = Logger.getLogger(EventExporter.class.getName());
    /**
     * Number of events requested per page from the cursor.
     */
    private static final int batchSize = 200;
    private Appender appender;
    private Map filters;
    private LimitListener progressListener = null;


    public EventExporter(Map map) {
        filters = map;
    }


    public EventExporter(Appender appender, Map map) {
        this.appender = appender;
        this.filters = map;
    }


    public EventExporter(String query, Map map) {
        this.filters = map;
    }


    /**
     * The id names the cursor. Returns the number of events appended, or 0 when the first query
     * returns null. The appender is closed when the run ends, even on failure.
     */
    public int appendEvents(String id) {
        LogCursor cursor = CursorFactory.createCursor(id);
        List list;
        Map mdcMap = ServerConfig.getInstance().getMdcMappings();
        int eventCount = 0;

        try {
            try {
                list = cursor.query(this.filters, batchSize, -1);
                if (list == null)
                    return eventCount;
                do {
                    LoggingEvent event;
                    for (int i = 0; i < list.size(); i++) {
                        // Converts each value object to a log4j event using the configured MDC
                        // mappings.
                        event = ((LoggingEventVO) list.get(i)).toLoggingEvent(mdcMap);
                        this.appender.doAppend(event);
                        eventCount++;
                    }
                    list = cursor.nextPage();
                } while (list != null);
            } catch (Exception e) {
                logger.error("performQuery failed", e);
                throw e;
            }
        } finally {
            this.appender.close();
            cursor.close();
        }
        return eventCount;
    }


    public void setProgressListener(LimitListener listener) {
        this.progressListener = listener;
    }


    /**
     * The cursor is named after the current time in milliseconds. When the first query returns
     * null, no file is touched and 0 is returned; otherwise any existing file is deleted, and the
     * export fails if it still exists.
     */
    public int exportEvents(String fileName) {
        try {
            List list;
            int eventCount = 0;
            ObjectOutputStream outputStream = null;
            LogCursor cursor = CursorFactory.createCursor("" + System.currentTimeMillis());

            try {
                list = cursor.query(this.filters, batchSize, -1);
                if (list == null)
                    return eventCount;
                File file = new File(fileName);
                file.delete();
                if (file.exists())
                    throw new Exception("can't delete file before export: " + fileName);

                outputStream = new ObjectOutputStream(new FileOutputStream(fileName, false));
                do {
                    for (int i = 0; i < list.size(); i++) {
                        Object obj = list.get(i);
                        outputStream.writeObject(obj);
                        outputStream.flush();
                        // Resetting after each object clears the stream's back-reference table, so
                        // memory does not grow with the number of events and each object is
                        // written in full.
                        outputStream.reset();
                        eventCount++;
                    }
                    // Called once per page with the running total, for example 200, 400, then 450
                    // for 450 events.
                    if (this.progressListener != null)
                        this.progressListener.onLimit(eventCount);
                    list = cursor.nextPage();
                } while (list != null);
            } catch (Exception e) {
                logger.error("performExport failed", e);
                throw e;
            } finally {
                // The nested finally blocks make sure the cursor is closed even when flushing or
                // closing the stream throws.
                try {
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            return eventCount;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    /*
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Rethrows the given throwable unchanged, checked or not, through an unchecked cast.
        throw (T) thrown;
    }
}
