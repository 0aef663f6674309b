package com.braterio.logfaces.client.model.data;

/**
 * Handles model state change. 
 */
public interface LogModelListener {
    /**
     * Receives the change kind sent through LogDataModel.fireUpdate.
     */
    public void modelUpdated(LogModelEvent modelEvent);
}
