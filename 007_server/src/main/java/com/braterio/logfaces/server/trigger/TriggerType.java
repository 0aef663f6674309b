package com.braterio.logfaces.server.trigger;

/**
 * Enumerates trigger modes supported by logFaces: simple, split and silence.
 * 
 */
public enum TriggerType {
    /**
     * These names are the cases TriggerPerspective.reconfigure switches on to pick an engine.
     */
    simple, split, silence;

    public boolean isSilence() {
        return this == silence;
    }

    public boolean isSimple() {
        return this == simple;
    }

    public boolean isSplit() {
        return this == split;
    }
}
