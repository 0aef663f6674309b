package com.braterio.logfaces.client.editors;

import com.braterio.logfaces.client.model.SearchOptions;

/**
 * Searchable represents logic and behavior of searching for text lines in log views.
 * 
 */
public interface Searchable {

    /**
     * Find methods return false when nothing matched; findAndMark and findAndFilter may also
     * return true when they undo a previous mark or filter.
     */
    public boolean findNext(SearchOptions options);

    public boolean findPrev(SearchOptions options);

    public boolean findAndMark(SearchOptions options);

    public boolean findAndFilter(SearchOptions options);

    public void unmark();

    public void unfilter();

    public boolean canFindAnnotate();

    public boolean isActive();

    public void setActive(boolean active);

    public boolean isMarked();

    public boolean isFiltered();

}
