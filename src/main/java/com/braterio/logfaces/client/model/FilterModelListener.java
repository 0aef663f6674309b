/*
 * Callbacks FilterModel invokes after each add, remove, update or clear of its filter list.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.FilterEntryVO;

public interface FilterModelListener {

    public void filterAdded(FilterEntryVO filter);

    public void filterRemoved(FilterEntryVO filter);

    public void filterUpdated(FilterEntryVO filter);

    public void cleared();

}
