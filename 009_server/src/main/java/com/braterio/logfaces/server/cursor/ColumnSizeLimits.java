/*
 * Keeps a process-wide table of maximum column lengths and cuts the string fields of event and
 * repository value objects to fit them. DatabaseManager fills it through putColumnSize while
 * reading database metadata, storing lower-cased table and column names. truncateEvent and
 * truncateRepositoryEntry look up the lower-cased table name and pass each field through truncate.
 * Until sizes for a table are stored, both truncate methods return their argument unchanged.
 */
package com.braterio.logfaces.server.cursor;

import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.HashMap;
import java.util.Map;

public class ColumnSizeLimits {
    private static ColumnSizeLimits instance;
    /**
     * Nested map from table name to a map of column name to Integer size. Keys are stored exactly
     * as given, and the truncate methods look up lower-case keys, so callers must lower-case names
     * when storing.
     */
    private Map columnSizes = new HashMap();


    private ColumnSizeLimits() {
        this.columnSizes = new HashMap();
    }


    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static ColumnSizeLimits getInstance() {
        if (instance == null)
            instance = new ColumnSizeLimits();
        return instance;
    }


    public void putColumnSize(String table, String column, int size) {
        Map tableSizes = (Map) this.columnSizes.get(table);
        if (tableSizes == null) {
            tableSizes = new HashMap();
            this.columnSizes.put(table, tableSizes);
        }
        // The int is boxed to Integer, and storing a column again replaces its earlier size.
        tableSizes.put(column, size);
    }


    /**
     * Returns 0 when the table or column is unknown, and truncate treats 0 as no limit.
     */
    public int getColumnSize(String table, String column) {
        Map tableSizes = (Map) this.columnSizes.get(table);
        if (tableSizes == null)
            return 0;
        Integer size = (Integer) tableSizes.get(column);
        return size == null ? 0 : size;
    }


    /**
     * Works on a clone, so the caller's event keeps its full-length values. For example, a
     * 600-character message with a stored limit of 512 comes back as the first 512 characters. The
     * original object is returned when no LFS_LOG sizes have been loaded.
     */
    public LoggingEventVO truncateEvent(LoggingEventVO event) {
        Map tableSizes = (Map) this.columnSizes.get("LFS_LOG".toLowerCase());
        if (tableSizes == null)
            return event;

        LoggingEventVO e = event.clone();

        e.setDomainName(this.truncate(e.getDomainName(), (Integer) tableSizes.get("domainname")));
        e.setHostName(this.truncate(e.getHostName(), (Integer) tableSizes.get("hostname")));
        e.setLoggerName(this.truncate(e.getLoggerName(), (Integer) tableSizes.get("loggername")));
        e.setLocLineNumber(this.truncate(e.getLocLineNumber(), (Integer) tableSizes.get("loclinenumber")));
        e.setLocFileName(this.truncate(e.getLocFileName(), (Integer) tableSizes.get("locfilename")));
        e.setLocClassName(this.truncate(e.getLocClassName(), (Integer) tableSizes.get("locclassname")));
        e.setLocMethodName(this.truncate(e.getLocMethodName(), (Integer) tableSizes.get("locmethodname")));
        e.setMessage(this.truncate(e.getMessage(), (Integer) tableSizes.get("message")));
        e.setThreadName(this.truncate(e.getThreadName(), (Integer) tableSizes.get("threadname")));
        e.setNdc(this.truncate(e.getNdc(), (Integer) tableSizes.get("ndc")));
        e.setThrowableInfo(this.truncate(e.getThrowableInfo(), (Integer) tableSizes.get("throwableinfo")));
        e.setMdc1(this.truncate(e.getMdc1(), (Integer) tableSizes.get("mdc1")));
        e.setMdc2(this.truncate(e.getMdc2(), (Integer) tableSizes.get("mdc2")));
        e.setMdc3(this.truncate(e.getMdc3(), (Integer) tableSizes.get("mdc3")));
        e.setMdc4(this.truncate(e.getMdc4(), (Integer) tableSizes.get("mdc4")));
        e.setMdc5(this.truncate(e.getMdc5(), (Integer) tableSizes.get("mdc5")));

        return e;
    }


    /**
     * Unlike truncateEvent, this changes and returns the passed entry itself rather than a copy.
     */
    public RepositoryEntryVO truncateRepositoryEntry(RepositoryEntryVO e) {
        Map tableSizes = (Map) this.columnSizes.get("LFS_REPO".toLowerCase());
        if (tableSizes == null)
            return e;

        e.setDomainName(this.truncate(e.getDomainName(), (Integer) tableSizes.get("domainname")));
        e.setHostName(this.truncate(e.getHostName(), (Integer) tableSizes.get("hostname")));
        e.setLoggerName(this.truncate(e.getLoggerName(), (Integer) tableSizes.get("loggername")));

        return e;
    }


    /**
     * A null value or a size of 0 passes through unchanged. A value at least as long as size is
     * cut to exactly size characters, so "abcdef" with size 4 gives "abcd". The Integer looked up
     * by each caller is unboxed into size.
     */
    private String truncate(String value, int size) {
        if (value != null && size != 0)
            if (value.length() >= size)
                return value.substring(0, size);
        return value;
    }
}
