/*
 * Carries a query, and the Fetcher that runs it, into a log view editor and supports paging
 * through the results. Three QueryVO references are kept: the query as first given, the query now
 * in effect, and a mutable clone that page advances; the fetcher is always handed the current one.
 * The icon depends on whether the query is pinned and whether the fetcher parses a log file.
 */
package com.braterio.logfaces.client.editors;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.Fetcher;
import com.braterio.logfaces.client.jobs.LogFileParser;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.types.Direction;

import java.util.TimeZone;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Log view editor input where the input data represents a query execution context.
 */
public class QueryResultsInput implements IEditorInput {

    private QueryVO original; // original one as passed to constructor
    private QueryVO query; // query of paging
    private QueryVO paging; // this is mutable for the sake of paging
    private String name;
    private Fetcher fetcher;
    /**
     * Only stored and returned through its getter and setter.
     */
    private long queryTime;

    /**
     * Fetcher connection where this input is created from.
     */
    public QueryResultsInput(Fetcher fetcher) {
        this.name = fetcher.getName();
        this.fetcher = fetcher;
        this.original = fetcher.getQuery();
        this.query = fetcher.getQuery();
        // paging is a separate clone so that page can change it without touching original.
        this.paging = query.clone();
    }

    /**
     * Leaves fetcher null; setFetcher has to be called before setQuery or page, since both call
     * into the fetcher.
     */
    public QueryResultsInput(QueryVO query) {
        this.original = query;
        this.query = query;
        this.paging = query.clone();
        this.name = query.getName();
    }

    @Override
    public boolean exists() {
        // Returning false keeps the workbench from listing this input among recently opened
        // editors, and the null persistable below means it is not restored after a restart.
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        // A pinned query gets the flag icon first; otherwise file-backed inputs and server queries
        // get different icons.
        if (query.isPin()) {
            return MainPlugin.getImageDescriptor("icons/flag.png");
        }

        if (isFile()) {
            return MainPlugin.getImageDescriptor("icons/dashboard.gif");
        } else {
            return MainPlugin.getImageDescriptor("icons/query.gif");
        }
    }

    /**
     * Makes the same choice as getImageDescriptor but returns a shared image from ImageHolder.
     */
    public Image getImage() {
        if (query.isPin()) {
            return ImageHolder.getInstance().getImage("icons/flag.png");
        }

        if (isFile()) {
            return ImageHolder.getInstance().getImage("icons/dashboard.gif");
        } else {
            return ImageHolder.getInstance().getImage("icons/query.gif");
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return name;
    }

    @Override
    public Object getAdapter(Class adapter) {
        return null;
    }

    public QueryVO getQuery() {
        return query;
    }

    public boolean isFile() {
        // True only when the fetcher is a LogFileParser; a null fetcher gives false.
        if (fetcher != null && fetcher instanceof LogFileParser) return true;
        return false;
    }

    public Fetcher getFetcher() {
        return fetcher;
    }

    public void setFetcher(Fetcher fetcher) {
        this.fetcher = fetcher;
    }

    public long getQueryTime() {
        return queryTime;
    }

    public void setQueryTime(long queryTime) {
        this.queryTime = queryTime;
    }

    /**
     * Returns timezone to show events within.
     **/
    public TimeZone getTimeZone() {
        // Falls back to the JVM default zone only when no query is set.
        if (query == null) return TimeZone.getDefault();
        return query.getTimeZone();
    }

    public void dispose() {
        if (fetcher != null) {
            fetcher.dispose();
        }
    }

    /**
     * The new query becomes both original and current, and a fresh clone replaces paging, so any
     * earlier paging position is dropped.
     */
    public void setQuery(QueryVO query) {
        this.query = query;
        this.original = query;
        this.paging = query.clone();
        fetcher.setQuery(query);
    }

    /**
     * pages this input into selected direction
     */
    public void page(Direction direction) {
        // Direction none goes back to the original query through setQuery, which also re-clones
        // paging. Any other direction advances the paging clone and makes it current, so after the
        // first step query and paging are the same object and each later call moves on from the
        // previous page.
        if (direction == Direction.none) {
            this.setQuery(original);
            return;
        } else {
            paging.page(direction);
            query = paging;
        }
        fetcher.setQuery(query);
    }

}
