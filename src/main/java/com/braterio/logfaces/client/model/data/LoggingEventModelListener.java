/*
 * Callback interface for listeners told when an event model is cleared, selected, updated or
 * scrolled.
 */
package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.server.vo.LoggingEventVO;

public interface LoggingEventModelListener {

    public void modelCleared();

    public void modelSelected(int index);

    public void modelUpdated(LoggingEventVO vo);

    public void modelScrolled();
}
