/*
 * Contract for log views that apply filters by type and expose their filter event and view filter.
 */
package com.braterio.logfaces.client;

import com.braterio.logfaces.client.model.filters.LogViewFilter;
import com.braterio.logfaces.server.vo.LoggingEventVO;

public interface Filterable {

    public void applyFilter(int type);
    
    public LoggingEventVO getFilterEvent();
    
    public LogViewFilter getViewFilter();


}
