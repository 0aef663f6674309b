package com.braterio.logfaces.client.model.data;

/**
 * Possible events which may occur on LogModel
 */
public enum LogModelEvent {
    /**
     * Passed to LogModelListener.modelUpdated to say what kind of change happened.
     */
    ADDED, REMOVED, ANNOTATED, FILTERED, RETAG, FINALIZED, TRIMMED
}
