/*
 * Pages through a database query with a crowler chosen by dialect, 200 rows per page. Each row is
 * either passed to a log4j appender as a LoggingEvent or written as a serialized object to a file.
 * Both paths take the first page from queryBegin, call queryNext until it returns null, and always
 * call queryEnd in finally.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.util.CountListener;
import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class DatabaseToFileAppender {
    private static final Logger log = Logger.getLogger(DatabaseToFileAppender.class.getName());
    private static final int pageSize = 200;

    private CountListener countListener = null;
    private Appender appender;
    private Map queryParams;

    /**
     * Leaves the appender null, so an instance built this way can only use performExport.
     */
    public DatabaseToFileAppender(Map queryParams) {
        this.queryParams = queryParams;
    }

    public DatabaseToFileAppender(Appender appender, Map queryParams) {
        this.appender = appender;
        this.queryParams = queryParams;
    }

    public DatabaseToFileAppender(String fileName, Map queryParams) {
        this.appender = Utils.makeXMLFileAppender(fileName);
        this.queryParams = queryParams;
    }

    /**
     * Returns the number of events appended. The appender is closed in finally, even when the
     * first page is null and 0 is returned, so it cannot be reused for another query.
     */
    public int performQuery(String session) throws Exception {
        DatabaseCrowler crowler = DatabaseCrowlerFactory.createCrowler(session);
        int count = 0;
        try {
            List results = crowler.queryBegin(queryParams, pageSize, -1);
            if (results == null) {
                return count;
            }
            do {
                for (int i = 0; i < results.size(); i++) {
                    LoggingEvent event = ((LoggingEventVO) results.get(i)).toLoggingEvent();
                    appender.doAppend(event);
                    count++;
                }
                results = crowler.queryNext();
            } while (results != null);
        } catch (Exception e) {
            log.error("failed database query", e);
            throw e;
        } finally {
            appender.close();
            crowler.queryEnd();
        }
        return count;
    }

    public void setCountListener(CountListener countListener) {
        this.countListener = countListener;
    }

    /**
     * The output file is created only once a first page exists, so a null first page returns 0 and
     * leaves any existing file untouched. The crowler session id is the current time in
     * milliseconds.
     */
    public int performExport(String fileName) throws Exception {
        int count = 0;
        ObjectOutputStream oos = null;
        String session = "" + System.currentTimeMillis();
        DatabaseCrowler crowler = DatabaseCrowlerFactory.createCrowler(session);
        try {
            List results = crowler.queryBegin(queryParams, pageSize, -1);
            if (results == null) {
                return count;
            }
            oos = new ObjectOutputStream(new FileOutputStream(fileName, false));
            do {
                for (int i = 0; i < results.size(); i++) {
                    oos.writeObject(results.get(i));
                    oos.flush();
                    // Resetting after each object clears the stream's back-reference table, so
                    // memory does not grow across pages and every object is written in full.
                    oos.reset();
                    count++;
                }
                // Called once per page with the running total, for example 200, 400 and then 450
                // for 450 rows.
                if (countListener != null) {
                    countListener.countUpdate(count);
                }
                results = crowler.queryNext();
            } while (results != null);
        } catch (Exception e) {
            log.error("failed database query", e);
            throw e;
        } finally {
            // The nested finally makes sure queryEnd still runs if the flush or close of the
            // stream throws.
            try {
                if (oos != null) {
                    try {
                        oos.flush();
                    } finally {
                        oos.close();
                    }
                }
            } finally {
                crowler.queryEnd();
            }
        }
        return count;
    }

}
