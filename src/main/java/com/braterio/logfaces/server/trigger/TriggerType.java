/*
 * Trigger modes that TriggerPerspective.setConfig uses to pick an engine.
 */
package com.braterio.logfaces.server.trigger;

public enum TriggerType {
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
