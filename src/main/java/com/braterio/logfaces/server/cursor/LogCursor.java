package com.braterio.logfaces.server.cursor;

import java.util.List;
import java.util.Map;

/**
 * Paged access to events matching a filter map. Page methods return null when there is nothing to
 * return.
 */
public interface LogCursor {

    /**
     * Starts the query and returns the first page
     */
    public List query(Map filter, int pageSize, int maxRows);

    /**
     * returns event count which match given filter, if known
     */
    public int size();

    public List nextPage();

    /**
     * can only be supported from in-memory cursor
     */
    public List previousPage();

    /**
     * The given page size also applies to later page calls.
     */
    public List firstPage(int pageSize);

    public List lastPage();

    /**
     * Closes all resources occupied by this cursor
     */
    public void close();

}
