/*
 * Implements search for a LogView by delegating to its LogDataModel and moving the view's table
 * selection to the hits. Next and previous searches step from the selected row, marking turns
 * model annotations on and off, and filtering narrows the view through the model. The mark and
 * filter calls act as toggles, so a second call undoes the first.
 */
package com.braterio.logfaces.client.editors;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.model.SearchOptions;
import com.braterio.logfaces.client.model.data.Annotation;
import com.braterio.logfaces.client.model.data.LogDataModel;

import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;

/**
 * This class adapts log parse model to search model
 * 
 */
class SearchAdapter implements Searchable {

    private LogView view;
    private LogDataModel model;
    private Table table;
    private TableViewer tableViewer;
    private boolean active; // are we searching in this view
    private boolean filtered; // are we filtered in this view
    /**
     * Annotations returned by the last mark call; a non-empty list is what makes the adapter count
     * as marked.
     */
    private List<Annotation> bookmarks;

    /**
     * Create search adapter for the given log view
     *
     * @param view
     */
    public SearchAdapter(LogView view) {
        this.view = view;
        this.model = view.getModel();
        this.tableViewer = view.getTableViewer();
        this.table = tableViewer.getTable();
        this.bookmarks = Lists.newArrayList();
    }

    @Override
    public boolean findAndFilter(SearchOptions options) {
        // filtered is set before searching, so even a search with no hits counts as filtered, and
        // the next call undoes it through unfilter.
        if (filtered) {
            unfilter();
            return true;
        }

        filtered = true;

        String text = options.getSearchText();
        if (model.findAndFilter(text) > 0) {
            view.refresh(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean findAndMark(SearchOptions options) {
        if (!bookmarks.isEmpty()) {
            unmark();
            return true;
        }

        String text = options.getSearchText();
        bookmarks = model.findAndAnnotate(text);
        // An empty result leaves the adapter unmarked, so the next call searches again rather than
        // unmarking.
        if (bookmarks.size() == 0) {
            return false;
        }

        reveal(bookmarks.get(0).getLocation());
        return true;
    }

    @Override
    public void unmark() {
        model.removeAnnotation(bookmarks);
        bookmarks.clear();
    }

    @Override
    public boolean findNext(SearchOptions options) {
        String text = options.getSearchText();
        // With no row selected getSelectionIndex returns -1, so the search begins at row 0.
        int index = model.find(text, table.getSelectionIndex() + 1, true);
        if (index == -1) {
            return false;
        }

        reveal(index);
        return true;
    }

    @Override
    public boolean findPrev(SearchOptions options) {
        String text = options.getSearchText();
        int index = model.find(text, table.getSelectionIndex() - 1, false);
        if (index == -1) {
            return false;
        }

        reveal(index);
        return true;
    }

    @Override
    public void unfilter() {
        if (filtered) {
            view.refresh(true);
        }
        filtered = false;
    }

    private void reveal(int index) {
        if (index == -1) {
            return;
        }
        // Keeps five rows of context above the hit: index 20 puts row 15 at the top, while index 3
        // puts row 0 there.
        int topIndex = index - 5;
        table.setTopIndex(topIndex > 0 ? topIndex : 0);
        table.setSelection(index);
        // Table.setSelection sends no selection event, so the viewer selection is set again from
        // the table to notify viewer listeners.
        tableViewer.setSelection(tableViewer.getSelection());
    }

    @Override
    public boolean canFindAnnotate() {
        // Mark and filter are offered only when the view is not a LogEditor.
        return !(view instanceof LogEditor);
    }

    @Override
    public boolean isMarked() {
        return !bookmarks.isEmpty();
    }

    @Override
    public boolean isFiltered() {
        return filtered;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }
}
