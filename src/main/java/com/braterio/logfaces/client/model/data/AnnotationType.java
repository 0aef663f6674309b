package com.braterio.logfaces.client.model.data;

// different kinds of annotations
public enum AnnotationType {
    /**
     * Only BOOKMARK and TAG get separate stores; others share one.
     */
    BOOKMARK,
    WARNING,
    ERROR,
    FATAL,
    EXCEPTION,
    TAG
}
