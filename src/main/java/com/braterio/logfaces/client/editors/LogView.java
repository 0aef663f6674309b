package com.braterio.logfaces.client.editors;

import com.braterio.logfaces.client.Filterable;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.client.widgets.OverviewBar;

import java.util.TimeZone;

import org.eclipse.jface.viewers.TableViewer;

/**
 * The view contract for connecting the model and common features of GUI.
 *
 */
public interface LogView extends Filterable {

    /**
     * Get model object.
     *
     * @return
     */
    LogDataModel getModel();

    /**
     * Get level overview bar
     *
     * @return
     */
    OverviewBar getLevelOverview();

    /**
     * Get tags overview bar
     *
     * @return
     */
    OverviewBar getTagsOverview();

    /**
     * Get table viewer of the view.
     *
     * @return
     */
    TableViewer getTableViewer();

    /**
     * Get searchable facet.
     *
     * @return
     */
    Searchable getSearchable();

    /**
     * Get the time zone for the displayed times.
     *
     * @return
     */
    TimeZone getTimeZone();

    /**
     * Handle main overview bar selection.
     *
     * @param from
     * @param count
     */
    void handleOverviewSelection(int from, int count);

    /**
     * Refresh the model.
     *
     * @param auto
     */
    void refresh(boolean auto);

    /**
     * Pack the columns in the table viewer
     */
    void packColumns();

    /**
     * Get column type.
     *
     * @param i
     * @return
     */
    int getColumnType(int i);

    /**
     * Check if this view is active.
     *
     * @return
     */
    boolean isActive();

    /**
     * Notification about active sate of the view.
     */
    void updateActiveState();

    /**
     * Disconnect from server.
     */
    void disconnectFromServer();

    /**
     * Create links to currently visble range in current perspective.
     *
     * @return
     * @throws Exception
     */
    QueryVO createPin() throws Exception;

}
